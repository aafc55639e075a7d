/*
 * Shows a config's user-defined fields as an editable three-column JIDE property table (name,
 * value, remove button) and keeps the config's children in step with every edit. Setup runs in a
 * fixed order: renderers and editors are registered, names and values are copied into `map`, rows
 * are built, then the model and the pane that uses them. `map` is shared state: each
 * `ConfigProperty` reads and writes its value there, and adds, renames and removals must update it
 * alongside the config's child entries. The Add button leads to `addUdf`; a click in the button
 * column goes through `UDFPropertyButtonEditor` to `removeUdf`, which also publishes a local
 * `SaveConfigEvent`.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IConfigManagerFactory;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.table.CustomPropertyPane;
import com.aldavio.configuration.ui.table.editor.CustomStringCellEditor;
import com.aldavio.configuration.ui.table.renderer.ButtonRenderer;
import com.aldavio.configuration.ui.table.renderer.ConfigChangeRenderer;
import com.aldavio.configuration.ui.table.renderer.ConfigErrorRenderer;
import com.aldavio.configuration.ui.table.renderer.PropertyTableMarginRenderer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.themes.ThemeFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractCellEditor;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.commons.lang.StringUtils;

public class UdfPropertyPane extends JPanel {
	private static final long serialVersionUID = 1L;
	private Config					config;
	private ConfigDescription		configDesc;
	/**
	 * Read once in the constructor to seed rows and values; later adds, renames and removals
	 * change `map` and the config children, not this map.
	 */
	private Map<String, String>		userDefinedFields;
	private PropertyTableModel<Property>		tableModel;
	/**
	 * Name-to-value store behind every `ConfigProperty.getValue`; a `LinkedHashMap`, so entries
	 * keep insertion order.
	 */
	private HashMap<String, Object> map;
	/**
	 * A `TreeSet`, so the first row order follows the `Property` comparison, not `map` order, and
	 * properties that compare equal collapse into one.
	 */
	private Set<Property>			propertyList;
	private CustomPropertyPane		pane;
	private JButton					addButton	= new JButton("Add Property");
	private PropertyTable 			pTable;
	private static final String UDFCONTEXT = "udfContext";
	/**
	 * Marks the Remove column so the `JButton` renderer and editor registered in `init` are chosen
	 * only for cells that report this context.
	 */
	private EditorContext editorContext = new EditorContext(UDFCONTEXT);
	public UdfPropertyPane(Config config, ConfigDescription configDesc) {
		this.config = config;
		this.configDesc = configDesc;
		userDefinedFields = this.config.getUserDefinedFields();
		setupGUI();
	}

	/**
	 * Each step reads fields set by the one before it: rows need `map` for their values, and the
	 * model and pane need the row set.
	 */
	private void setupGUI() {
		init();
		initializeMap();
		createPropertyList();
		createTableModel();
		createPropertyPane();
	}

	private void init(){
		// Defaults are registered before the context-specific button renderer and editor are added
		// on top; the JIDE managers are static registries, so each new pane registers them again.
		CellEditorManager.initDefaultEditor();
		CellRendererManager.initDefaultRenderer();
		CellRendererManager.registerRenderer(JButton.class, new ButtonRenderer(),editorContext);		
		CellEditorManager.registerEditor(JButton.class, new CellEditorFactory(){
			public CellEditor create() {
				return new UDFPropertyButtonEditor();
			}
		},editorContext);
	}
	
	
	private void initializeMap() {
		map = new LinkedHashMap<String, Object>();
		for (String key : userDefinedFields.keySet())
			map.put(key, userDefinedFields.get(key));
	}

	private void createPropertyList() {
		propertyList = new TreeSet<Property>();
		for (String key : userDefinedFields.keySet())
			propertyList.add(getProperty(key, String.class));
	}

	/**
	 * Rows get an empty description and a one-space category; `setCategoryRow(false)` is what lets
	 * the column-0 renderer wrap them in the error and change renderers.
	 */
	private ConfigProperty getProperty(String key, Class type) {
		ConfigProperty cp = new ConfigProperty(key, "", type, " ");
		cp.setCategoryRow(false);		
		cp.setExpert(false);
		return cp;
	}

	private void createTableModel() {
		tableModel = new PropertyTableModel<Property>(new ArrayList<Property>(
				propertyList)) {
			private static final long serialVersionUID = 1L;
			
			// Column 0 is the name, column 1 the value and column 2 the remove button.
			public int getColumnCount() {
				return 3;
			}

			public Class<?> getColumnClass(int columnIndex) {
				if(columnIndex ==0)
					return String.class;
				else if(columnIndex == 1)
					return super.getColumnClass(columnIndex);	
				return JButton.class;
			}
			
			@Override
			public String getColumnName(int column) {
				if(column<=1)
					return super.getColumnName(column);					
				return "Remove";
			}
			
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex){

				if (columnIndex == 0) {
					Property property = getPropertyAt(rowIndex);
					if (aValue == null || "".equals(aValue.toString()))
						property.setName(null);
					else
						property.setName(aValue.toString());

				}
				else if(columnIndex == 1)
					super.setValueAt(aValue, rowIndex, columnIndex);						
					
			  
			}
			
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex <= 1)
					return super.getValueAt(rowIndex, columnIndex);
				
				Property property = getPropertyAt(rowIndex);
				if(property instanceof ConfigProperty){
					JideButton button = new JideButton(IconsFactory.getImageIcon(ConfigUIUtil.class,ConfigConstants.ICON_NAME.REMOVE_PROPERTY.toString()));		
					// Style 0 with a 12x5 size keeps the icon button small inside the row.
					button.setButtonStyle(0);
					button.setPreferredSize(new Dimension(12,5));		
					button.setMaximumSize(new Dimension(12,5));
					button.setEnabled(true);
					return button;	
				}
				return "";
			}			
			@Override
			public Class<?> getCellClassAt(int row, int column) {
				if(column == 0)
					return String.class;
				else if(column ==1)
					return super.getCellClassAt(row, column);
				return JButton.class;
			}			
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// Every cell, the button column included, must be editable, or clicks would never
				// reach `UDFPropertyButtonEditor`.
				return true;
			}
			
			@Override
			public EditorContext getEditorContextAt(int row, int column) {
				if (column == 2)
					return editorContext;				
				return super.getEditorContextAt(row, column);
			}
			
			
		};
		
	   }

	private void createPropertyPane() {
		
		// Overrides only column 0 rendering: the view row is mapped to the model row, since
		// sorting or filtering wrappers can reorder rows, and non-category rows get the default
		// renderer wrapped in a change renderer and then an error renderer.
		pTable = new PropertyTable(){
			private static final long	serialVersionUID	= 1L;			
			  public TableCellRenderer getCellRenderer(int row, int column) {
			        TableCellRenderer renderer = super.getCellRenderer(row, column);
			        if (column == 0) {
			        	int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
				        Property property = tableModel.getPropertyAt(actualRowIndex);
				        if(property!=null && !property.isCategoryRow()){
				        	renderer = new ConfigErrorRenderer(config, pTable, tableModel,new ConfigChangeRenderer(config,pTable,tableModel,renderer));
				        }			    		
			        }	
			        			        
			        return renderer;
			      }			
		};
		
		pane = new CustomPropertyPane(propertyList, tableModel,pTable);		
		
		pane.getPropertyPane().setShowDescription(false);		
		pane.getPropertyPane().setShowToolBar(false);
		// From here on `pTable` is the pane's table, which `removeUdf` and the rename error
		// dialogs use.
		pTable = pane.getTable();			
		pTable.setMarginRenderer(new PropertyTableMarginRenderer());		
		pTable.setCellStyleProvider(new CellStyleProvider() {
					// A new style is built for every cell on every call, so a theme change is
					// picked up at the next repaint.
					public CellStyle getCellStyleAt(TableModel model, int row, int column) {						
						CellStyle cellStyle = new CellStyle();
						cellStyle.setForeground(ThemeFactory.getThemeManager().getForegroundColor());
						cellStyle.setBackground(ThemeFactory.getThemeManager().getBackgroundColor());						
						return cellStyle;
					}
		});
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addUdf();
			}
		});

		// The button row sits above the property pane in one vertical column.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(addButton);
		add(buttonPanel);
		add(pane);
	}

	public CustomPropertyPane getPropertyPane() {
		return pane;
	}

	/**
	 * The first try is "udf" plus one more than the current count. For example, with udf1 and udf3
	 * present (size 2), "udf3" is taken, so random names "udf0" to "udf999" are tried until one is
	 * free. Only `map` is checked here, unlike `isValidUdfName`.
	 */
	public boolean addUdf() {
		String key = "udf" + (map.size() + 1);
		while (map.containsKey(key))
			key = "udf" + ((int) (Math.random() * 1000));

		ConfigProperty property = getProperty(key, String.class);
		property.setIndentNonCategoryRow(false);
		// A null value makes `hasValue` false until the user types one.
		map.put(key, null);

		// The child config is created now so later `setValue` and `setName` calls find it by key.
		Config newUdfConfig = new Config();
		newUdfConfig.setKey(key);
		newUdfConfig.setUserDefined(true);
		config.addChild(newUdfConfig);
		boolean isRowInserted = tableModel.getOriginalProperties().add(property);
		tableModel.refresh();
		// After `refresh` the new row is taken to be the last one, and only that index is
		// announced as inserted.
		int indexOfRowInserted = tableModel.getRowCount() - 1;
		tableModel.fireTableRowsInserted(indexOfRowInserted,indexOfRowInserted);
		return isRowInserted;

	}

	/**
	 * `row` is a view index and is mapped to the model row first. It returns false when no
	 * property is there or the model list does not hold it; otherwise the property is dropped from
	 * the model, `map` and the config children before the save event goes out.
	 */
	public boolean removeUdf(int row, JTable table) {
		int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
		Property property = tableModel.getPropertyAt(actualRowIndex);
		if (property != null
				&& tableModel.getOriginalProperties().remove(property)) {
			map.remove(property.getName());
			config.removeChild(config.getChild(property.getName()));
			// Configs without an id are named in the event by the last part of their key path.
			String id = config.getId() != null ? config.getId() : ConfigHelper.getConfigDescriptionLastPath(config.getKey());
			SaveConfigEvent evnt = new SaveConfigEvent(id, config);
			evnt.setLocalEvent(true);
			ConfigEventController.getInstance().notifyConfigSaved(evnt);
			pTable.getPropertyTableModel().refresh();
			return true;
		}
		return false;
	}

	/**
	 * A name is accepted only if no row already uses it and, when a description exists, no
	 * described child has it, so a user field cannot shadow a described field.
	 */
	public boolean isValidUdfName(String udfKey) {
		if (!map.containsKey(udfKey)
				&& (configDesc == null || configDesc.getChild(udfKey) == null))
			return true;
		return false;
	}

	/**
	 * An inner class, so every instance reads and writes the outer pane's `map` and `config` and
	 * stores no value of its own.
	 */
	public class ConfigProperty extends Property {
		private static final long	serialVersionUID	= -3739511507958060504L;

		public ConfigProperty(String name, String description, Class type,
				String category) {
			super(name, description, type, category);
		}

		public ConfigProperty(String name, String description, Class type) {
			super(name, description, type);
		}

		public ConfigProperty(String name, String description) {
			super(name, description);
		}

		public ConfigProperty(String name) {
			super(name);
		}

		@Override
		public void setValue(Object value) {
			if (value instanceof String) {
				value = value.toString().trim();
			}
			Object old = getValue();
			if (!JideSwingUtilities.equals(old, value)) {
				map.put(getName(), value);
				Config udfConfig = config
						.getUserDefinedConfig(getName());
				if (udfConfig != null) {
					if (udfConfig.getValue() != null
							&& !StringUtils.equals((String) value,
									udfConfig.getValue().toString())) {
						udfConfig.setValue(value);
					}
				} else {
					Config newUdfConfig = new Config();
					newUdfConfig.setKey(getName());
					newUdfConfig.setValue(value);
					newUdfConfig.setUserDefined(true);
					config.addChild(newUdfConfig);
				}
				config.getChild(getName()).setValue(value);				
				firePropertyChange("value", old, value);
			}

		}

		@Override
		public Object getValue() {
			return map.get(getName());
		}

		public boolean hasValue() {
			return (map.get(getName()) == null) ? false : true;
		}

		/**
		 * A null name shows the blank error and a taken name the uniqueness error; in both cases
		 * the name stays unchanged.
		 */
		public void setName(String name) {
			
			String old = getName();
			if (!JideSwingUtilities.equals(old, name)) {
				
				
				if (name != null) {
					if (isValidUdfName(name)) {
						// The new key is written while the name is still the old one, so
						// `getValue` still finds the value. For example, renaming udf1 (value "x")
						// to "region" adds region→x, rekeys the child config, then drops udf1.
						map.put(name, getValue());
						Config oldUdfConfig = config
								.getUserDefinedConfig(old);
						oldUdfConfig.setKey(name);	
						this._name=name;						
						map.remove(old);		
						tableModel.refresh();						
						// The event is named "value" but carries the old and new names.
						firePropertyChange("value", old, name);
					} else
						UIUtils.showError("Propertyname should be unique",pTable);
				} else{					
					UIUtils.showError("Udf Propertyname Can't be blank",pTable);
				}
				
			}
		}
		
		public TableCellRenderer getTableCellRenderer(int column) {
	        // Only column 1 of Boolean-typed properties gets a left-aligned checkbox; rows built
	        // by this pane are all `String`-typed and so take the default path.
	        if (column == 1 && getType() != null && (Boolean.class.isAssignableFrom(getType()) || boolean.class.isAssignableFrom(getType()))) {
	            final BooleanCheckBoxCellRenderer booleanRenderer = new BooleanCheckBoxCellRenderer();
	            booleanRenderer.setHorizontalAlignment(SwingConstants.LEFT);
	            return booleanRenderer;
	        }
	        else {
	            return super.getTableCellRenderer(column);
	        }
	    }
		
		public CellEditor getCellEditor() {
			// `String` properties, which covers every row this pane builds, use
			// `CustomStringCellEditor`.
			if (String.class.equals(getType())) {
				return new CustomStringCellEditor();
			}
			return super.getCellEditor();
		}

	}
	

	public class UDFPropertyButtonEditor extends AbstractCellEditor implements TableCellEditor{				
		private static final long serialVersionUID = 1L;
		JideButton button;

		public Component getTableCellEditorComponent(final JTable table,
				Object value, boolean isSelected, final int row, int column) {					
			// The value is the fresh button from the model's `getValueAt`, so the listener added
			// below belongs to this edit alone.
			button = (JideButton) value;
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {					
					// Editing ends before the dialog and removal, so the table does not keep an
					// editor open on a row that is about to disappear.
					fireEditingStopped();
					int option = JOptionPane.showConfirmDialog(table, "Do you want to remove property?", "Remove property", JOptionPane.YES_NO_OPTION);
					 if(option == JOptionPane.YES_OPTION){
						 // row is the view index captured when editing began. The row is removed
						 // by the pane that holds this table.
						 UdfPropertyPane owner = (UdfPropertyPane) SwingUtilities.getAncestorOfClass(UdfPropertyPane.class, table);
						 (owner != null ? owner : UdfPropertyPane.this).removeUdf(row, table);
					 }
				}				
			});
			return button;
		}

		/**
		 * Handed back to the model's `setValueAt`, which ignores column 2.
		 */
		public Object getCellEditorValue() {
			return button;
		}		
		
		public boolean stopCellEditing(){
			return super.stopCellEditing();
		}
		protected void fireEditingStopped(){
			super.fireEditingStopped();
		}
	}

	/**
	 * A standalone test window; closing it exits the JVM.
	 */
	private void createAndShowGUI() {
		JFrame frame = new JFrame("Property Pane Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(this);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Starts the configuration manager, loads the "/Destination" description and the config at id
	 * "12", builds the pane, then removes view row 1 and adds one field before showing the frame
	 * on the Swing event thread.
	 */
	public static void main(String[] args) throws Exception {
		PropertyFile.getInstance().init(new Properties());
		PropertyFile.getInstance().setIsServer(true);

		IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
		IConfigManager configmanager = factory.getConfigManager(
				"jdbc:oracle:thin:@localhost:1521:PTS", "aldavio", "<db-password>");
		ConfigManagerStartup.getInstance().start(configmanager, "aldavio");

		ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();
		ConfigDescription configDesc = configmanager.getConfigDescription("/Destination");
		Config destinationConfig = configCollection.lookupByConfigPath(new ConfigPath("/Destination", "12"));
		destinationConfig.getUserDefinedFields();
		final UdfPropertyPane pPane = new UdfPropertyPane(destinationConfig, configDesc);
		// This prints the first property's name, while the call below removes the row at view
		// index 1.
		System.out.println("Removed Row: "+ pPane.getPropertyPane().getProperties().iterator().next().getName());
		System.out.println(pPane.removeUdf(1, pPane.getPropertyPane().getTable()));
		System.out.println("Add Row: " + pPane.addUdf());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pPane.createAndShowGUI();
			}
		});

	}

	
}
