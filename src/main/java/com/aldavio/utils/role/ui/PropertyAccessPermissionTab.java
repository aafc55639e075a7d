/*
 * Builds the Swing panel in which one role's show/hide permission for each configurable property
 * is viewed and edited. The constructor reads the role's Config into two insertion-ordered maps
 * keyed by property key: one holds table rows and the other the underlying
 * PropertyAccessTableData. It then builds the table, filter field, optional override checkbox and
 * show/hide-all buttons on top of them. Each row's value is read from and written to the data map,
 * so table edits change the data objects directly, and getPermissionConfig later writes those
 * objects back into the Config. Cells can be edited only while the tab is enabled and the role
 * overrides the default, and dependent rows are further locked while their parent permission is
 * false.
 */
package com.aldavio.utils.role.ui;

import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.PropertyTableSearchable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.RadioButtonBooleanEditor;
import com.aldavio.configuration.ui.editor.RadioButtonBooleanRenderer;
import com.aldavio.configuration.ui.editor.RadioButtonBooleanSpec;
import com.aldavio.configuration.ui.editor.mapping.gui.LibraryTableCellEditor;
import com.aldavio.configuration.ui.table.CustomTableFilterField;
import com.aldavio.themes.ThemeFactory;
import com.aldavio.utils.role.PluginAccessConstants;
import com.aldavio.utils.role.PropertyAccessTableData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.table.TableCellRenderer;

public class PropertyAccessPermissionTab {

	/**
	 * Used for the radio button spec of every row's renderer and editor.
	 */
	private static final String[] BUTTON_NAMES = PluginAccessConstants.BUTTON_NAMES;
	/**
	 * When getPermissionConfig builds ids, indexes 0 and 1 encode the override flag as true or
	 * false, and indexes 2 and 3 encode each row's permission as true or false.
	 */
	private static final String[] ID_CONSTS = PluginAccessConstants.ID_CONSTS; 

	private boolean isOverridden;
	private boolean isEnabled;
	/**
	 * Always isEnabled && isOverridden; it gates every cell edit and the show/hide-all buttons,
	 * and must be recomputed whenever either input changes.
	 */
	private boolean isEditable;
	private Config permissionConfig;
	private String roleName;
	private Map<String, Property> properties;
	private Map<String, PropertyAccessTableData> propertyMap;
	private Map<String, String> propToCatagory;
	private Map<String, String> propToDispName;
	/**
	 * Maps a parent property key to the keys whose value and editability follow that parent's
	 * permission.
	 */
	Map<String, Set<String>> dependableCdSet;
	private PropertyTableModel<Property> tableModel;
	private PropertyTable table;
	private PropertyPane propertyPane;
	private JPanel tabbedPanel;
	
	/**
	 * Fields must be assigned before initProperties, and initProperties must run before
	 * createPropertyPane because the table model copies the rows that exist at that moment. The
	 * config's value must be a Config with an "isOverridden" child; a missing "childProps" child
	 * yields an empty table.
	 */
	public PropertyAccessPermissionTab(Config config, Map<String, String> propToCatagory, Map<String, String> propToDispName, Map<String, Set<String>> dependableCdSet, boolean isEnabled) throws Exception {
		assert (config != null);
		this.permissionConfig = config;
		this.roleName = config.getKey();
		this.propToCatagory = propToCatagory;
		this.propToDispName = propToDispName;
		this.dependableCdSet = dependableCdSet;
		this.isEnabled = isEnabled;
		initProperties();
		createPropertyPane();
	}
	
	/**
	 * Writes the current state back into the same Config and returns it. The id is the role name,
	 * then the override id constant, then one constant per row in table order; for role "Admin",
	 * overridden, with rows true, false, true, it is "Admin" followed by ID_CONSTS[0], [2], [3],
	 * [2].
	 */
	public Config getPermissionConfig() {
		StringBuilder idBuilder = new StringBuilder(roleName);
		Config propInfo = (Config)permissionConfig.getValue();
		Config override = propInfo.getChild("isOverridden");
		override.setValue(isOverridden);
		String overrideId = isOverridden ? ID_CONSTS[0] : ID_CONSTS[1];
		override.setId(overrideId);
		idBuilder.append(overrideId);
		Config childConfigs = propInfo.getChild("childProps");
		childConfigs.setValue(null);
		List<PropertyAccessTableData> propertyList = new ArrayList<PropertyAccessTableData>(propertyMap.values());
		childConfigs.setValue(propertyList);
		StringBuilder childId = new StringBuilder();
		for(PropertyAccessTableData prop : propertyList) {
			childId.append(prop.isPermission() ? ID_CONSTS[2] : ID_CONSTS[3]);
		}
		String tempId = childId.toString();
		childConfigs.setId(tempId);
		idBuilder.append(tempId);
		permissionConfig.setId(idBuilder.toString());
		return permissionConfig;
	}
	
