/*
 * Shows many Config instances side by side in one grid: one row per config, with GLOBAL first and
 * the rest ordered by id, and one column per child property key after a "Name" column. Columns are
 * grouped as required, then optional, then keys missing from the ConfigDescription ("user
 * defined"), each group sorted by display name. The anonymous table model reads configs and
 * propertiesList directly, so update only has to rebuild those lists and fire a structure change.
 * The model feeds a CustomTableFilterField, whose display model drives a SortableTable with
 * per-column auto filters and color-coded cells. The finished panel is shown in a dialog that is
 * created lazily.
 */
package com.aldavio.configuration.ui.table;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ui.LegendPanel;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.object.AbstractKeyedObject;
import com.aldavio.library.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class GlobalPropertiesConfigTable {
	
	private ConfigDescription configDescription;
	/**
	 * Row order of the table; index i here is model row i.
	 */
	private List<Config> configs;
	private SortableTable table;
	private AbstractTableModel tableModel;
	
	
	/**
	 * Column order of the table after "Name": model column c maps to index c-1 here.
	 */
	private List<CustomConfigDescription> propertiesList;
	
	private QuickTableFilterField filterField;
	private AutoFilterTableHeader _header;
	
	private Container parentComponent;
	private JDialog dialog;
	private JPanel panel;
	
	/**
	 * The call order matters: the model reads the sorted lists, and the table components need the
	 * model.
	 */
	public GlobalPropertiesConfigTable(ConfigDescription cd, Set<Config> configs, Container parentComponent){
		assert(cd != null);
		assert(configs != null);
		
		this.configDescription = cd;
		
		this.configs = new LinkedList<Config>(configs);
		
		this.parentComponent = parentComponent;
		
		sortConfigs();
		populatePropertiesList();
		createTableModel();
		createTableComponents();
		
	}
	
	/**
	 * Update the table componets with new data
	 * 
	 * @param cd new <code>ConfigDescription</code>
	 * @param configs new collection of <code>Config</code>
	 * @param parentComponent parent component with respect to wich the dialog would be centered
	 */
	public void update(ConfigDescription cd, Set<Config> configs, Container parentComponent){
		assert(cd != null);
		assert(configs != null);
		
		// The existing model and table are kept; only the lists behind them are replaced before
		// the structure-change event.
		this.configDescription = cd;
		this.configs = new LinkedList<Config>(configs);
		this.parentComponent = parentComponent;
		
		sortConfigs();
		populatePropertiesList();
		tableModel.fireTableStructureChanged();
		
		UIUtils.packColumns(table);
		TableUtils.autoResizeAllColumns(table);
	}
	
	private void sortConfigs(){
		// Any config with id "GLOBAL" sorts before all others; the remaining configs compare by id
		// as plain strings.
		Collections.sort(configs, new Comparator<Config>(){
			public int compare(Config config1, Config config2) {
				String id1 = config1.getId();
				String id2 = config2.getId();
				if ("GLOBAL".equals(id1))
					return -1;
				if ("GLOBAL".equals(id2))
					return 1;
				return id1.compareTo(id2);
			}});
	}
	
	/**
	 * Collects every child key found in any config. For example, if GLOBAL has a (required) and b
	 * (not described), and X has a and c (optional), the columns become Name, a, c, b. Duplicates
	 * are skipped with contains, which relies on the equality CustomConfigDescription inherits
	 * from AbstractKeyedObject, keyed by the wrapped ConfigDescription.
	 */
	private void populatePropertiesList(){
		List<CustomConfigDescription> requiredProperties = new ArrayList<CustomConfigDescription>();
		List<CustomConfigDescription> optionalProperties = new ArrayList<CustomConfigDescription>();
		List<CustomConfigDescription> udfProperties = new ArrayList<CustomConfigDescription>();
		
		for (Config config : configs){
			for (Config child : config.getChildren()){
				String key = child.getKey();
				ConfigDescription childCd = configDescription.getChild(key);
				CustomConfigDescription cdWrapper = new CustomConfigDescription(childCd);
				if (childCd != null){
					if (childCd.isRequired()){
						if (!requiredProperties.contains(cdWrapper))
							requiredProperties.add(cdWrapper);
					} else {
						if (!optionalProperties.contains(cdWrapper))
							optionalProperties.add(cdWrapper);
					}
				} else {
					// Keys with no description get a bare ConfigDescription holding only the key,
					// marked as user defined so the renderer colors them yellow.
					childCd = new ConfigDescription();
					childCd.setKey(key);
					cdWrapper = new CustomConfigDescription(childCd, true);
					if (!udfProperties.contains(cdWrapper))
						udfProperties.add(cdWrapper);
				}
			}
		}
		
		Collections.sort(requiredProperties, new ConfigDescriptionComparator());
		Collections.sort(optionalProperties, new ConfigDescriptionComparator());
		Collections.sort(udfProperties, new ConfigDescriptionComparator());
		
		// The group order here fixes the column order and the green, orange and yellow bands in
		// the header.
		propertiesList = new ArrayList<CustomConfigDescription>();
		propertiesList.addAll(requiredProperties);
		propertiesList.addAll(optionalProperties);
		propertiesList.addAll(udfProperties);
	}
	
	private void createTableModel(){
		
		this.tableModel = new AbstractTableModel(){

			public int getColumnCount() {
				// The extra column is the "Name" column holding each config's id.
				return propertiesList.size()+1;
			}

			public int getRowCount() {
				return configs.size();
			}

			@Override
			public String getColumnName(int column) {
				if (column==0)
					return "Name";
				else {
					return ConfigNodeUtil.getDisplayName(propertiesList.get(column-1).getConfigDescription());
				}
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				
				Object retValue = null;
				
				// Guards against rows requested while the lists are being replaced or after close.
				if (rowIndex>=configs.size())
					return null;
				Config config = configs.get(rowIndex);
				
				if (columnIndex < 0) 
					return null;
				
				// Cells in property columns look up the child by key, so a config lacking that key
				// shows an empty cell.
				if (columnIndex==0){
					return config.getId();
				} else {
					Config childConfig = config.getChild(propertiesList.get(columnIndex-1).getConfigDescription().getKey());
					if(childConfig == null)
						return null;
					retValue = childConfig.getValue();
					if (retValue==null)
						return null;
					else {
						// Collection values are joined with ", " in iteration order, for example
						// [1, 2, 3] becomes "1, 2, 3"; an empty collection sets end to true at
						// once and yields "".
						if (retValue instanceof Collection) {
							Collection collection = (Collection) retValue;
							StringBuffer buf = new StringBuffer();
							Iterator i=collection.iterator();
							for(boolean end=!i.hasNext(); !end;) 
							{
							    final Object o = i.next();

							    buf.append(String.valueOf( o ));
							    end=!i.hasNext();
							    if(!end) buf.append(", "); // i.e. more to come..
							}
							return buf.toString();
						} else {
							return retValue;
						}
					}
				}
			}
			
		};
	}
	
	private void createTableComponents(){
		this.filterField = createTableFilterField();
		JPanel tabelPanel = new JPanel(new BorderLayout());
		tabelPanel.add(filterField, BorderLayout.NORTH);

		// The table sees the filter field's display model, so text typed in the field filters the
		// rows the table shows.
		createTable(filterField.getDisplayTableModel());
		
	}
	
	protected QuickTableFilterField createTableFilterField(){
		return new CustomTableFilterField(tableModel);
	}
	
	protected void createTable(TableModel tableModel) {
		table = new SortableTable(tableModel);
		
		_header= new AutoFilterTableHeader(table){
			private static final long serialVersionUID = 1L;
			
			// Every column, including "Name", is given an auto-filter drop-down in the header.
			protected IFilterableTableModel createFilterableTableModel(TableModel tm) {
				return new FilterableTableModel(tm){
					private static final long serialVersionUID = 7072186511643823323L;
					public boolean isColumnAutoFilterable(int column) {
						return true;
					}
				};
			}
			
		};
		
		_header.setAutoFilterEnabled(true);
		_header.setAllowMultipleValues(true);
		_header.setShowFilterIcon(true);
		_header.setShowFilterName(true);
		_header.setShowFilterNameAsToolTip(true);
		_header.setShowSortArrow(true);
	    _header.setShowFilterIcon(true);
	    // The renderer maps each view column to its model column before reading propertiesList;
	    // columns still may not be reordered.
	    _header.setReorderingAllowed(false);
	    
	    
		table.setTableHeader(_header);
		table.setRowSelectionAllowed(false);
		// All cells pass through the color renderer below, whatever their column class.
		table.setDefaultCellRenderer(new GlobalConfigTableColorRenderer());

		TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(table);
		installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
		installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

		UIUtils.packColumns(table);
		TableUtils.autoResizeAllColumns(table);

		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(filterField, BorderLayout.NORTH);
		tablePanel.add(new JideScrollPane(table), BorderLayout.CENTER);
		tablePanel.setBorder(BorderFactory.createTitledBorder(""));
		
		panel = new JPanel(new BorderLayout());
		
		panel.add(getColorDefPanel(), BorderLayout.SOUTH);
		
		panel.add(tablePanel, BorderLayout.CENTER);

	}
	
	/**
	 * The legend entries match the backgrounds set by GlobalConfigTableColorRenderer;
	 * LinkedHashMap keeps them in insertion order.
	 */
	private Component getColorDefPanel(){
		Map<String, Color> map = new LinkedHashMap<String, Color>();
		map.put("Required", Color.GREEN);
		map.put("Optional", Color.ORANGE);
		map.put("User Defined", Color.YELLOW);
		
		JPanel panel = new LegendPanel(map);
		
		return panel;

	}

	/**
	 * The dialog is built once, on the first call; later calls reuse it, so a parentComponent
	 * passed to update later does not re-parent an existing dialog.
	 */
	public void showInDialog(){
		if(dialog == null){
			dialog = new JDialog(JideSwingUtilities.getFrame(parentComponent));
			dialog.setLayout(new BorderLayout());
			dialog.add(panel, BorderLayout.CENTER);
			dialog.setTitle("Properties View");
			// The width is the panel's preferred width plus 400 pixels, and the height is fixed at
			// 300.
			dialog.setSize(panel.getPreferredSize().width + 400, 300);
			MultiMonitorUtilities.centerComponent(dialog);
		}
		dialog.setVisible(true);
	}
	
	private class GlobalConfigTableColorRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		public GlobalConfigTableColorRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			Component component = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			
			CustomConfigDescription child = null;
			
			// View indices are converted to model indices so that columns hidden through the
			// column chooser still map to the right propertiesList entry.
			int modelColumn = table.convertColumnIndexToModel(column);
			if(modelColumn > 0){
				child = propertiesList.get(modelColumn-1);
			}
			
			ConfigDescription cd;
			if(child != null){
				cd = child.getConfigDescription();
				
				if(cd.isObfuscate()){
					 TableCellRenderer pwdRenderer = ConfigUIUtil.getPasswordRenderer(cd);
					 component = pwdRenderer.getTableCellRendererComponent(table, value, 
                             isSelected, hasFocus, row, column);
				}
			}
			
			((JComponent)component).setForeground(Color.BLACK);
			
			// Background rule: green for a required property, orange for an optional one, yellow
			// for a user-defined key; the Name column keeps the look-and-feel table colors.
			if(child != null && !child.isUdf()){
				if(child.getConfigDescription() != null) {
					if(child.getConfigDescription().isRequired()){
						((JComponent)component).setBackground(Color.GREEN);
					} else {
						((JComponent)component).setBackground(Color.ORANGE);
					}
				}
				else {
					((JComponent)component).setBackground(Color.ORANGE);
				}
			} else {
				if(modelColumn == 0){
					((JComponent)component).setBackground(UIManager.getColor("Table.background"));
					((JComponent)component).setForeground(UIManager.getColor("Table.foreground"));
				} else 
					((JComponent)component).setBackground(Color.YELLOW);
			}
	
			return component;
		}
	}
	
	/**
	 * Leaves an empty table: zero rows and only the "Name" column, since both lists are cleared
	 * before the structure change fires.
	 */
	public void close(){
		this.configs.clear();
		this.propertiesList.clear();
		this.tableModel.fireTableStructureChanged();
	}
	

	
	/**
	 * Orders by display name using case-sensitive String.compareTo.
	 */
	private class ConfigDescriptionComparator implements Comparator<CustomConfigDescription>{

		public int compare(CustomConfigDescription o1, CustomConfigDescription o2) {
			return ConfigNodeUtil.getDisplayName(o1.getConfigDescription()).compareTo(
					ConfigNodeUtil.getDisplayName(o2.getConfigDescription()));
		}
		
	}
	
	/**
	 * Pairs a ConfigDescription with a flag telling whether it was synthesized for a key the
	 * description does not define.
	 */
	class CustomConfigDescription extends AbstractKeyedObject {
		
		private ConfigDescription configDescription;
		private boolean isUdf;
		
		public CustomConfigDescription(ConfigDescription configDescription, boolean isUdf) {
			super();
			this.configDescription = configDescription;
			this.isUdf = isUdf;
		}
		
		public CustomConfigDescription(ConfigDescription configDescription) {
			this(configDescription, false);
		}
		
		public ConfigDescription getConfigDescription() {
			return configDescription;
		}
		public void setConfigDescription(ConfigDescription configDescription) {
			this.configDescription = configDescription;
		}
		public boolean isUdf() {
			return isUdf;
		}
		public void setUdf(boolean isUdf) {
			this.isUdf = isUdf;
		}
		
		/**
		 * The wrapped description is the key, so two wrappers count as the same column when
		 * AbstractKeyedObject treats their keys as equal.
		 */
		public Object getKey(){
			return configDescription;
		}
	}

	
}
