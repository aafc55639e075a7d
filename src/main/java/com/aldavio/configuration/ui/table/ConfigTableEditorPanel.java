/*
 * Lets a user view and edit a table-shaped Config, in which each child of the Config is a row and
 * each row child is a cell keyed by its column key. setConfigDescriptor turns the children of a
 * ConfigDescription into table columns with their editors and renderers, set loads a Config into
 * rows, and get rebuilds a fresh Config from the table model. Cell validation, per-column
 * dependency disabling, user-defined extra columns, version numbering, and XML and CSV
 * import/export all read the shared column list, key-column lists and version field.
 * setConfigDescriptor must run before set, get, validation or import, and setParentConfig supplies
 * the keys used when reporting validation failures.
 */
package com.aldavio.configuration.ui.table;

import com.indigo.neuron.gui.multimonitor.MultiMonitorOptionPane;
import com.indigo.utils.Log;
import com.indigo.utils.gui.ButtonUtil;
import com.jidesoft.grid.PasswordCellRenderer;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.AbstractValueProvider;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.IConfigAction;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IPropertyValidator;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.exception.ValidationException;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.ui.editor.ConfigPropertyCellEditor;
import com.aldavio.configuration.ui.editor.CustomComboBoxRenderer;
import com.aldavio.configuration.ui.editor.IConfigEditor;
import com.aldavio.configuration.ui.editor.ICustomCellEditor;
import com.aldavio.configuration.ui.editor.PasswordFieldEditor;
import com.aldavio.configuration.ui.table.editor.CustomListComboBoxCellEditor;
import com.aldavio.configuration.ui.table.renderer.CustomListComboCellRenderer;
import com.aldavio.configuration.ui.table.renderer.CustomPasswordCellRenderer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.DefaultConfigImporter;
import com.aldavio.configuration.util.ExportImportUtilities;
import com.aldavio.configuration.util.GenericAction;
import com.aldavio.configuration.util.importexport.ConfigImportExportGUIUtility;
import com.aldavio.configuration.util.importexport.ConfigTableConverter;
import com.aldavio.library.format.FieldFormatter;
import com.aldavio.library.format.RecordFormatter;
import com.aldavio.library.io.IOUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.ListEditor;
import com.aldavio.library.util.TwoWayMap;
import com.aldavio.library.util.Util;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Adds to the generic attribute table a mapping between table rows and Config children,
 * composite-key uniqueness checks, and import/export of selected rows.
 */
public class ConfigTableEditorPanel extends AttributesTableEditorPanel 
{
	private static final String CLASS_NAME         = ConfigTableEditorPanel.class.getName();
	public static final String  property_isKeyColumn = "isKeyColumn";
	
	/* For key columns, set the custom property to a string (value ignored), 
	 * e.g. new String(property_isKeyColumn)
	 */
	private List<String>    keyColumnNames     = new ArrayList<String>();
	/**
	 * Joins key-column values into one row identifier, so key values "A" and "B" become "A|B".
	 */
	private static String   compositeKeySaperator = "|";
	/**
	 * Model positions of the key columns, filled by setKeyColumnIndices once the column list
	 * exists.
	 */
	private List<Integer>    keyColumnIndices    = new ArrayList<Integer>();
	/**
	 * Display names of columns added at runtime or found beyond the descriptor's columns; only
	 * these can be deleted, and get marks their cells as user defined.
	 */
	private List<String>    udfColumnNames = new ArrayList<String>();
	private Config          config = null;
	private ConfigDescription configDescriptor;
	/**
	 * Written as the key of the Config that get returns, and raised by one whenever an edit or
	 * import changes the data.
	 */
	private String version        = "0";
	/**
	 * Index of the header column last right-clicked, which DeleteColumnListener then acts on.
	 */
	private int selectedColumnHeader = 0;
	private int numberOfDefaultColumns = 0;
	private List<JButton> customActionButtons;
	private String validationConfigKey;
	private String validationDisplayKey;
	private String validationCDCategory;
	private boolean addMenusToTableHeader = false;
	private static final String nullExceptionMessage = "System Error : Missing Data";
	/**
	 * Set when any column declares dependencies or uses an IConfigEditor, so that set also pushes
	 * values into the editors.
	 */
	private boolean hasDependencies = false;
	
	public ConfigTableEditorPanel()
	{
		super();
	}
	
	public void init(Object obj)
	{
		if ((obj != null) && obj instanceof Config)
			initializeEditor((Config)obj);
	}
	
	/**
	 * Keeps the Config for later comparison in doAdditionalValidation and takes its key as the
	 * current version, keeping the previous version when the key is null.
	 */
	private void initializeEditor(Config config)
	{
		this.config = config;
		if (config.getKey() != null)
			version = config.getKey();
		recreateUDFColumns(config);
	}
	
	/**
	 * Called once from setTableDescriptor. It reads the descriptor's CSV flag, so
	 * setConfigDescriptor must already have stored configDescriptor; custom action buttons go
	 * before the standard buttons in the right-aligned bar.
	 */
	protected void layoutComponents()
	{
		boolean isEnableCSVExportImport = this.configDescriptor.getBooleanCustomProperty(ConfigDescription.CUSTOM_PROPERTY.ENABLE_EXPORT_IMPORT_CSV.getKey());
		this.setEnableImportExportCsv(isEnableCSVExportImport);
		layoutPanel();
		customActionButtons = getCustomActionButtons();
		for(JButton actionButton: customActionButtons)
			buttons.add(actionButton);
		addButtons();
		contentPanel.add(JideSwingUtilities.createRightPanel(buttons), BorderLayout.SOUTH);
	}
	
	
	/**
	 * set(Object value) 
	 * value - Config object
	 */
	public void set(Object value) 
	{
		// Disabled-column state is rebuilt from scratch for every load, keyed by row index.
		disabledColumnsForRow.clear();
		int rowCount = 0;
		if( value != null && value instanceof Config )
		{
			Config config = (Config)value;
			initializeEditor(config);
			AttributesDataCollection data = new AttributesDataCollection();
			List<Config> rows = config.getChildren();
			// Cells are filled in column order; a missing child or a null value becomes a null
			// cell, so every row has exactly one entry per column.
			for( Config row : rows )
			{
				List<Serializable> rowData = new ArrayList<Serializable>();
				data.getRows().add(rowData);
				for( AttributeColumn col : columns )
				{
					// Row children are looked up by the column's actual key and fall back to the
					// display name when no actual key was set.
					Config columnConfig = row.getChild(col.getActualKey() != null ? col.getActualKey() : col.getColumnName());
					if(columnConfig != null && columnConfig.getValue() != null)
					{
						Serializable colValue = (Serializable)columnConfig.getValue();
						rowData.add(colValue);
						
						//Get the columns to be disabled based on the value of the current column
						if(col.hasDependencies()) {
							Map<String, List<String>> dependencies = col.getDependencies();
							for(Map.Entry<String, List<String>> entry: dependencies.entrySet()) {
								String key = entry.getKey();
								List<String> values = entry.getValue();
								if(!key.equals(columnConfig.getValue().toString())) {
									List<String> columnConfigVals = dependencies.get(columnConfig.getValue().toString());
									for (String colName: values) {
										if(columnConfigVals == null || !columnConfigVals.contains(colName)) {
											if(!disabledColumnsForRow.containsKey(rowCount)) {
												List<String> cols = new ArrayList<String>();
												disabledColumnsForRow.put(rowCount, cols);
											}
											if(!disabledColumnsForRow.get(rowCount).contains(colName)) {
												disabledColumnsForRow.get(rowCount).add(colName);
											}
										}
									}
								}
							}
						}
					}
					else
					{
						rowData.add(null);
					}
				}
				rowCount++;
			}
			
			// The base class takes the row data first; the editors, column widths and row-header
			// width are adjusted only after the model holds the new rows.
			super.set(data);
			if(hasDependencies)
				setEditorsValues(data);
			TableUtils.autoResizeAllColumns(mainTable);
			scrollPane.getRowHeaderTable().getColumnModel().getColumn(0).setPreferredWidth(countColumnWidth);
			addToValidationMap();
		}
	}
	
