/*
 * Shows a config's effective values in a read-only three-column property table: name, value, and
 * the id of the source the value came from. Rows come from the permissioned leaf descriptions that
 * have a child in the config, plus one String row per user-defined field under the "UDF" category.
 * Values are copied once into a key-to-value map, and the properties read and write that map
 * rather than the config. structureMap supplies each row's sources. The first source fills the
 * third column and, together with colorMap, picks the cell background in
 * EffectiveConfigColorRenderer.
 */
package com.aldavio.configuration.ui;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.table.CustomPropertyPane;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.util.OneToManyMap;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ConfigDescriptionPropertyPane {

	private Config config;
	/**
	 * Maps a property name to the sources of its value. Only the first element of a set is used
	 * for the source column and the color, while the whole set is scanned to detect several group
	 * sources.
	 */
	private OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> structureMap;
	private PropertyTableModel<Property> tableModel;
	/**
	 * Holds the config's child values keyed by child key, filled once in initializeMap;
	 * ConfigProperty reads and writes values here.
	 */
	private HashMap<String, Object> map;
	private Set<Property> propertyList;
	private CustomPropertyPane pane;
	private ConfigDescription configDescription;
	/**
	 * Looked up by the keys "User Property background", "Group Property background" and "Multiple
	 * Group Property background".
	 */
	private Map<String,Color> colorMap;


	public ConfigDescriptionPropertyPane(Config config, ConfigDescription configDescription,
			OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> structureMap,Map<String,Color> colorMap ) {
		assert config != null;
		assert structureMap != null;
		assert configDescription != null;
		this.config = config;
		this.configDescription = configDescription;
		this.structureMap = structureMap;
		this.colorMap = colorMap;
		setupGUI();
	}

	private void setupGUI() {
		// The model copies the finished property list, and the pane needs both the list and the
		// model, so these steps must run in this order.
		initializeMap();
		createPropertyList();
		createTableModel();		

		createPropertyPane();
	}

	public CustomPropertyPane getPropertyPane() {
		return pane;
	}

	private void initializeMap() {
		map = new HashMap<String, Object>();
		for (Config child : config.getChildren()) {
			map.put(child.getKey(),child.getValue());
		}
	};

	private void createPropertyList() {
		propertyList = new LinkedHashSet<Property>();
		ConfigDescription child;
		// Only descriptions returned by the permission manager that also have a child in this
		// config become rows; null description or category text becomes an empty string.
		for (ConfigDescription cd : ConfigPermissionManager.getPermissionedLeafConfigDescriptions(configDescription)) {
			if ( config.getChild(cd.getKey()) != null ) {
				String description = "";
				String category = "";
				Class<?> type = Object.class;
				child = cd;
				description = ConfigNodeUtil.getConfigNodeProperty(child,
						ConfigConstants.CONFIGNODE_PROPERTIES.DESCRIPTION);
				if (description == null) {
					description = "";
				}        

				category = ConfigNodeUtil.getConfigNodeCategoryProperty(child, child
						.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME);
				if (category == null) {
					category = "";
				}        

				type = child.getType();
				ConfigProperty property = new ConfigProperty(child.getKey(), description,
						type, category);
				property.setDisplayName(ConfigNodeUtil.getDisplayName(child));        
				propertyList.add(property);
			}
		}
		
		// User defined fields of the config are listed too, under the UDF category
		for (String key : config.getUserDefinedFields().keySet()) {
			String category = "UDF";
			ConfigProperty property = new ConfigProperty(key,  "", String.class, category);
			propertyList.add(property);
		}
	}

	private void createTableModel() {
		tableModel = new PropertyTableModel<Property>(new ArrayList<Property>(
				propertyList)) {
			private static final long serialVersionUID = 1L;

			// Adds a third column after the two inherited ones. Columns 0 and 1 delegate to the
			// superclass, and column 2 is the String "Property Source" column.
			public int getColumnCount() {
				return 3;
			}

			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex <= 1) {
					return super.getColumnClass(columnIndex);
				} else {
					return String.class;

				}
			}

			public String getColumnName(int column) {
				if (column <= 1) {
					return super.getColumnName(column);
				} else {
					return "Property Source";

				}
			}

			// Not reached by editing, since isCellEditable is false everywhere. For column 2 it
			// passes the first source of the property's name to the property.
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				if (columnIndex <= 1) {
					super.setValueAt(aValue, rowIndex, columnIndex);
				} else {
					Property property = getPropertyAt(rowIndex);
					if (property instanceof ConfigProperty) {
						String key = property.getName();
						property.setValueAt(structureMap.get(key).iterator()
								.next(), columnIndex);
					}
				}
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex <= 1) {
					return super.getValueAt(rowIndex, columnIndex);
				} else {
					Property property = getPropertyAt(rowIndex);
					if (property instanceof ConfigProperty) {
						String key = property.getName();
						// Column 2 shows the id of the first source in structureMap for this
						// property name; rows that are not a ConfigProperty show an empty string.
						return structureMap.get(key).iterator().next().getId();
					}
					return "";

				}

			}

			public Class<?> getCellClassAt(int row, int column) {
				if (column <= 1) {
					return super.getCellClassAt(row, column);
				} else {
					return String.class;

				}
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};
	}

	private void createPropertyPane() {
		pane = new CustomPropertyPane(propertyList, tableModel);
		pane.getTable().setTableStyleProvider(null);
		pane.getTable().setDefaultCellRenderer(
				new EffectiveConfigColorRenderer());
		pane.getTable().setRowSelectionAllowed(false);
		pane.getPropertyPane().setShowDescription(false);
	};

	public class ConfigProperty extends Property {
		private static final long serialVersionUID = -3739511507958060504L;

		public ConfigProperty(String name, String description, Class<?> type,
				String category) {
			super(name, description, type, category);
		}

		public ConfigProperty(String name, String description, Class<?> type) {
			super(name, description, type);
		}

		public ConfigProperty(String name, String description) {
			super(name, description);
		}

		public ConfigProperty(String name) {
			super(name);
		}

		/**
		 * Writes only to the shared map, and fires a "value" change only when the new value
		 * differs from the old one.
		 */
		public void setValue(Object value) {
			Object old = getValue();
			if (!JideSwingUtilities.equals(old, value)) {
				map.put(getFullName(), value);
				firePropertyChange("value", old, value);
			}
		}

		public Object getValue() {
			return map.get(getFullName());
		}

		/**
		 * A key that is present with a null value counts as having no value.
		 */
		public boolean hasValue() {
			return map.get(getFullName()) != null;
		}

		public TableCellRenderer getTableCellRenderer() {
			return new EffectiveConfigColorRenderer();
		}
	}

	/**
	 * Colors each cell by where its value came from, judged by the first source of the row's
	 * property.
	 */
	private class EffectiveConfigColorRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public EffectiveConfigColorRenderer() {
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			Component component = super.getTableCellRendererComponent(table,value, isSelected, hasFocus, row,column);
			Property property = null;
			// Column 0 looks the property up by the row as given. Other columns first map the view
			// row through any wrapping models to a row of tableModel.
			if (column == 0) {
				property = ((PropertyTable) table).getPropertyTableModel()
						.getPropertyAt(row);
			} else {
				int actualRowIndex = TableModelWrapperUtils.getActualRowAt(table
						.getModel(), row, tableModel);
				property = ((PropertyTable) table).getPropertyTableModel()
						.getPropertyAt(actualRowIndex);
			}
			if (property != null) {

				GlobalPropertiesManager.GlobalPropertyConfigObject source = null;
				Set<GlobalPropertiesManager.GlobalPropertyConfigObject> sourceList  = structureMap.get(property.getName());
				if (sourceList != null) {
					source = sourceList.iterator().next();
				}
				// Without a source, the default rendering is returned unchanged.
				if (source != null) {
					int actualColumnIndex = TableModelWrapperUtils
					.getActualColumnAt(table.getModel(), column,
							tableModel);

					ConfigDescription cd = configDescription
					.getChild(source.getConfig().getKey());
					if (cd != null && cd.isObfuscate()
							&& actualColumnIndex == 1) {

						component = ConfigUIUtil.getPasswordRenderer(cd)
						.getTableCellRendererComponent(table,
								value, isSelected, hasFocus,
								row, column);
					}

					((JComponent) component).setForeground(Color.BLACK);

					// A user source takes precedence. A group source uses the multiple-group color
					// when more than one of the property's sources is a group, and the group color
					// otherwise. Any other source gets the table's default colors, which replace
					// the black foreground.
					if (source.isUserConfig()) {
						((JComponent) component).setBackground(colorMap.get("User Property background"));
					} else if (source.isGroupConfig()) {
						if (isFromMultipleGroups(sourceList)) {
							((JComponent) component).setBackground(colorMap.get("Multiple Group Property background"));
						} else {
							((JComponent) component).setBackground(colorMap.get("Group Property background"));
						}
					} else {
						((JComponent) component).setBackground(UIManager.getColor("Table.background"));
						((JComponent) component).setForeground(UIManager.getColor("Table.foreground"));
					}
				}

			}
			return component;
		}


		/** Returns true if more than one of the sources is a group config. */
		private boolean isFromMultipleGroups( Set<GlobalPropertiesManager.GlobalPropertyConfigObject> sourceList) {
			// For example, sources {group A, group B, user} count 2 and return true, while {group
			// A, user} count 1 and return false.
			int groupCount = 0;
			for (GlobalPropertiesManager.GlobalPropertyConfigObject source : sourceList) {
				if (source.isGroupConfig()) {
					groupCount++;
				}
			}	
			return (groupCount > 1);
		}


	}

}
