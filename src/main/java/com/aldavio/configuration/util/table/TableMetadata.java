/*
 * Holds the column definitions of one table: an array of metadata rows, plus validators, editor
 * properties, value providers and custom properties, each kept in its own map keyed by column
 * name. Callers construct it with a key and optional rows, add columns, key columns and per-column
 * helpers, and then read them back by column name. The maps are not checked against columnData, so
 * an entry for a name with no row is still stored.
 */
package com.aldavio.configuration.util.table;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescription.CUSTOM_PROPERTY;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.IPropertyValidator;
import com.aldavio.configuration.ValueProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines configuration metadata for columns <br>
 * --------------------------------------------TABLE METADATA--------------------------------------------------------- <br>
 * Table Metadata maintains the column information for the table or the properties. Each column row holds:
 * <li> 1. Column name ["Col 1", "Col 2"] <li> 2. Column type [String, List] <li> 3. Column Description ["Description
 * of Col1", "Description of Col2"] <li> 4. Column Category ["CATEGORY 1", "CATEGORY 2"] <li> 5. Column Default value
 * ["default", "default"] <li> 6. Column Required [true, true] <li> 7. Column Editable [true, false] <li> 8. Optional
 * drop down values <br>
 * 
 * --------------------------------------------END TABLE METADATA------------------------------------------------------- <br>
 * 
 */
public class TableMetadata {
	/**
	 * Row layout by index: 0 name, 1 type, 2 description, 3 category, 4 default, 5 required, 6
	 * editable, 7 optional drop-down values (present only in the second sample row).
	 */
	Object[][] columnData = new Object[][] { { "Col 1", String.class, "Description of Col1", "CATEGORY 1", "default",
			true, true }, { "Col 2", List.class, "Description of Col2", "CATEGORY 2", "default", true, false,
			new String[] { "dropDownVal1", "dropDownVal2", "default" } } };
	String key = "New Table";
	List<String> keyColumns = new ArrayList<String>();
	Map<String, IPropertyValidator> validatorMap = new HashMap<String, IPropertyValidator>();
	Map<String, EditorProperty> editorPropertyMap = new HashMap<String, EditorProperty>();
	Map<String, ValueProvider> valueProviderMap = new HashMap<String, ValueProvider>();
	Map<String, Map<CUSTOM_PROPERTY, Object>> customPropertyMap = new HashMap<String, Map<CUSTOM_PROPERTY, Object>>();

	/**
	 * Keeps the two sample rows, so columns added later with addColumn follow "Col 1" and "Col 2".
	 */
	public TableMetadata(String key) {
		this.key = key;
	}

	public TableMetadata(String key, Object[][] columnData) {
		this.key = key;
		this.columnData = columnData;
	}

	public void addColumn(String colName, Class type, String description, String category, Object defaultValue,
			boolean required, boolean editable) {
		// Rows built here have seven entries and no drop-down slot.
		Object[] newColData = new Object[] { colName, type, description, category, defaultValue, required, editable };
		// Copies the row references into an array one longer whose last slot starts null; e.g. 2
		// rows become length 3 and the new row lands at index 2.
		columnData = Arrays.copyOf(columnData, columnData.length + 1);
		columnData[columnData.length - 1] = newColData;
	}

	public void addKeyColumn(String keyColumn) {
		// No duplicate check, so adding a name twice lists it twice.
		keyColumns.add(keyColumn);
	}

	public void addValidator(String colName, IPropertyValidator validator) {
		// A later call for the same column replaces the earlier validator.
		validatorMap.put(colName, validator);
	}

	public void addEditorProperty(String colName, EditorProperty editorProperty) {
		editorPropertyMap.put(colName, editorProperty);
	}

	public void addValueProvider(String colName, ValueProvider valueProvider) {
		valueProviderMap.put(colName, valueProvider);
	}

	public Object[][] getColumnData() {
		return columnData;
	}

	public IPropertyValidator getValidator(String columnName) {
		return validatorMap.get(columnName);
	}

	public EditorProperty getEditorProperty(String columnName) {
		return editorPropertyMap.get(columnName);
	}

	public ValueProvider getValueProvider(String colName) {
		return valueProviderMap.get(colName);
	}

	public void addCustomProperty(String colName, CUSTOM_PROPERTY customProperty, Object value) {
		Map<CUSTOM_PROPERTY, Object> properties = customPropertyMap.get(colName);
		// Creates the per-column map on first use; repeating a CUSTOM_PROPERTY for a column
		// overwrites its value.
		if (properties == null) {
			properties = new HashMap<ConfigDescription.CUSTOM_PROPERTY, Object>();
			customPropertyMap.put(colName, properties);
		}

		properties.put(customProperty, value);
	}

	public Map<CUSTOM_PROPERTY, Object> getCustomProperties(String colName) {
		// Returns the stored per-column map itself, or null if no property was added for that
		// column.
		return customPropertyMap.get(colName);
	}

	public String getKey() {
		return key;
	}

	public String[] getKeyColumns() {
		String[] keyCols = null;
		if (keyColumns == null) {
			keyCols = new String[] { (String) columnData[0][0] };
		} else {
			// Order follows the addKeyColumn calls.
			keyCols = keyColumns.toArray(new String[keyColumns.size()]);
		}

		return keyCols;
	}

}