	/**
	 * get()
	 * returns Config object
	 */
	public Object get() throws Exception
	{
		// The base class returns the model rows in the column order defined by columns, which the
		// index-based key lookups below rely on.
		AttributesDataCollection data = (AttributesDataCollection)super.get();
		List<List<Serializable>> rows = data.getRows();
		Config config = new Config();
		StringBuilder configId = new StringBuilder();
		config.setKey(version);
		int rowCount = 0;
		// The identifier becomes a bracketed, comma-separated list, such as "[NYSE,LSE]" for two
		// rows; with no rows it stays "", because the brackets are added only while rows are
		// iterated.
		if(!rows.isEmpty())
			configId.append("[");
		for(Iterator<List<Serializable>> itr = rows.iterator(); itr.hasNext();)
		{	
			List<Serializable> row = itr.next();
			Config rowConfig = new Config();
			rowConfig.setKey(configDescriptor.getKey());
			// Without key columns a row's id is its one-based position ("1", "2", ...), but the
			// list identifier uses the first cell's text instead; with key columns both use the
			// composite key.
			String id = keyColumnNames.isEmpty() ?  String.valueOf(rowCount+1) : getCompositeKey(row);
			rowConfig.setId(id);
			configId.append(keyColumnNames.isEmpty() ? (row.get(0) != null ? row.get(0).toString() : "") : id);
			if(itr.hasNext())
				configId.append(",");
			else
				configId.append("]");
			rowCount++;
			int colCount = 0;
			// Cell i is named after columns.get(i), so a row must not hold more cells than there
			// are columns.
			for( Serializable colValue : row )
			{
				Config column = new Config();
				String columnName = columns.get(colCount).getColumnName();
				String actualKey = columns.get(colCount).getActualKey();
				colCount++;
				column.setKey(actualKey != null ? actualKey : columnName);
				column.setValue(colValue);
				if(udfColumnNames.contains(columnName))
					column.setUserDefined(true);
				rowConfig.addChild(column); 
			}
			config.addChild(rowConfig);
		}
		config.setId(configId.toString());
		addToValidationMap();
		return config; 
	}
	
	/**
	 * Appends each key cell followed by the separator, with nulls as "", and then cuts at the last
	 * separator. For example, cells "A" and "B" give "A|B|" and then "A|B". A single empty key
	 * gives "|", whose separator sits at index 0, so the result is "".
	 */
	private String getCompositeKey(List<Serializable> row) {
		StringBuilder keyBuilder = new StringBuilder();
		int col = 0;
		for (Serializable cell : row) {
			if(keyColumnIndices.contains(col)) {
				keyBuilder.append(cell != null ? cell.toString() : "");
				keyBuilder.append(compositeKeySaperator);
			}
			col++;
		}
		int index = keyBuilder.lastIndexOf(compositeKeySaperator);
		if(index <= 0)
			return "";
		else
			return keyBuilder.substring(0, index);
	}
		
	/**
	 * get all the columns from ConfigDesciption and prepare tableDescriptor
	 * with default number of rows
	 * @param configDescription
	 */
	public void setConfigDescriptor(ConfigDescription configDescription)
	{
		// A null description leaves the panel unchanged, so the column list and key lists keep
		// their earlier state.
		if(configDescription == null)
			return;
		this.configDescriptor = configDescription;
		AttributesTableDescriptor tableDescriptor = new AttributesTableDescriptor();
		List<AttributeColumn> columnList = new ArrayList<AttributeColumn>();
		
		List<ConfigDescription> configDescriptorList = configDescription.getChildren(); 
		for(ConfigDescription cd : configDescriptorList)
		{
			AttributeColumn column = new AttributeColumn();
			column.setColumnName(cd.getDisplayName());
			column.setActualKey(cd.getKey());
			column.setDescription(cd.getDescription());
			column.setEditable(cd.isEditableValues());
			
			Object defaultValue = cd.getDefaultValue();
			if( defaultValue instanceof Serializable)
				column.setDefaultValue((Serializable)defaultValue);
			
			// Only the presence of the key-column property counts; its value is never read. Key
			// columns are remembered by display name and turned into indices after the model is
			// built.
			Object customPropertyObject = cd.getCustomProperty(property_isKeyColumn);
			if( customPropertyObject != null )
			{
				setKeyColumnName(cd.getDisplayName());
				column.setIsKeyColumn(true);
			}
			
			column.setType(cd.getType());
			column.setRequired(cd.isRequired());
			ValueSelectionMode selectionMode = cd.isSelectMultiple() ? ValueSelectionMode.MULTIPLE_SELECTION
					: ValueSelectionMode.SINGLE_SELECTION;
			column.setItemSelectionMode(selectionMode);
			
			// Set Table Properties
			Object tablePropsObj = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.TABLE_PROPERTIES.getKey());
			if(tablePropsObj != null && tablePropsObj instanceof TableProperties) {
				TableProperties tableProps = (TableProperties)tablePropsObj;
				if(tableProps.getColumnWidth() != 0) {
					column.setColumnWidth(tableProps.getColumnWidth());
				}
			}
			
			// Dependency targets are stored as column keys, not ConfigDescription objects, because
			// set compares them against plain strings.
			if(cd.hasDependencies()) {
				Map<String, List<ConfigDescription>> cdDependencies = cd.getDependencies();
				Map<String, List<String>> strDependencies = new HashMap<String,List<String>>();
				for(Map.Entry<String, List<ConfigDescription>> entry: cdDependencies.entrySet()) {
					String key = entry.getKey();
					List<ConfigDescription> values = entry.getValue();
					if(values != null) {
						if(!strDependencies.containsKey(key)) {
							List<String> vals = new ArrayList<String>();
							strDependencies.put(key, vals);
						}
						for (ConfigDescription cDesc: values) {
							strDependencies.get(key).add(cDesc.getKey());
						}
					}
				}
				column.setDependencies(strDependencies);
				hasDependencies = true;
			}
			
			ConfigPropertyCellEditor customCellEditor = getCustomEditor(cd);
			if(customCellEditor != null && customCellEditor.getEditor() instanceof IConfigEditor)
				hasDependencies = true;
			
			column.setCustomEditor(customCellEditor);
			
			if(cd.getBooleanCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_INLINE_CUSTOM_EDITOR.getKey()))
				column.setCustomRenderer(getCustomRenderer(cd));
			
			// The value-provider values take precedence over possible values for the column's
			// value array; both are copied into a String array, so their elements must be strings.
			final List possibleValues = cd.getPossibleValues() != null ? new ArrayList(Arrays
					.asList(cd.getPossibleValues())) : Collections.EMPTY_LIST;
			final List<?> valueList = cd.getValueProvider() == null ? new ArrayList() : cd.getValueProvider().getValue();
			String[] valueArr = (String[]) (!valueList.isEmpty() ? valueList.toArray(new String[0]) : possibleValues.toArray(new String[0]));
			if(valueArr == null)
				valueArr = new String[] { "" };
			
			if (cd.getType() != List.class && cd.isValueProviderAvailable() && customCellEditor == null) 
				column.setEnumeration(true);
			else if (cd.getType() == List.class && customCellEditor == null) {
				boolean selectMultiple = selectionMode == ValueSelectionMode.MULTIPLE_SELECTION;
				boolean exportable = true;
				Object exportableObj = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.IS_LIST_EXPORTABLE.getKey());
				if(exportableObj != null)
					exportable = Boolean.valueOf(exportableObj.toString());
				ListEditor listEditor;
				// When neither possible values nor provider values exist, the list editor starts
				// empty. Otherwise provider values are offered alongside possible values, and free
				// entry is allowed unless the description restricts input to provider values.
				if(possibleValues.isEmpty() && valueList.isEmpty())
					listEditor = new ListEditor(new ArrayList(), selectMultiple, cd.isEditableValues(), Collections.EMPTY_LIST, exportable);
				else
					listEditor = new ListEditor((Collection)possibleValues, selectMultiple, cd.isEditableValues(), (Collection)null, exportable, (Collection)valueList, !cd.isAllowOnlyProviderValues());
				
