package com.aldavio.configuration.ui.table.editor;

import com.indigo.utils.Log;
import com.jidesoft.grid.ListComboBoxCellEditor;
import com.aldavio.library.util.TwoWayMap;

import java.awt.Component;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JTable;

/**
 * Combo box cell editor over a list of values, optionally editable. With a value map (stored
 * value to display text) the combo lists display texts: the cell's stored value is shown by its
 * text, and the chosen text is turned back into its stored value. A typed text that is not in the
 * map is converted to the column type when possible.
 */
public class CustomListComboBoxCellEditor extends ListComboBoxCellEditor {

	private static final long serialVersionUID = 1L;

	private static final String CLASS_NAME = CustomListComboBoxCellEditor.class.getName();

	private Class<?> type;

	private TwoWayMap<Serializable, String> valueMap;

	public CustomListComboBoxCellEditor(Object[] items, boolean editable, Class<?> type) {
		this(items, editable, type, null);
	}

	public CustomListComboBoxCellEditor(Object[] items, boolean editable, Class<?> type,
			TwoWayMap<Serializable, String> valueMap) {
		super(items);
		this.type = type;
		this.valueMap = valueMap;
		getComboBox().setEditable(editable);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Object displayValue = value;
		if (valueMap != null && value != null && valueMap.getForwardMap().containsKey(value)) {
			displayValue = valueMap.getForwardMap().get(value);
		}
		return super.getTableCellEditorComponent(table, displayValue, isSelected, row, column);
	}

	@Override
	public Object getCellEditorValue() {
		Object selected = super.getCellEditorValue();
		if (selected == null) {
			return null;
		}
		if (valueMap != null && valueMap.getReverseMap().containsKey(selected)) {
			return valueMap.getReverseMap().get(selected);
		}
		return toType(selected);
	}

	/**
	 * Converts a text to the column type through the type's String constructor or static
	 * valueOf(String), as Integer, Double, Boolean, BigDecimal and enums have. Blank text gives
	 * null for such types; text that does not convert is returned unchanged.
	 */
	private Object toType(Object value) {
		if (!(value instanceof String) || type == null || type.isInstance(value)) {
			return value;
		}
		String text = ((String) value).trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			Method valueOf = type.getMethod("valueOf", String.class);
			if (java.lang.reflect.Modifier.isStatic(valueOf.getModifiers())) {
				return valueOf.invoke(null, text);
			}
		} catch (NoSuchMethodException e) {
			// try the constructor below
		} catch (Exception e) {
			Log.debug(CLASS_NAME, "toType", "Cannot convert '" + text + "' to " + type.getName());
			return value;
		}
		try {
			Constructor<?> constructor = type.getConstructor(String.class);
			return constructor.newInstance(text);
		} catch (Exception e) {
			Log.debug(CLASS_NAME, "toType", "Cannot convert '" + text + "' to " + type.getName());
			return value;
		}
	}
}