	/**
	 * Only swaps the reference, and the rows and table are not rebuilt, so the next
	 * getPermissionConfig writes the current in-memory rows into the new config.
	 */
	public void setPermissionConfig(Config permissionConfig) {
		this.permissionConfig = permissionConfig;
	}

	public JPanel getPropertyPane() {
		return tabbedPanel;
	}

	/**
	 * Rows follow the order of the childProps list, so table order and the id built in
	 * getPermissionConfig match the stored config. Display name and category are null for keys
	 * missing from the lookup maps.
	 */
	@SuppressWarnings("unchecked")
	private void initProperties() {
		Config propInfo = (Config)permissionConfig.getValue();
		Config override = propInfo.getChild("isOverridden");
		// A null override value counts as not overridden.
		isOverridden = override.getValue() != null ? override.getBooleanValue() : false;
		// Equivalent to isEnabled && isOverridden: a disabled tab is read-only whatever the
		// override says.
		isEditable = isEnabled ? isOverridden : isEnabled;
		properties = new LinkedHashMap<String, Property>();
		propertyMap = new LinkedHashMap<String, PropertyAccessTableData>();
		List<PropertyAccessTableData> childProps = new ArrayList<PropertyAccessTableData>();
		Config childConfigs = propInfo.getChild("childProps");
		if(childConfigs != null) {
			childProps = (List<PropertyAccessTableData>)childConfigs.getValue();
		}  
		for(PropertyAccessTableData childConfig : childProps) {
			String propKey = childConfig.getPropertyKey();
			Property prop = new PropertyPermission(childConfig);
			prop.setDisplayName(propToDispName.get(propKey));
			prop.setCategory(propToCatagory.get(propKey));
			prop.setEditable(isEditable);
			properties.put(propKey, prop);
			propertyMap.put(propKey, childConfig);
		}
		configureDependencies();
	}	

	/**
	 * For each parent key that has a row, its dependents are editable only when the tab is
	 * editable and the parent's permission is true; with parent "A" hidden, A's dependents stay
	 * locked even after overriding. Parents or dependents without a row are skipped. It runs after
	 * the general editable flags are set, so its result wins over them.
	 */
	private void configureDependencies() {
		for (Map.Entry<String, Set<String>> entry : dependableCdSet.entrySet()) {
			String key = entry.getKey();
			Set<String> dependentProps = entry.getValue();
			PropertyAccessTableData dependebleProp = propertyMap.get(key);
			if (dependebleProp != null) {
				boolean permission = dependebleProp.isPermission();
				boolean editable = isEditable ? permission : isEditable;
				for (String dependent : dependentProps) {
					Property prop = properties.get(dependent);
					if (prop != null)
						prop.setEditable(editable);
				}
			}
		}
	}
	
	private void createPropertyPane() {
		tabbedPanel = new JPanel();
		tableModel = new PropertyTableModel<Property>(new ArrayList<Property>(properties.values())){
			private static final long serialVersionUID = 1L;
			
			// Only column 1, the value column, can be edited, and only while the tab is editable
			// and the row's own flag allows it.
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				boolean returnVal = false;
				if(columnIndex == 1 && isEditable) {
					Property prop = getPropertyAt(rowIndex);
					if(prop!=null) {
						returnVal = prop.isEditable();
					}
				}
				return returnVal;
			}
		};
		table = new PropertyTable();
		table.setModel(tableModel);
		table.expandFirstLevel();
		table.setRowAutoResizes(true);
		// The filter wraps the property model while that is still the table's model; the table is
		// then switched to the filter's display model, so building the filter after that switch
		// would wrap the wrong model.
		QuickTableFilterField filterField = new CustomTableFilterField(table.getModel());
		filterField.setHintText("Type here to filter properties");
		PropertyTableSearchable searchable = new PropertyTableSearchable(table);
		searchable.setRecursive(true);
		filterField.setObjectConverterManagerEnabled(true);
		table.setModel(filterField.getDisplayTableModel());
		table.setTableStyleProvider(new RowStripeTableStyleProvider(new java.awt.Color[] {ThemeFactory.getThemeManager().getBackgroundColor()}, new java.awt.Color[] {ThemeFactory.getThemeManager().getForegroundColor()}));
		// Standard JTable client property that ends an active edit when the table loses focus.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		propertyPane = new PropertyPane(table);
		propertyPane.setShowDescription(false);
		tabbedPanel.setLayout(new BoxLayout(tabbedPanel, BoxLayout.PAGE_AXIS));
		// The default role "*" has nothing to override
		if(!"*".equalsIgnoreCase(roleName)) {
			addCheckBox();
		}
		tabbedPanel.add(filterField);
		tabbedPanel.add(propertyPane);
		