				column.setCustomEditor(new ConfigPropertyCellEditor(listEditor, cd));
			} else if(cd.getType() == String.class && cd.isObfuscate()) {
				column.setCustomRenderer(new PasswordCellRenderer());
				Object customProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DONT_ENCRYPT_PASSWORD.getKey());
				Object maskingCustomProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey());
				// Encryption stays on unless the DONT_ENCRYPT_PASSWORD property is present and
				// parses as true; a masking pattern, if given, replaces the plain password
				// renderer.
				boolean isEncryptionNotRequired = (customProperty != null) && Boolean.valueOf(customProperty.toString());
				PasswordFieldEditor passwordFieldEditor = new PasswordFieldEditor(!isEncryptionNotRequired);
				if (maskingCustomProperty != null && maskingCustomProperty instanceof String){
					passwordFieldEditor.setMaskingPattern((String)maskingCustomProperty);
					column.setCustomRenderer(new CustomPasswordCellRenderer((String)maskingCustomProperty));
				} 
				column.setCustomEditor(new ConfigPropertyCellEditor(passwordFieldEditor, cd));
			}
			
			TableCellEditor customEditor = column.getCustomEditor();
			Editor internalEditor = null;
			// Every column that ends up with an editor also gets a renderer that wraps that
			// editor. An existing password renderer is kept, and list-combo columns get the
			// list-combo renderer around the wrapper.
			if (customEditor != null) {
				String editorClass;
				if(customEditor instanceof ConfigPropertyCellEditor) {
					internalEditor = ((ConfigPropertyCellEditor) customEditor).getEditor();
					editorClass = internalEditor.getClass().getName();
				} else {
					editorClass = customEditor.getClass().getName();
				}
				TableCellRenderer customRenderer = new CustomComboBoxRenderer(customEditor, editorClass);
				TableCellRenderer existingRenderer = column.getCustomRenderer();
				if (existingRenderer != null) {
					if (existingRenderer instanceof PasswordCellRenderer) {
						// password columns keep their masking renderer
					} else if (existingRenderer instanceof CustomListComboCellRenderer) {
						column.setCustomRenderer(new CustomListComboCellRenderer(customRenderer, cd));
					} else {
						if (internalEditor instanceof CustomListComboBoxCellEditor) {
							column.setCustomRenderer(new CustomListComboCellRenderer(customRenderer, cd));
						}
					}
				} else {
					if (internalEditor instanceof CustomListComboBoxCellEditor) {
						column.setCustomRenderer(new CustomListComboCellRenderer(customRenderer, cd));
					} else if(cd.getBooleanCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_INLINE_CUSTOM_EDITOR.getKey())){ 
						column.setCustomRenderer(getCustomRenderer(cd));
					} else {
						column.setCustomRenderer(customRenderer);
					}
				}
			}
			// valueArr cannot be null at this point, so this check only filters out an empty
			// array.
			if(valueArr != null && valueArr.length != 0)
				column.setValues(valueArr);
			columnList.add(column);
		}
		
		tableDescriptor.setTableColumns(columnList);
		tableDescriptor.setPanelHeight(100);
		// The model must exist before key indices are computed, because setKeyColumnIndices walks
		// the columns that setTableDescriptor stores.
		setTableDescriptor(tableDescriptor);
		if(!keyColumnNames.isEmpty())
			setKeyColumnIndices();
		numberOfDefaultColumns = columnList.size();
		// The header listener is added only if setAddMenusToTableHeader(true) was called before
		// this method.
		if( addMenusToTableHeader )
		{
			JTableHeader header = mainTable.getTableHeader();
			header.addMouseListener(new HeaderPopup(header));
		}
	}

	@Override
	public void setParentConfig(Config parentConfig) {
		super.setParentConfig(parentConfig);
		// Validation keys come from the parent's child for this descriptor, so the descriptor must
		// be set before the parent config.
		initValidationProperties();
		
	}

	/**
	 * These fields belong to this panel, so each panel keeps the values from its own most recent
	 * call.
	 */
	private void initValidationProperties() {
		// Both keys and the category are computed once here and reused by every later
		// addToValidationMap call.
		validationConfigKey  = ConfigHelper.getUniqueConfigKey(parentConfig.getChild(configDescriptor.getKey()), null);
		validationDisplayKey = ConfigHelper.getConfigDisplayKey(parentConfig.getChild(configDescriptor.getKey()), configDescriptor, null);
		validationCDCategory = ConfigNodeUtil.getConfigNodeCategoryProperty(configDescriptor, configDescriptor.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ConfigPropertyCellEditor getCustomEditor(ConfigDescription cd) {
		ConfigPropertyCellEditor customCellEditor = null;
		String editorClassName = cd.getEditorClassName();
		EditorProperty editorProperty = cd.getEditorProperty();
		try {
			if(editorClassName != null) {
				final Class<?> cls = Class.forName(editorClassName);
				Editor editor = (Editor) cls.newInstance();
				customCellEditor = new ConfigPropertyCellEditor(editor, cd);
			} else if(editorProperty != null) {
				Editor editor = ConfigEditorFactory.getModifiedEditor(editorProperty, cd);
				customCellEditor = new ConfigPropertyCellEditor(editor, cd);
				// Editors that implement ICustomCellEditor are given their wrapping cell editor,
				// so that they can work with it directly.
				if(editor instanceof ICustomCellEditor)
					((ICustomCellEditor)editor).setCellEditor(customCellEditor);
			}
		} catch (Exception e) {
			Log.logException(5, e);
		}
		return customCellEditor;
	}

	/**
	 * Returns null when the description has no editor property; editor creation errors are printed
	 * and do not stop the renderer from being built.
	 */
	private TableInlineEditorRenderer getCustomRenderer(ConfigDescription cd) {
		EditorProperty editorProperty = cd.getEditorProperty();
		if(editorProperty != null) {
			Editor editor = null;
			try {
				editor = ConfigEditorFactory.getModifiedEditor(editorProperty, cd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new TableInlineEditorRenderer(editor);
		}
		
		return null;
	}

	// Creates a combo box editor from the value provider or the possible values
	private CustomListComboBoxCellEditor getListComboEditor(ConfigDescription cd, Object value){
		
		ValueProvider valueProvider = cd.getValueProvider();
		
		// With a non-empty value map, the combo lists display strings and the stored value is
		// translated to its display form. For example, with {1:"One"} and value 1, "One" is used
		// and already present; an unmapped value is shown as-is and appended.
		if( valueProvider != null )
		{
			if(valueProvider instanceof AbstractValueProvider){
				TwoWayMap<Serializable,String> valueMap = null;
				valueMap= ((AbstractValueProvider)valueProvider).getValueMap();
				if (valueMap != null && MapUtils.isNotEmpty(valueMap.getForwardMap())) {
					Object displayValue = valueMap.getForwardMap().get(value);
					if(displayValue == null) {
						displayValue = value;
						}
					List list = createComboValues(valueMap.getForwardMap().values(), valueProvider.isSortable(), displayValue, cd);
					return new CustomListComboBoxCellEditor(list.toArray(new Object[list.size()]), cd.isEditableValues(), cd.getType(), valueMap);
				}
			}
			Collection<?> valueList = valueProvider.getValue() != null ? valueProvider.getValue() : new ArrayList();
			List list = createComboValues(valueList, valueProvider.isSortable(), value, cd);
			return new CustomListComboBoxCellEditor(list.toArray(new Object[list.size()]), cd.isEditableValues(), cd.getType());
		}
		
		// With no value provider, the description's possible values are used unsorted, and an
		// empty array is used when none are set.
		String[] possibleValues = (cd.getPossibleValues() != null) ? cd.getPossibleValues() : new String[0];
		List list = createComboValues(Arrays.asList(possibleValues), false, value, cd);
		return new CustomListComboBoxCellEditor(list.toArray(new Object[list.size()]), cd.isEditableValues(), cd.getType());
	}
	
	/**
	 * A current value not among the items is added, as its string unless the items are not
	 * strings, so the editor can still show it; sorting happens after that, so it lands in order.
	 */
	private static List createComboValues(Collection<?> items, boolean sort, Object currentValue, ConfigDescription cd) {
		// The list is copied so that adding and sorting do not change the caller's collection;
		// list element comparability is required only when sort is true.
		List list = new ArrayList(items);
		if(currentValue != null && !list.contains(currentValue))
			list.add(!list.isEmpty() && !(list.get(0) instanceof String) ? currentValue : currentValue.toString());
		if(sort)
			Collections.sort(list);
		return list;
	}
	private class HeaderPopup extends MouseAdapter
	{
		private JTableHeader header;
		
		public HeaderPopup( JTableHeader header )
		{
			this.header = header;
		}
		
		/**
		 * Popups open only on the platform's popup trigger, checked on release, and the column
		 * under the pointer is recorded before the menu is built.
		 */
		public void mouseReleased(MouseEvent e )
		{
			if( !e.isPopupTrigger() )
				return;
			
			Point p = e.getPoint();
			selectedColumnHeader = header.getColumnModel().getColumnIndexAtX(p.x);
			
			JPopupMenu popup = new JPopupMenu();
			JMenuItem addItem = new JMenuItem("Add Column");
			addItem.setIcon(UIConstants.ADD_ICON);
			JMenuItem deleteItem = new JMenuItem("Delete Column");
			deleteItem.setIcon(UIConstants.DELETE_ICON);
			
			popup.add(addItem);
			popup.add(deleteItem);
			
			addItem.addActionListener(new AddColumnListener());
			deleteItem.addActionListener(new DeleteColumnListener());
			
			popup.show(header, p.x, p.y);
		}
	}
	
	/**
	 * A new model is built and attached to the existing scroll pane on every call, but the Swing
	 * components are created and laid out only the first time. The base class then re-registers
	 * per-column editors and widths against the new model.
	 */
	public void setTableDescriptor(AttributesTableDescriptor tableDescriptor)
	{
		columns = tableDescriptor.getTableColumns();
		visibleDataColumns = tableDescriptor.getVisibleDataColumns();
		panelHeight = tableDescriptor.getPanelHeight();
		usedAsTableEditor = tableDescriptor.isUsedAsTableEditor();
		tableModel = new AttributesTableModel(columns);
		if(scrollPane!= null)
			scrollPane.setTableModel(tableModel);
		if(!componentsCreated)
		{
			super.createComponents();
			layoutComponents();
			componentsCreated = true;
		}
		super.registerCustomComponents();
		super.updateColumnWidths();
	}
	
	private void setKeyColumnName(String columnName)
	{
		keyColumnNames.add(columnName);
	}
	
	/**
	 * Indices are appended, so calling this again without clearing would list them twice; a column
	 * whose display name is not a key adds nothing.
	 */
	private void setKeyColumnIndices()
	{
		int index = 0;
		for(AttributeColumn col: columns)
		{
			if(keyColumnNames.contains(col.getColumnName()))
				keyColumnIndices.add(index);
			index++;
		}
	}
	
	/**
	 * Uses only the first row. Children beyond the descriptor's column count, with names not yet
	 * in the model, are added as user-defined columns. For example, with 3 described columns and a
	 * first row of 5 children, the keys of children 3 and 4 become new columns.
	 */
	private void recreateUDFColumns(Config config)
	{
		if(config == null || config.getChildCount() == 0)
			return;
		Config row = config.getChild(0);
		if(row == null)
			return;
		if(columns.size() == row.getChildCount())
			return;
		if(row.getChildCount() > columns.size())
		{
			for(int i=columns.size();i<row.getChildCount();i++)
			{
				String columnName = row.getChild(i).getKey();
				if(!tableModel.containsColumn(columnName))
				{
					udfColumnNames.add(columnName);
					tableModel.addColumn(columnName);
				}
			}
		}
	}
	
	public void setAddColumnButton(String buttonName)
	{
		final JButton addColumnButton = new JButton(buttonName); 
		addColumnButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Names are trimmed before the duplicate check, so " Qty " and "Qty" count as the
				// same column; a cancelled or empty input shows an error message.
				String columnName = JOptionPane.showInputDialog("Enter a Name for the new Column");
				if( columnName != null && !StringUtils.isEmpty(columnName) )
				{
					columnName = columnName.trim();
					if(tableModel.containsColumn(columnName))
					{
						JOptionPane.showMessageDialog(addColumnButton, "Column " + columnName + " already exists.");
						return;
					}
					Log.debug(CLASS_NAME, "setAddColumnButton.actionPerformed", "Adding column : " + columnName);
					tableModel.addColumn(columnName);
					udfColumnNames.add(columnName);
				}
				else
				{
					JOptionPane.showMessageDialog(addColumnButton, "Cannot add new column without column name");
				}
			}
		});
		buttons.add(addColumnButton);
	}
	
	public void setDeleteColumnButton(String buttonName)
	{
		final JButton deleteColumnButton = new JButton(buttonName); 
		deleteColumnButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String columnName = JOptionPane.showInputDialog("Enter the Column to delete");
				if( columnName != null && !StringUtils.isEmpty(columnName) )
				{
					columnName = columnName.trim();
					// Only user-defined columns can be deleted; a default column and an unknown
					// name get different messages.
					if(!udfColumnNames.contains(columnName))
					{
						if (tableModel.getColumnNames().contains(columnName))
							JOptionPane.showMessageDialog(contentPanel, "Cannot delete default columns");
							
						else
							JOptionPane.showMessageDialog(contentPanel, "No such column : " + columnName);
						return;
					}
					Log.debug(CLASS_NAME, "setDeleteColumnButton.actionPerformed", "Deleting column : " + columnName);
					tableModel.deleteColumn(columnName);
				}
			}
			
		});
		buttons.add(deleteColumnButton);
	}

	
	protected boolean validateEachCell(Object object) 
	{
		// The null check comes after the cast, so a null object returns false without validating
		// any cells.
		Config config= (Config)object;
		if( config == null )
			return false;
		
			// Results are cleared first, so the returned verdict reflects only this full pass over
			// every row and column.
			result.clear();
			
			int rowCount = tableModel.getRowCount();
			for (int row=0; row<rowCount; row++) {
				int colCount = columns.size();
				for (int col=0; col<colCount; col++) {
					// Model values sit one column to the right of the descriptor index; the model
					// carries one column more than the data columns, as the count-minus-one loops
					// elsewhere also show.
					Object value = tableModel.getValueAt(row,col+1);
					validateAndUpdateResult(getConfigAt(config, row, col), value, value, row, col);
				}
			}
		return (result.isSuccessful());
	}

	
	protected ValidationResult doAdditionalValidation(Object object, boolean cellValidSuccess) throws Exception 
	{
		// Compares the Config loaded by set with the one being saved; any difference raises the
		// version, and the method itself never reports a failure.
		Config oldConfig = this.config;
		Config newConfig = (Config)object;
		if( !Config.FullConfigComparator.getInstance().configsEqual(oldConfig, newConfig) )
		{
			// something has changed - increment the version number
			incrementVersionNumber();
		}
		return null;
	}
	
	/**
	 * Any thrown failure becomes a message recorded against the cell, and an empty message removes
	 * an earlier failure for that cell, so re-validating a fixed cell clears it.
	 */
	protected String validateAndUpdateResult(Config rowConfig, Object newValue, Object oldValue,int row, int column) 
	{
		String msg = "";
		
		try
		{
			validate(rowConfig, newValue, oldValue,row,column);
		}
		catch( ValidationException e )
		{
			msg = e.getMessage();
			msg = msg == null ? "Internal error" : msg;
		}
		catch( Throwable t )
		{
			msg = "Internal Error: " + t.getMessage();
		}
		String colName = columns.get(column).getColumnName();
		if( com.aldavio.library.util.StringUtils.notNullOrEmpty(msg) )
		{
			result.addValidationFailure(row, column, colName, msg);
		}
		else
		{
			result.removeValidationFailure(row, column, colName);
		}
		
		return msg;
	}

	protected void validate(Config newConfig, Object newValue, Object oldValue,int row, int column) throws ValidationException 
	{
		// The new value is written into the cell's Config before the checks, so the required-field
		// check and the property validator see the edited value.
		newConfig.setValue(newValue);
		ConfigDescription cd = getConfigDescriptionFor(column);
		StringBuilder errors = new StringBuilder();
		if( cd != null )
		{
			// All three checks always run and their messages are joined with NEW_LINE into one
			// ValidationException, so the user sees every problem at once.
			try
			{
				validateRequiredField(newConfig, cd, row);
			}
			catch( ValidationException ex ) 
			{ 
				String msg = getErrorMessage(ex);
				errors.append(msg + NEW_LINE);
			}
			
			// Run the property validator, if one exists.
			String validatorError = validateUsingValidator(cd, newConfig);
			if( com.aldavio.library.util.StringUtils.notNullOrEmpty(validatorError) )
			{
				errors.append(validatorError + NEW_LINE);
			}
		}
		String primaryKeyError = "";
		try {
			primaryKeyError = checkUniqueness(column, row, newValue);
		} catch (Exception e) {
			String msg = getErrorMessage(e);
			Log.error(CLASS_NAME,"validate","Error while checking uniqueness: " + msg); 
			primaryKeyError = "Internal error: " + msg;
		}
		if(com.aldavio.library.util.StringUtils.notNullOrEmpty(primaryKeyError))
			errors.append(primaryKeyError + NEW_LINE);
		
		String errorMsg = errors.toString();
		if( com.aldavio.library.util.StringUtils.notNullOrEmpty(errorMsg) )
		{
			throw new ValidationException(errorMsg);
		}
	}
		
	private Config getConfigAt(Config config, int row, int column) 
	{
		Config rowConfig = config.getChild(row);
		return rowConfig.getChild(column);
	}

	/**
	 * Descriptor children are matched to columns by position, so user-defined columns beyond the
	 * descriptor get no description and skip the required and validator checks.
	 */
	private ConfigDescription getConfigDescriptionFor(int column) 
	{
		if( configDescriptor.getChildCount() > column )
			return configDescriptor.getChild(column);
		return null;
	}

	private void validateRequiredField(Config c, ConfigDescription cd,int rowIndex) throws ValidationException 
	{
		if (cd != null && cd.isRequired() && c != null) {
			Object value = c.getValue();
			// Empty means null, a blank string after trimming, or an empty list in a List-typed
			// field.
			if ( (value == null) || (value instanceof String && ((String)value).trim().equals("")) || (cd.getType().equals(List.class) && (value instanceof List && ((List)value).isEmpty()) )) {
				throw new ValidationException("No value is provided for the required field");
			}
		}
	}
	
	private String validateUsingValidator(ConfigDescription cd, Config config) 
	{
		String msg = null;
		if( (cd != null) && (config != null) )
		{
			IPropertyValidator validator = cd.getPropertyValidator();
			if( validator != null )
			{
				try
				{
					// A validator that throws is treated as having reported its exception message,
					// so crashes show up as cell errors instead of escaping.
					msg = validator.validate(config);
				}
				catch( Throwable t )
				{
					String excMsg = getErrorMessage(t);
					Log.error(CLASS_NAME, "validateUsingValidator", excMsg);
					msg = excMsg;
				}
			}
		}
		return msg;
	}
	
	private String checkUniqueness(int columnIndex,int selectedRowIndex,Object value) throws Exception
	{
		// Only edits to key columns are checked, and only when key columns exist.
		if(keyColumnNames.isEmpty())
			return null;
		if(!keyColumnIndices.contains(columnIndex))
			return null;
		
		mainTable.getColumnName(columnIndex);
		String colType =  columns.get(columnIndex).getType().getSimpleName();
		
		if(value == null || StringUtils.isEmpty(value.toString()))
			return "Value for key column should be a non-null, non-empty of type "+colType;
		// Builds the edited row by copying the model row and replacing the edited cell, so the
		// composite key reflects the new value before the comparison.
		List<Serializable> row = new ArrayList<Serializable>();
		row.addAll(tableModel.getRow(selectedRowIndex));
		row.remove(columnIndex);
		row.add(columnIndex,(Serializable)value);
		String compositeKey = getCompositeKey(row);
		Map<Integer, String> compositeKeys = tableModel.getCompositeKeys();
		// Keys are compared without regard to case, so "abc" and "ABC" collide. A match on the
		// edited row itself is not an error; when no row matches, the new key is recorded for this
		// row.
		for(Map.Entry<Integer,String> entry: compositeKeys.entrySet())
		{
			if(entry.getValue().equalsIgnoreCase(compositeKey))
			{
				int index = entry.getKey();
				// If the matching row is the same, do not consider this as error
				if(index == selectedRowIndex) {
					return null;
				}
				if(keyColumnNames.size() > 1)
					return "Composite Key must be unique. Please enter a different value";
				return "Key must be unique. Please enter a different value";
			}
		}
		compositeKeys.put(selectedRowIndex, compositeKey);
		return null;
	}
	
	/**
	 * A missing or non-numeric version restarts from "0", so "abc" becomes "1" and "7" becomes
	 * "8".
	 */
	private void incrementVersionNumber() {
		String currentVersion = version;
		if( (currentVersion == null) ||
			 ( ! NumberUtils.isNumber(currentVersion)) )
		{
			currentVersion = "0";
		}
		int currentVersionInt = Integer.valueOf(currentVersion.trim());
		String newVersion = String.valueOf(currentVersionInt + 1);
		setVersionNumber(newVersion);
	}
	
	private void setVersionNumber(String version)
	{
		this.version = version;
	}
	
	public void setShowDataButton(String buttonName) throws Exception
	{
		JButton showDataButton = new JButton(buttonName); 
		showDataButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Serialises the current table through get, which also re-reports validation
					// state, and shows the result in a dialog.
					JOptionPane.showMessageDialog(contentPanel, "Config Object : " + ((Config)get()).toString(true));
				}
				catch (Exception ex) 
				{
					String msg = getErrorMessage(ex);
					JOptionPane.showMessageDialog(contentPanel, "Exception : " + msg);
				}
			}
		});
		buttons.add(showDataButton);
	}
	
	public void setCustomButton1(Button customButton)
	{
		buttons.add(customButton);
	}
	
	public void setCustomButton2(Button customButton)
	{
		buttons.add(customButton);
	}
	
	public void setCustomButton3(Button customButton)
	{
		buttons.add(customButton);
	}
	
	private class AddColumnListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) 
		{
			// Unlike the button version, this keeps each column's width by header name across the
			// model change and restores the row-header width afterwards.
			String columnName = JOptionPane.showInputDialog(contentPanel, "Enter a Name for the new Column", "Add Column", JOptionPane.PLAIN_MESSAGE);
			if(columnName != null && !StringUtils.isEmpty(columnName))
			{
				columnName = columnName.trim();
				if(tableModel.containsColumn(columnName))
				{
					JOptionPane.showMessageDialog(contentPanel, "Column " +  columnName + " already exists.", "Add Column", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				Log.debug(CLASS_NAME, "setAddColumnButton.actionPerformed", "Adding column : " + columnName);
				Map<String, Integer> columnHeaderState = getColumnHeaderState();
				tableModel.addColumn(columnName);
				udfColumnNames.add(columnName);
				setColumnHeaderState(columnHeaderState);
				scrollPane.getRowHeaderTable().getColumnModel().getColumn(0).setPreferredWidth(countColumnWidth);
			}
		}
	}
	
	private class DeleteColumnListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Acts on the column index recorded by HeaderPopup and resolves its name from the
			// header value.
			TableColumn column = mainTable.getColumnModel().getColumn(selectedColumnHeader);
			String columnName = (String)column.getHeaderValue();
			if(!udfColumnNames.contains(columnName))
			{
				JOptionPane.showMessageDialog(contentPanel, "Cannot delete default columns", "Delete Column", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			final String message = "Are you sure you want to delete the column " + columnName + "? ";

			final int selectedOption = JOptionPane.showOptionDialog(contentPanel, 
					                                                message, 
					                                                "Delete Column", 
					                                                JOptionPane.YES_NO_OPTION, 
					                                                JOptionPane.INFORMATION_MESSAGE, 
					                                                null, 
					                                                null, 
					                                                null); 
			if(selectedOption != JOptionPane.YES_OPTION)
				return;
					
			Log.debug(CLASS_NAME, "setDeleteColumnButton.actionPerformed", "Deleting column : " + columnName);
			Map<String, Integer> columnHeaderState = getColumnHeaderState();
			tableModel.deleteColumn(columnName);
			udfColumnNames.remove(columnName);
			// The index is reset after deletion because the recorded position may no longer exist.
			selectedColumnHeader = 0;
			setColumnHeaderState(columnHeaderState);
			scrollPane.getRowHeaderTable().getColumnModel().getColumn(0).setPreferredWidth(countColumnWidth);
		}
	}

	private Map<String,Integer> getColumnHeaderState()
	{
		Map<String, Integer> columnHeaderState = new HashMap<String, Integer>();
		TableColumn column;
		// Covers the view columns up to the model count minus one, recording each width by header
		// text.
		for(int i=0;i<tableModel.getColumnCount()-1;i++)
		{
			column = mainTable.getColumnModel().getColumn(i);
			columnHeaderState.put((String)column.getHeaderValue(), column.getWidth());
		}
		return columnHeaderState;
	}
	
	private void setColumnHeaderState(Map<String,Integer> columnHeaderState)
	{
		Enumeration<TableColumn> columns = mainTable.getColumnModel().getColumns();
		while(columns.hasMoreElements())
		{
			TableColumn column = columns.nextElement();
			// fall back to the preferred width when no positive previous width is known
			Integer widthFromPreviousState = columnHeaderState.get((String)column.getHeaderValue());
			// Width 0 or no entry, as with a newly added column, falls back to the column's
			// preferred width.
			widthFromPreviousState = ((widthFromPreviousState!= null && widthFromPreviousState.intValue() > 0) ? widthFromPreviousState : column.getPreferredWidth());
			column.setPreferredWidth(widthFromPreviousState);
		}
	}
	
	private List<JButton> getCustomActionButtons()
	{
		Map<String, IConfigAction> map = configDescriptor.getCustomActionMap();
		List<JButton> buttonsList = new LinkedList<JButton>();
		if(MapUtils.isEmpty(map))
			return buttonsList;
		// One button is created for each custom action name; an action that cannot be built is
		// skipped without a message.
		for(String methodName: map.keySet())
		{
			try
			{
				GenericAction action = ConfigUIUtil.getCustomConfigAction(this, methodName);
				JButton button = new JButton(action);
				ButtonUtil.makeThin(button);
				buttonsList.add(button);
			}catch(Exception e)
			{
				continue;
			}
		}
		return buttonsList;
	}
	
	public void customConfigAction(ActionEvent evt)
	{
		// The action command is used as the action's name, and the action receives the parent
		// Config and no selection.
		String action = evt.getActionCommand();
		
		IConfigAction configAction = configDescriptor.getCustomAction(action);
		
		if( configAction == null )
		{
			Log.error(this.getClass().getName() , "customConfigAction", "Could not find Custom Action with name : " + evt.getActionCommand())  ;
			return;
		}
			
		configAction.actionPerformed(evt, parentConfig, null);
	}
	
	/**
	 * Builds a Config from the selected view rows only, in the same row and cell layout that get
	 * uses. The version key is the current version plus one, and this.version is left unchanged.
	 * Returns null when no row is selected.
	 */
	private Config getSelectedRowConfig() throws Exception {
		
		Config parentConfig = new Config();
		Set<Config> configsSelected = new HashSet<Config>();
		List<String> idList = new ArrayList<String>();
		AttributesDataCollection data = (AttributesDataCollection)super.get();
		int[] selectedRows = mainTable.getSelectedRows();
		String currentVersion = this.version;
		if( (currentVersion == null) ||
			 ( ! NumberUtils.isNumber(currentVersion)) )
		{
			currentVersion = "0";
		}
		int currentVersionInt = Integer.valueOf(currentVersion.trim());
		String newVersion = String.valueOf(currentVersionInt + 1);
		parentConfig.setKey(newVersion);
		
		if( selectedRows != null && selectedRows.length > 0 )
		{
			int rowCount = 0;
			for( int row : selectedRows )
			{
				List<Serializable> configRow = data.getRow(row);
				Config rowConfig = new Config();
				rowConfig.setKey(configDescriptor.getKey());
				String id = keyColumnNames.isEmpty() ?  String.valueOf(rowCount+1) : getCompositeKey(configRow);
				idList.add(keyColumnNames.isEmpty() ? (configRow.get(0) != null ? configRow.get(0).toString() : "") : id);
				rowConfig.setId(id);
				rowCount++;
				int colCount = 0;
				for( Serializable colValue : configRow )
				{
					Config column = new Config();
					String columnName = columns.get(colCount).getColumnName();
					String actualKey = columns.get(colCount).getActualKey();
					colCount++;
					column.setKey(actualKey != null ? actualKey : columnName);
					column.setValue(colValue);
					if(udfColumnNames.contains(columnName))
						column.setUserDefined(true);
					rowConfig.addChild(column); 
				}
				parentConfig.addChild(rowConfig);
				configsSelected.add(rowConfig);
			}
			// The id comes from List.toString, so two rows give "[NYSE, LSE]" with a space after
			// each comma.
			parentConfig.setId(idList.toString());
		} else {
			parentConfig = null;
		}
		return parentConfig;	
	}

	/*
	 * exports the selected rows to xml
	 */
	protected void exportAction() {
		IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
		try {
			Config selectedConfig = getSelectedRowConfig();
			// The warning is queued on the Swing event thread, and no file dialog is shown.
			if(selectedConfig == null) {
				Log.notice(CLASS_NAME,"exportAction","No rows are selected.");
				SwingUtilities.invokeLater(new Runnable () {
					public void run()
					{
						ConfigStatusBar.getInstance().updateStatus("No rows selected for export. Please select atleast one row.");
						MultiMonitorOptionPane.showMessageDialog(mainTable.getParent(), "No rows selected for export. Please select atleast one row.", "Export Warning", JOptionPane.WARNING_MESSAGE);
					}
					});
				
				return;
			}
			
			File exportFile = ConfigImportExportGUIUtility.getInstance(configManager).chooseExportFile(ExportImportUtilities.getExportedFileName(), mainTable);
			if(exportFile == null)
				return;
			
			writeConfigsToXML(selectedConfig, exportFile.getAbsolutePath());
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{	
					ConfigStatusBar.getInstance().updateStatus("Exported Successfully to " + exportFile.getAbsolutePath());
				}
				});
		} catch (final Exception  e) {
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{
					String msg = getErrorMessage(e);
					UIUtils.showError("Export Failed. Please look at the logs for more Info..", mainTable);
					Log.error(getClass().getName(), "exportAction" ,"Export Failed due to: " + msg);
				}
				});
		}
	}	

	protected void importAction() {
		// A cancelled chooser returns before any parsing, and a file whose root is not a Config
		// does nothing.
		File importFile = ConfigImportExportGUIUtility.getInstance(ConfigManagerStartup.getInstance().getConfigManager()).chooseImportFile(mainTable);
		if(importFile == null)
			return;
		try {
			Config newConfig = getConfigFromXML(importFile);
			if(newConfig == null)
				return;
			
			Config currentConfig = (Config)get();
			if(currentConfig == null)
				return;
			
			String userChoice;
			// The user is asked how to merge only when the table already has rows.
			if(currentConfig.getChildCount() != 0) {
				userChoice = ConfigImportExportGUIUtility.userImportOption(mainTable, true);
				if(userChoice == null)
					return;
				if(userChoice.equals("OVERRIDE_EXISTING_CONFIGS")){
					List<Config> configtoDelete = new ArrayList<Config>();
					boolean isOverwritten = false;
					// Rows are matched by id. Unmatched rows are appended, and matched rows have
					// their cells replaced by position from the imported row while values are
					// compared by key. The version rises only if a value actually differs.
					for(int i=0; i < newConfig.getChildCount(); i++) {
						Config childConfig = newConfig.getChild(i);
						Config con = currentConfig.getChildById(childConfig.getId());
						if(con == null)	{
							currentConfig.addChild(childConfig);
							isOverwritten = true;
						} else {
							for(int j=0; j < con.getChildCount(); j++) {
								Object currentConfigValue = con.getChild(j).getValue();
								Object newConfigValue = childConfig.getChild(con.getChild(j).getKey()).getValue();
								if(currentConfigValue != null ) {
									if(!currentConfigValue.equals(newConfigValue)) {
										isOverwritten = true;
									}
									con.setChild(j, childConfig.getChild(j));
								} else {
									if(newConfigValue != null) {
										isOverwritten = true;
										con.setChild(j, childConfig.getChild(j));
									}
								}
							}
						}
					}
					
					if(isOverwritten) {
						incrementVersionNumber();
						currentConfig.setKey(this.version);
					}
					set(currentConfig);
					SwingUtilities.invokeLater(new Runnable () {
						public void run()
						{	
							ConfigStatusBar.getInstance().updateStatus("Import successful");
						}
						});
					return;
				}
			}
			
			// An empty table, or any choice other than override, replaces the whole table with the
			// imported Config under the next version.
			incrementVersionNumber();
			newConfig.setKey(version);
			set(newConfig);
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{	
					ConfigStatusBar.getInstance().updateStatus("Import successful");
				}
				});
			
		} catch (final Exception  e) {
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{
					String msg = getErrorMessage(e);
					UIUtils.showError("Import Failed. Please look at the logs for more Info..", mainTable);
					Log.error(getClass().getName(), "importAction" ,"import Failed due to: " + msg);
				}
				});
		}
	}
	
	public File chooseExportCSVFile(String suggestedFileName, Component parent) 
	{
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setSelectedFile(new File(suggestedFileName));
		fileChooser.addChoosableFileFilter(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().toLowerCase().endsWith(".csv") || file.isDirectory();
			}

			public String getDescription() {
				return "CSV file (*.csv)";
			}
		});

		int approval = fileChooser.showSaveDialog(parent);
		if (approval == JFileChooser.APPROVE_OPTION) {
			File exportFile = fileChooser.getSelectedFile();

			// ensure that the name has ".csv" as a suffix
			String name = exportFile.getName();
			// The suffix is added only when missing, ignoring case, so "data" becomes "data.csv"
			// and "DATA.CSV" is kept.
			if (!name.toLowerCase().endsWith(".csv")) {
				name = name + ".csv";
				exportFile = new File(exportFile.getParent(), name);
			}
			return exportFile;
		}
		else
			return null;
	}
	private Config getConfigFromXML(File xmlFile) throws Exception {
		// An unreadable file fails before parsing; a parse error is rethrown as an exception that
		// names the file path.
		if (xmlFile == null || !xmlFile.canRead()) {
			Log.error(CLASS_NAME,"getConfigFromXML","File specified: " + xmlFile + " is invalid");
			throw new IllegalArgumentException("Invalid File: "+ xmlFile);
		}

		final XStream xs = getXmlStream();
		Object obj = null;
		try (FileReader reader = new FileReader(xmlFile)) {
			obj = xs.fromXML(reader);
		} catch (Exception e) {
			throw new Exception("Error occured while parsing the file: "+ xmlFile.getAbsolutePath());
		}
		Config config = null;
		if (obj != null && obj instanceof Config) {
			config = (Config) obj;

		} 
		return config;
	}
	
	@Override
	protected void exportCSVAction() {
		try {
			Config selectedConfig = getSelectedRowConfig();
			// With no selection the user may export only the header line; declining stops before
			// the file dialog.
			if (selectedConfig == null) {
				Log.notice(CLASS_NAME, "exportCSVAction","No rows are selected. Exporting the headers..");
				if(MultiMonitorOptionPane.showConfirmDialog(mainTable.getParent(), "No Rows are selected. Do you want to export only the Headers?", "Confirm Selection", JOptionPane.YES_NO_OPTION, 
                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
					return;
			}
			String exportedFileName = ExportImportUtilities.getExportedFileName();
			File exportFile = chooseExportCSVFile(exportedFileName,mainTable);
			if(exportFile == null)
				return;
			writeToCSV(selectedConfig,exportFile.getAbsolutePath());
			
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{	
					ConfigStatusBar.getInstance().updateStatus("Exported Successfully to " + exportFile.getAbsolutePath());
				}
				});
		} catch (final Exception  e) {
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{
					String msg = getErrorMessage(e);
					UIUtils.showError("Export Failed. Please look at the logs for more Info..", mainTable);
					Log.error(getClass().getName(), "exportAction" ,"Export Failed due to: " + msg);
				}
				});
		}
	}

	private void writeToCSV(Config selectedConfig, String absolutePath) throws Exception
	{
		// Each selected row becomes a map from column key to value, which the record formatter
		// lays out as fields; a null selection gives no data rows.
		List<Map> rowObjects = new ArrayList<Map>();
		List<Config> rowConfigs = new ArrayList<Config>();
		if(selectedConfig != null)
			rowConfigs = selectedConfig.getChildren();
		
		for(Config rowConfig:rowConfigs)
		{
			Map rowObject = new HashMap();
			for(Config colConfig:rowConfig.getChildren())
			{
				rowObject.put(colConfig.getKey(), colConfig.getValue());
			}
			rowObjects.add(rowObject);
		}
		
		RecordFormatter recordFormatter = DefaultConfigImporter.getRecordFormatter(configDescriptor, null, false);
		recordFormatter.setDelimitLastField(false);
		FieldFormatter[] fieldFormatters = recordFormatter.getFieldFormatters();
		// The formatter must have one field per data column of the model; otherwise the export
		// stops with an error.
		if(fieldFormatters.length != tableModel.getColumnCount() - 1){
			UIUtils.showError("Export Failed! Cannot export tables with custom editors.", mainTable);
			return;
		}
		Util.writeFile(absolutePath, rowObjects, recordFormatter,null,"");
		Log.notice(CLASS_NAME,"export", "Exported table data to file ["+ absolutePath +"] successfully");
	}

	@Override
	protected void importCSVAction() throws Exception {
		JFileChooser fileChooser = new JFileChooser();
		int approval = fileChooser.showOpenDialog(mainTable);
		if (approval != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File importFile = fileChooser.getSelectedFile();
		if(importFile == null)
			return;
		try {
			readFromCSV(importFile.getAbsolutePath());
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{	
					ConfigStatusBar.getInstance().updateStatus("Import successful");
				}
				});
		} catch (final Exception  e) {
			SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{
					String msg = getErrorMessage(e); 
					UIUtils.showError("Import Failed. Please look at the logs for more Info..", mainTable);
					Log.error(getClass().getName(), "importAction" ,"import Failed due to: " + msg, e);
				}
				});
		}
	}

	private void readFromCSV(String absolutePath) throws Exception{
		//check for import permissions
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		// Import needs ALL_ACCESS or CREATE on the parent of the description.
		if( configDescription != null )
		{
			Set<Permissions.PERMISSION> permissions = configDescription.getParent().getPermissions(user, true);
			boolean hasImportPermission = (permissions.contains(Permissions.PERMISSION.ALL_ACCESS) ||
					permissions.contains(Permissions.PERMISSION.CREATE));
			if( ! hasImportPermission)
			{
				String message = "Logged in user : " + user + ", has no permissions to import a config";
				throw new Exception(message);
			}
		}
		if (configDescriptor == null) 
		{
			throw new Exception("Error in import. Configdescription not found");
		}
		RecordFormatter rf = DefaultConfigImporter.getRecordFormatter(configDescriptor, null, false);
		List<String> primaryKeyList = new ArrayList<String>();
		for(ConfigDescription columnCd:configDescriptor.getChildren())
		{
			// Any non-null value of this property marks a key column, and keys are matched by
			// column key rather than display name.
			Boolean isKeyColumn = columnCd.getCustomProperty("isKeyColumn") != null;
			if(isKeyColumn!=null && isKeyColumn)
			{
				primaryKeyList.add(columnCd.getKey());
			}
		}
		final Collection<?> rowObjects = IOUtil.readFile(absolutePath, rf, true);
		final Iterator<?> iter = rowObjects.iterator();
		final List<Config> rowConfigs;
		int rowCount = 0;
		StringBuilder idStr = new StringBuilder("[");
		rowConfigs = new LinkedList<Config>();
		while (iter.hasNext()) 
		{
			StringBuilder rowId = new StringBuilder(); 
			final Object obj = iter.next();
			if (!(obj instanceof Map))
				continue;
			rowCount++;
			final Map<?, ?> rowMap = (Map) obj;
			// Every row must carry exactly as many fields as the descriptor has columns, or the
			// whole import fails before the table changes.
			if(rowMap.size() != configDescriptor.getChildCount())
				throw new Exception("File columns doesn't match the configdescription columns");

			Config rowConfig = new Config();
			int colCount =0;
			for (Map.Entry<?, ?> entry : rowMap.entrySet()) {
				final String key = (String) entry.getKey();
				final Object value = entry.getValue();
				
				Config colConfig = DefaultConfigImporter.getChildConfig(key, configDescriptor, value, rowCount);
				rowConfig.addChild(colConfig);
				// The row id joins key values with "|", skipping nulls. With no key columns the
				// first map entry is used, in the map's iteration order. For example, with keys
				// "A" and "B" the id is "A|B".
				if(primaryKeyList.isEmpty() && colCount == 0 || primaryKeyList.contains(key))
				{
					if(value!=null)
					rowId.append(value.toString() + "|");
				}
				colCount++;
			}
			if(rowId.toString().endsWith("|"))
			{
				rowId.deleteCharAt(rowId.length()-1);
			}
			rowConfig.setId(rowId.toString());
			idStr.append(rowId.toString()+",");

			if (rowConfig != null) {
				rowConfigs.add(rowConfig);
			}
		}
		if(idStr.toString().endsWith(",")){
			idStr.deleteCharAt(idStr.length()-1);
		}
		idStr.append("]");
		
		
		List<Config> configsToRemove = new ArrayList<Config>();
		List<Config> configsToAdd = new ArrayList<Config>();
		Config valueConfig = (Config)get();
		if(valueConfig == null) {
			valueConfig = new Config();
			valueConfig.setKey("0");
			valueConfig.setId(idStr.toString()); 
		}
		String userChoice = null;
		// Existing rows trigger the merge prompt, and a cancelled prompt returns with the table
		// unchanged.
		if(valueConfig.getChildCount() !=0){
			userChoice = ConfigImportExportGUIUtility.userImportOption(mainTable, true);
			if(userChoice == null)
				return;
		}
		if(userChoice !=null && userChoice.equals("REMOVE_EXISTING_CONFIGS_AND_ADD")){
			List<Config> child = new ArrayList<Config>(valueConfig.getChildren());
			for(Config childConfig : child) {
				valueConfig.removeChild(childConfig);
			}
		}
		for(Config row:rowConfigs){
			
			// Override replaces rows whose ids match when key columns exist; a replaced row moves
			// to the end. Without key columns, and for the other choices, every imported row is
			// appended.
			if(userChoice !=null && userChoice.equals("OVERRIDE_EXISTING_CONFIGS")){
				Config existingRow = null;
				if(!primaryKeyList.isEmpty()) {
					existingRow = getExsitingRow(valueConfig, row);
					if(existingRow != null){
						configsToRemove.add(existingRow);
						configsToAdd.add(row); 
					}
					else{
						valueConfig.addChild(row);
					}
				}
				else{
					valueConfig.addChild(row);
				}
			}
			else{
				valueConfig.addChild(row);
			}
		}
		
		if(!configsToRemove.isEmpty()){
			for(Config config: configsToRemove){
				valueConfig.removeChild(config);
			}
			for(Config config: configsToAdd){
				valueConfig.addChild(config);
			}
		}
		set(valueConfig);
	}
	
	/**
	 * Returns the first child whose id equals the row's id.
	 */
	private static Config getExsitingRow(Config valueConfig, Config rowConfig) {
		for(Config config:valueConfig.getChildren()) {
			if(config.getId().equals(rowConfig.getId())){
				return config;
			}
		}
		return null;
	}

	public void writeConfigsToXML(Config config, String fileNameWithPath) throws Exception {
		Log.info(CLASS_NAME,"writeConfigsToXML","Started exporting all configs to Xml...");
		final XStream xs = getXmlStream();
		try (FileWriter writer = new FileWriter(fileNameWithPath)) {
			xs.toXML(config, writer);
		}
	}
	
	private XStream getXmlStream() {
		final XStream xs = new XStream(new DomDriver());
		// Default security is applied first, and then only the Config type hierarchy is allowed;
		// the converter reads and writes rows according to this panel's descriptor.
		XStream.setupDefaultSecurity(xs);
		xs.allowTypeHierarchy(Config.class);
		xs.registerConverter(new ConfigTableConverter(configDescriptor));
		return xs;
	}

	@Override
	public void setEditable(boolean editable) {
		mainTable.setEnabled(editable);
		// Custom action buttons are appended, so layoutComponents must have run before this is
		// called.
		List<JButton> defaultActions = getAvailableActions();
		defaultActions.addAll(customActionButtons);
		for(JButton action: defaultActions) {
			action.setEnabled(editable);
		}
	}
	
	@Override
	protected void addToValidationMap() {
		// Failures are published only for inline components, using the keys computed in
		// initValidationProperties.
		if( (! result.isSuccessful()) && (configDescriptor.isInlineComponent()) )
		{
			ConfigEventController.getInstance().addToValidationMapExternal(validationConfigKey, 
																		   validationDisplayKey,
																		   validationCDCategory,
																		   result.toString());
		}
	}

	@Override
	protected void removeFromValidationMap() {
			ConfigEventController.getInstance().removeFromValidationMapExternal(validationConfigKey);
	}
	
	public void setAddMenusToTableHeader( boolean addMenusToTableHeader )
	{
		this.addMenusToTableHeader = addMenusToTableHeader;
	}
	
	@Override
	public boolean validateOnStartup() {
		return preOkHook();
	}

	@Override
	protected TableCellEditor getColumnCellEditor(TableColumn tableColumn) 
	{
		// The attribute column is found by header text, and a null result leaves the cell with the
		// default editor.
		AttributeColumn attributeCol = tableModel.getTableColumn((String)tableColumn.getHeaderValue());
		if(attributeCol == null) {
			return null;
		}
		
		
		ConfigDescription cd = configDescriptor.getChild(attributeCol.getActualKey());
		// A configured custom editor wins. Otherwise only List-typed columns get a list editor,
		// and every other type returns null and keeps the default.
		ConfigPropertyCellEditor customCellEditor = getCustomEditor(cd);
		if(customCellEditor != null)
		{
			return customCellEditor;
		}
		
		final List possibleValues = cd.getPossibleValues() != null ? new ArrayList(Arrays
				.asList(cd.getPossibleValues())) : Collections.EMPTY_LIST;
		final List<?> valueList = cd.getValueProvider() == null ? new ArrayList() : cd.getValueProvider().getValue();
		String[] valueArr = (String[]) (!valueList.isEmpty() ? valueList.toArray(new String[0]) : possibleValues.toArray(new String[0]));
		if(valueArr == null)
			valueArr = new String[] { "" };
		
		if (cd.getType() == List.class) {
			ValueSelectionMode selectionMode = cd.isSelectMultiple() ? ValueSelectionMode.MULTIPLE_SELECTION
					: ValueSelectionMode.SINGLE_SELECTION;
			boolean selectMultiple = selectionMode == ValueSelectionMode.MULTIPLE_SELECTION;
			boolean exportable = true;
			Object exportableObj = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.IS_LIST_EXPORTABLE.getKey());
			if(exportableObj != null)
				exportable = Boolean.valueOf(exportableObj.toString());
			ListEditor listEditor;
			if(possibleValues.isEmpty() && valueList.isEmpty())
				listEditor = new ListEditor(new ArrayList(), selectMultiple, cd.isEditableValues(), Collections.EMPTY_LIST, exportable);
			else
				listEditor = new ListEditor((Collection)possibleValues, selectMultiple, cd.isEditableValues(), (Collection)null, exportable, (Collection)valueList, !cd.isAllowOnlyProviderValues());
				
			return new ConfigPropertyCellEditor(listEditor, cd);
		}
		
		return null;
	}
	
	private String getErrorMessage(Throwable t) {
		// Supplies a fixed text when the exception has no message.
		return t.getMessage() == null ? nullExceptionMessage : t.getMessage();
	}
	
	public static void main(String[] args) throws Exception
	{

		// Builds a three-column description with one key column and shows the editor in a frame
		// with the add, delete and show-data buttons.
		String tableName = "Exchanges";
		Map<String, Class<?>> defaultColumns = new HashMap<String, Class<?>>();
		String keyColumnName = "Exchange Name";
		defaultColumns.put("End Time", String.class);
		defaultColumns.put("Start Time", String.class);
		defaultColumns.put(keyColumnName, String.class);
		
		ConfigDescription cd = new ConfigDescription();
		for(Map.Entry<String, Class<?>> entry: defaultColumns.entrySet())
		{
			ConfigDescription column = new ConfigDescription();
			column.setKey(entry.getKey());
			column.setType(entry.getValue());
			if(entry.getKey().equals(keyColumnName))
			{
				Map<String, Object> propMap = new HashMap<String, Object>();
				propMap.put(property_isKeyColumn, "true");
				column.setCustomPropertyMap(propMap);
			}
			cd.addChild(column);
		}
		
		ConfigTableEditorPanel editor = new ConfigTableEditorPanel();
		editor.setConfigDescriptor(cd);
		editor.setAddColumnButton("Add Column");
		editor.setDeleteColumnButton("Delete Column");
		editor.setShowDataButton("Show Data");
		JComponent panel = editor.getEditorComponent();
		UIUtils.showInFrame("Test", panel);
	}

}