		// Registered against the class that PropertyPermission passes as its type, so every row
		// gets a radio button editor built from BUTTON_NAMES; the registration goes through the
		// static CellEditorManager and is repeated for each tab created.
		CellEditorManager.registerEditor(RadioButtonBooleanEditor.class, new CellEditorFactory() 
		{
			public CellEditor create() 
			{
				RadioButtonBooleanSpec spec = new RadioButtonBooleanSpec(BUTTON_NAMES);
				return new LibraryTableCellEditor(new RadioButtonBooleanEditor(spec, false));
			}
		});
		addButtonToToolBar();
	}
	
	/**
	 * The checkbox is disabled when the tab is not enabled. The handler sets every row's own flag
	 * to the checkbox state even on a disabled tab, but cells then stay read-only because
	 * isCellEditable also checks isEditable.
	 */
	private void addCheckBox() {
		JPanel checkBoxPanel = new JPanel();
		JCheckBox check = new JCheckBox("Override Default Configuration");
		check.setFont(new Font("Override Default Configuration", Font.BOLD, 12));
		check.setFocusPainted(false);
		check.setSelected(isOverridden);
		check.setEnabled(isEnabled);
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				AbstractButton button = (AbstractButton)actionEvent.getSource();
				boolean selected = button.getModel().isSelected();
				// Every row takes the checkbox state, then dependency rules are reapplied below.
				isOverridden = selected;
				Iterator<Property> iter = properties.values().iterator();
				while(iter.hasNext()) {
					Property prop = iter.next();
					prop.setEditable(isOverridden);
				}
				isEditable = isEnabled ? isOverridden : isEnabled;
				configureDependencies();
				// Refreshes the table so the new editable flags take effect.
				tableModel.reloadProperties();
			}
		};
		check.addActionListener(actionListener);
		checkBoxPanel.setLayout(new BorderLayout());
		checkBoxPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2, true));
		checkBoxPanel.add(check, BorderLayout.WEST);
		tabbedPanel.add(checkBoxPanel);
	}
	
	private void addButtonToToolBar() {
		JButton showAllButton = new JButton(IconsFactory.getImageIcon(PropertyAccessPermissionTab.class, ConfigConstants.ICON_NAME.SHOW_ALL.toString()));
		showAllButton.setToolTipText("Set Show to All");
		showAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changeAllPropertyPermission(true);
			}
			
		});
		propertyPane.getToolBar().add(showAllButton);	
		JButton hideAllButton = new JButton(IconsFactory.getImageIcon(PropertyAccessPermissionTab.class, ConfigConstants.ICON_NAME.HIDE_ALL.toString()));
		hideAllButton.setToolTipText("Set Hide to All");
		hideAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changeAllPropertyPermission(false);
			}
			
		});
		propertyPane.getToolBar().add(hideAllButton);
	}

	/**
	 * Does nothing unless the tab is editable. Each row goes through setValue, so rows already at
	 * the target are left alone and changed parents push the value to their dependents; rows
	 * locked by a dependency are set too, since a row's own flag is not checked here.
	 */
	private void changeAllPropertyPermission(boolean permission) {
		if(isEditable){
			for(Property property: properties.values())
				property.setValue(permission);
		}
	}
	
	/**
	 * A row whose value lives in the outer data map rather than in the Property itself, looked up
	 * by the row's name, which is the property key.
	 */
	class PropertyPermission extends Property {
		private static final long serialVersionUID = 1L;
		RadioButtonBooleanRenderer renderer;
		
		public PropertyPermission(PropertyAccessTableData childConfig){
			super(childConfig.getPropertyKey(), childConfig.getPropertyKey(), RadioButtonBooleanEditor.class); 
			RadioButtonBooleanSpec spec = new RadioButtonBooleanSpec(BUTTON_NAMES);
			renderer = new RadioButtonBooleanRenderer(spec);
		}
		
		@Override
		public Object getValue() { 
			// Returns null when no data entry exists for this key.
			PropertyAccessTableData childProp = propertyMap.get(getName());
			if(childProp != null) {
				return childProp.isPermission();
			}
			return null; 
		}
		
		@Override
		public void setValue(Object value){
			Object oldval = getValue();
			// The value must be a non-null Boolean, and the change is applied only when it differs
			// from the stored permission.
			Boolean newVal = ((Boolean)value).booleanValue();
			if (!JideSwingUtilities.equals(oldval, newVal)){
				propertyMap.get(getName()).setPermission(newVal); 
				// Dependent properties follow this property's value and editability
				if(dependableCdSet.get(getName()) != null && isEditable) {
					Set<String> dependentProps = dependableCdSet.get(getName());
					for(String dependent : dependentProps) {
						Property prop = properties.get(dependent);
						if(prop != null) {
							// Calling setValue on each dependent lets changes cascade: hiding A
							// hides and locks its dependent B, and B in turn hides and locks its
							// own dependents.
							prop.setValue(newVal); 
							prop.setEditable(newVal);
						}
					}
				}
				firePropertyChange("value", oldval, newVal);
				renderer.set(newVal);
			}
		}
		
		/**
		 * For rows built by initProperties this is always true, since both maps are filled
		 * together.
		 */
		public boolean hasValue(){
			return propertyMap.get(getName()) != null; 
		}
		
		public TableCellRenderer getTableCellRenderer() {
			return renderer;
		}
		
	}
}
