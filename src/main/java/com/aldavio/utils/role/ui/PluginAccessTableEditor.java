/*
 * Shows and edits a Config of plugin access rows as a table grouped on column 0, with one child
 * row per role and its permission. set() parses the Config's row children into a plugin-to-role
 * map, keeps a cloned snapshot, and loads separate clones into PluginAccessTableModel, which sits
 * under a FilterableTableModel and a DefaultGroupTableModel. get() hands back the original Config
 * when the rows and its id are unchanged, and otherwise builds a new Config from the table rows,
 * carrying over each remaining plugin's child permission Config. A button column opens
 * PropertyAccessPermissionPane for per-property permissions, and a Roles change rebuilds the rows
 * for the new role list. get(), onConfigChange() and the dialog read state that only set() fills
 * in, so set() has to run first.
 */
package com.aldavio.utils.role.ui;

import com.indigo.ui.SimpleComboBoxModel;
import com.indigo.utils.Log;
import com.indigo.utils.gui.ImageLoader;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.DefaultGroupRow;
import com.jidesoft.grid.DefaultGroupTableModel;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.GroupTable;
import com.jidesoft.grid.IndexReferenceRow;
import com.jidesoft.grid.ListComboBoxCellEditor;
import com.jidesoft.grid.Row;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.AbstractConfigEditor;
import com.aldavio.configuration.ui.editor.mapping.gui.IEditorCumRenderer;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.library.util.StringUtils;
import com.aldavio.themes.ThemeFactory;
import com.aldavio.utils.role.PluginAccessManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Class to provide users a tabular view of the plugins, the roles that have access to that plugin and the permission an user with
 * this role have on the plugin
 * 
 */
public class PluginAccessTableEditor extends AbstractConfigEditor {

	/**
	 * Group table on screen; it also holds _tableModel so the group row renderer can turn a
	 * group's child row index back into PluginAccessTableData.
	 */
	private PluginAccessGroupTable _table = null;
	private PluginAccessTableModel _tableModel = null;
	/**
	 * Groups the filterable wrapper around _tableModel on column 0, so each distinct value there
	 * becomes one DefaultGroupRow with the role rows beneath it.
	 */
	private DefaultGroupTableModel _groupTableModel = null;
	private JPanel mainPanel = null;
	/**
	 * Read by the right-click listener and the child permission dialog, which act or enable only
	 * while it is true.
	 */
	private boolean editable = true;
	/**
	 * Appended to a group row's text when the plugin class cannot be loaded, and also used as the
	 * error message when the properties button has no display path.
	 */
	private static final String UNAVAILABLE_PLUGIN_POST_STRING = " (Unavailable. Select and right click to delete)";
	private static final String PAGE_PLUGIN_POST_STRING = "  is a page and there are no properties present to show/hide";
	/**
	 * Cloned rows taken at set(); get() compares the current rows with it as sets, so row order
	 * does not count.
	 */
	private List<PluginAccessTableData> initialData;
	/**
	 * Roles of the first plugin group, handed to PropertyAccessPermissionPane; it never holds the
	 * CHILD PERMISSION pseudo-role because it is read before that row is added.
	 */
	private List<String> roleList;
	/**
	 * The Config given to set(). savePropertyAccessChange edits it in place, and it is the source
	 * of per-plugin child permission Configs when a new Config is built.
	 */
	private Object initialConfig;
	/**
	 * Key of the set() Config, reused as the key of any Config that get() builds.
	 */
	private String key;
	/**
	 * Id of the set() Config at load time; it stops matching once savePropertyAccessChange
	 * rewrites the id.
	 */
	private String initialId;

	public PluginAccessTableEditor() {
		// All models, renderers and components are built here, so _tableModel exists before set()
		// loads data into it.
		init();

		editor = this;
	}

	/**
	 * Lets the inner listener classes reach this instance, as the parent of message dialogs and as
	 * the editor handed to PropertyAccessPermissionPane.showInDialog.
	 */
	private PluginAccessTableEditor editor;

	/**
	 * Function called after ok is pressed from the Child Property Access GUI to
	 * update the map information
	 */
	public void savePropertyAccessChange(Config childPermission) {
		((Config) initialConfig).removeChild(childPermission.getKey());
		((Config) initialConfig).addChild(childPermission);

		// Removing then adding replaces any earlier child with the same key. The child's id is put
		// in front of the current id, so it no longer equals initialId and get() reports a change
		// even though no table row moved; e.g. CHILD PERMISSION in front of [a] gives CHILD
		// PERMISSION[a].
		String id = childPermission.getId().concat(((Config) initialConfig).getId());

		((Config) initialConfig).setId(id);
	}

	/**
	 * Set comparison relies on PluginAccessTableData equals and hashCode and ignores order and
	 * duplicate rows. Equal row sets are not enough, because child permission saves change only
	 * initialConfig's id, which is why the id is checked as well.
	 */
	private boolean isDataDifferent(final List<PluginAccessTableData> initialData, final List<PluginAccessTableData> newData) {
		boolean returnValue = false;

		Set<PluginAccessTableData> initialDataSet = new HashSet<PluginAccessTableData>(initialData);
		Set<PluginAccessTableData> newDataSet = new HashSet<PluginAccessTableData>(newData);

		if (!initialDataSet.equals(newDataSet)) {
			returnValue = true;
		} else if (!((Config) initialConfig).getId().equalsIgnoreCase(initialId)) {
			// the id changes when only the property access has been set
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public Object get() throws Exception {

		// Includes the CHILD PERMISSION rows; initialData holds them too, so they do not count as
		// a change by themselves.
		List<PluginAccessTableData> pluginAccessTableDataList = _tableModel.getDataList();

		if (isDataDifferent(initialData, pluginAccessTableDataList)) {
			return buildPluginAccessTableData(pluginAccessTableDataList);
		} else {
			// Nothing changed: the very object given to set() goes back, with its id and child
			// permission Configs as they were.
			return initialConfig;
		}

	}

	@Override
	public void set(Object value) {
		// set() expects a Config: any other non-null value fails on the cast while parsing, and
		// null fails when its id is read below.
		if (value instanceof Config) {
			key = ((Config) value).getKey();
		}

		Map<String, Map<String, PluginAccessTableData>> pluginAccessTableDataMap = getPluginAccessTableDataMapFromConfig(value);

		roleList = getRoleList(pluginAccessTableDataMap);

		// The snapshot and the table get separate lists from two calls on the same map; each call
		// clones every row, so edits in the table never reach initialData.
		initialData = getPluginAccessTableDataList(pluginAccessTableDataMap);
		initialConfig = value;
		initialId = ((Config) value).getId();

		_tableModel.setData(getPluginAccessTableDataList(pluginAccessTableDataMap));

	}

	/**
	 * Takes the roles of the first plugin in map order only, so every plugin is expected to carry
	 * the same roles; an empty map gives an empty list.
	 */
	private List<String> getRoleList(Map<String, Map<String, PluginAccessTableData>> pluginAccessTableDataMap) {
		List<String> roleList = new ArrayList<String>();

		Iterator iterator = pluginAccessTableDataMap.keySet().iterator();

		if (iterator.hasNext()) {
			String pluginClassName = (String) iterator.next();

			Map<String, PluginAccessTableData> rolePluginAccessTableDataMap = pluginAccessTableDataMap.get(pluginClassName);

			for (String role : rolePluginAccessTableDataMap.keySet()) {
				roleList.add(role);
			}
		}

		return roleList;
	}

	/**
	 * Flattens plugin -> role -> row into one list of clones with the display path set. First,
	 * each plugin that has a SUPER ADMIN row gets a CHILD PERMISSION row cloned from it, written
	 * back into the caller's map; plugins without SUPER ADMIN get none.
	 */
	private List<PluginAccessTableData> getPluginAccessTableDataList(
			final Map<String, Map<String, PluginAccessTableData>> pluginAccessTableDataMap) {
		List<PluginAccessTableData> list = new ArrayList<PluginAccessTableData>();
		for (Map.Entry<String, Map<String, PluginAccessTableData>> entry : pluginAccessTableDataMap.entrySet()) {
			Map<String, PluginAccessTableData> map = entry.getValue();
			PluginAccessTableData childPropRow = getChildPropRow(map.get("SUPER ADMIN"));
			if (childPropRow != null) {
				map.put(childPropRow.getRole(), childPropRow);
			}
			for (Map.Entry<String, PluginAccessTableData> roleEntry : map.entrySet()) {
				PluginAccessTableData pluginAccessTableData = roleEntry.getValue();
				if (pluginAccessTableData != null) {
					PluginAccessTableData clonedTableData = pluginAccessTableData.clone();
					setDisplayPath(clonedTableData);
					list.add(clonedTableData);
				}
			}
		}

		return list;
	}

	// get a child row that holds the child properties
	private PluginAccessTableData getChildPropRow(final PluginAccessTableData tableData) {
		// A null input, as for a plugin with no SUPER ADMIN row, gives null; otherwise the result
		// is a clone relabelled with the CHILD PERMISSION role.
		PluginAccessTableData childPropRow = null;
		if (tableData != null) {
			childPropRow = tableData.clone();
			childPropRow.setRole("CHILD PERMISSION");
		}
		return childPropRow;
	}

	/**
	 * Looks up the plugin class in GenericPluginUtils' display path map and stores the path
	 * wrapped as " (path)", e.g. Tools/Reports becomes " (Tools/Reports)"; the button editor
	 * strips those parentheses again. A missing or empty path leaves the row's display path
	 * untouched.
	 */
	private void setDisplayPath(final PluginAccessTableData pluginAccessTableData) {
		Map<String, String> displayPathMap = GenericPluginUtils.getPluginClassToDsiplayPathMap();
		String pluginDisplayPath = null;
		pluginDisplayPath = displayPathMap.get(pluginAccessTableData.getPluginClassName());
		if (StringUtils.notNullOrEmpty(pluginDisplayPath)) {
			pluginDisplayPath = " (" + pluginDisplayPath + ")";
			pluginAccessTableData.setPluginDisplayPath(pluginDisplayPath);
		}
	}

	/**
	 * Brings every plugin's role map in line with the given roles, changing that list in place:
	 * the default plugin role is added to it first, so it is never removed; roles missing from the
	 * list are dropped; roles missing from the map are appended with the default role's permission
	 * and display name. Example: roles [A, B] and a plugin with the default role, A and C ends
	 * with the default role, A and B, where B copies the default role's permission.
	 */
	private void updatePluginAccessTableDataMapforUpdatedRoles(final Map<String, Map<String, PluginAccessTableData>> pluginAccessTableDataMap,
			final List<String> roles) {

		// add in default role
		String defaultPluginRole = PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE.getName();
		if (!roles.contains(defaultPluginRole)) {
			roles.add(defaultPluginRole);
		}

		for (String pluginClassName : pluginAccessTableDataMap.keySet()) {
			Map<String, PluginAccessTableData> rolePluginAccessTableDataMap = pluginAccessTableDataMap.get(pluginClassName);

			// remove roles that have been deleted
			List<String> removeList = new ArrayList<String>();
			for (String role : rolePluginAccessTableDataMap.keySet()) {
				if (!roles.contains(role)) {
					removeList.add(role);
				}
			}

			// Removal runs after the key scan because removing from a map while iterating its key
			// set would throw ConcurrentModificationException.
			for (String removeRole : removeList) {
				rolePluginAccessTableDataMap.remove(removeRole);
			}

			// add roles that have been added
			for (String role : roles) {
				if (!rolePluginAccessTableDataMap.containsKey(role)) {
					// Availability is recomputed by loading the class for each new role row.
					Class pluginClass = getPluginClass(pluginClassName);
					boolean pluginUnavailable = (pluginClass == null);
					// get permisison set by default for all the roles
					String permission = getPermissionForNewlyAddedRole(rolePluginAccessTableDataMap);
					// This lookup and the permission lookup above both need a default-role entry
					// for the plugin, or they throw a NullPointerException.
					PluginAccessTableData pluginAccessTableData = rolePluginAccessTableDataMap
							.get(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE.getName());
					rolePluginAccessTableDataMap.put(role, new PluginAccessTableData(pluginAccessTableData.getPluginDisplayName(),
							pluginClassName, role, permission, pluginUnavailable));
				}
			}
		}
	}

	private String getPermissionForNewlyAddedRole(final Map<String, PluginAccessTableData> rolePluginAccessTableDataMap) {
		String returnValue = "";
		PluginAccessTableData pluginAccessTableData = rolePluginAccessTableDataMap.get(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE.getName());
		returnValue = pluginAccessTableData.getPermission();

		return returnValue;
	}

	/**
	 * Parses the Config's children into plugin class -> role -> row, using LinkedHashMaps at both
	 * levels so the Config's row order is kept. A null value gives an empty map, and a later row
	 * with the same plugin and role replaces the earlier one.
	 */
	private Map<String, Map<String, PluginAccessTableData>> getPluginAccessTableDataMapFromConfig(Object value) {
		Map<String, Map<String, PluginAccessTableData>> pluginAccessTableDataMap = new LinkedHashMap<String, Map<String, PluginAccessTableData>>();

		if (value != null) {
			Config tableConfig = (Config) value;
			List<Config> tableRowsConfig = tableConfig.getChildren();
			for (Config row : tableRowsConfig) {
				// ignore the child prop row
				String rowId = row.getId();
				// Child permission Configs have ids starting with CHILD PERMISSION and are not
				// table rows; rows without an id are kept.
				if (rowId == null || !rowId.startsWith("CHILD PERMISSION")) {
					// These column names match the ones buildPluginAccessTableData writes, so a
					// built Config parses back into rows.
					String pluginClassName = (String) row.getValue("Plugin");
					String roleString = (String) row.getValue("Role");
					String permissionString = (String) row.getValue("Permission");
					String pluginDisplayName = (String) row.getValue("Plugin Display Name");
					// if pluginClass cannot be loaded then plugin is
					// unavailable;
					Class pluginClass = getPluginClass(pluginClassName);
					boolean pluginUnavailable = (pluginClass == null);

					Map<String, PluginAccessTableData> rolePluginAccessTableDataMap = pluginAccessTableDataMap.get(pluginClassName);
					if (rolePluginAccessTableDataMap == null) {
						rolePluginAccessTableDataMap = new LinkedHashMap<String, PluginAccessTableData>();
						pluginAccessTableDataMap.put(pluginClassName, rolePluginAccessTableDataMap);
					}

					rolePluginAccessTableDataMap.put(roleString, new PluginAccessTableData(pluginDisplayName, pluginClassName, roleString,
							permissionString, pluginUnavailable));
				}
			}
		}

		return pluginAccessTableDataMap;
	}

	/**
	 * Returns null when the class cannot be loaded, including for a null name, and logs a notice;
	 * callers treat null as an unavailable plugin. Class.forName also initializes the class it
	 * loads.
	 */
	private Class getPluginClass(String pluginClassName) {
		Class pluginClass = null;
		try {
			pluginClass = Class.forName(pluginClassName);
		} catch (Exception e) {
			Log.notice(this.getClass().getName(), "getPluginClass", "Unable to load class " + pluginClassName);
		}

		return pluginClass;
	}

	@Override
	public void setEditable(final boolean editable) {
		// The flag kept below gates the right-click delete and the child permission dialog; the
		// model receives it too.
		mainPanel.setEnabled(editable);
		_tableModel.setEditable(editable);
		this.editable = editable;
	}

	@Override
	public JComponent getEditorComponent() {
		return mainPanel;
	}

	@Override
	public void clear() {
	}

	private void initRenderAndEditor() {
		// Renderers and editors go into JIDE's static managers, so they are shared by class rather
		// than tied to this table; the String pair is limited to the PERMISSION editor context so
		// other text columns keep their defaults.
		CellRendererManager.registerRenderer(DefaultGroupRow.class, new DefaultGroupRowRenderer());

		CellRendererManager.registerRenderer(JButton.class, new ChildPropButtonEditorRenderer());
		CellEditorManager.registerEditor(JButton.class, new CellEditorFactory() {
			public CellEditor create() {
				return new ChildPropButtonEditorRenderer();
			}
		});

		// The combo choices are the Permission enum names in declaration order, shared by the
		// renderer and by each editor the factory creates.
		PluginAccessManager.Permission[] permissions = PluginAccessManager.Permission.values();
		final String[] permissionArray = new String[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			permissionArray[i] = permissions[i].name();
		}
		ComboRenderer comboRenderer = new ComboRenderer(permissionArray);
		CellRendererManager.registerRenderer(String.class, comboRenderer, PluginAccessTableModel.PluginEditorContext.PERMISSION.getEditorContext());

		CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
			public CellEditor create() {
				return new ListComboBoxCellEditor(new SimpleComboBoxModel(Arrays.asList(permissionArray)));
			}
		}, PluginAccessTableModel.PluginEditorContext.PERMISSION.getEditorContext());

	}

	public void init() {
		// The group model must exist before the table is built on it, and the table before the
		// panel that scrolls it.
		initTableModel();
		initTable();
		initRenderAndEditor();
		initPanel();
	}

	private void initTable() {
		// Sets preferred widths by header name as columns are created from the model: 300 for
		// columnNames[1], 100 for columnNames[2], and defaults for the rest.
		_table = new PluginAccessGroupTable(_groupTableModel, new DefaultTableColumnModel() {
			@Override
			public void addColumn(TableColumn column) {
				String columnName = column.getIdentifier().toString();
				if (columnName.equalsIgnoreCase(PluginAccessTableModel.columnNames[1])) {
					column.setPreferredWidth(300);
				} else if (columnName.equalsIgnoreCase(PluginAccessTableModel.columnNames[2])) {
					column.setPreferredWidth(100);
				}
				super.addColumn(column);
			}
		});

		// The group row renderer needs the unwrapped model, because group rows only expose row
		// indexes into it.
		_table.setPluginAccessTableModel(_tableModel);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		_table.setAutoCreateColumnsFromModel(true);
		_table.addMouseListener(new TableMouseListener());
		_table.setOptimized(true);
		_table.setShowLeafNodeTreeLines(false);
		_table.setShowTreeLines(true);
		_table.expandAll();

		// header clicks are disabled
		for (MouseListener listener : _table.getTableHeader().getMouseListeners()) {
			_table.getTableHeader().removeMouseListener(listener);
		}
	}

	private void initTableModel() {
		_tableModel = new PluginAccessTableModel();
		// Data flows _tableModel -> FilterableTableModel -> DefaultGroupTableModel; grouping on
		// column 0 is set up before any data is loaded.
		FilterableTableModel filterableTableModel = new FilterableTableModel(_tableModel);
		_groupTableModel = new DefaultGroupTableModel(filterableTableModel);
		_groupTableModel.addGroupColumn(0);
		_groupTableModel.groupAndRefresh();
	}

	private void initPanel() {
		mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.add(new JScrollPane(_table), BorderLayout.CENTER);
	}

	@Override
	public boolean isEditable() {
		return editable;
	}

	private class TableMouseListener implements MouseListener {

		TablePopup tablePopup;

		public TableMouseListener() {
			tablePopup = new TablePopup();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// if table is editable we listen for right click on unavailable plugin and delete them from table
			if (editable) {
				if (SwingUtilities.isRightMouseButton(e)) {
					int indexAtPoint = _table.rowAtPoint(e.getPoint());
					int indexselected = _table.getSelectedRow();
					// The popup appears only when the clicked row is already the selected one, is
					// a group row, and its plugin class could not be loaded; every other click
					// hides it.
					if (indexAtPoint == indexselected) {
						Row row = _table.getRowAt(indexAtPoint);
						if (row instanceof DefaultGroupRow) {
							DefaultGroupRow defaultGroupRow = (DefaultGroupRow) row;
							// The first child stands for the whole group: its row index points
							// into _tableModel, and availability is the same for every role row of
							// one plugin class because each is computed by loading that class.
							IndexReferenceRow indexReferenceRow = (IndexReferenceRow) defaultGroupRow.getChildAt(0);
							int index = indexReferenceRow.getRowIndex();
							PluginAccessTableData pluginAccessTableData = _tableModel.getData(index);
							if (pluginAccessTableData.isPluginUnavailable()) {
								tablePopup.setPluginClassName(pluginAccessTableData.getPluginClassName());
								tablePopup.show(_table, e.getX(), e.getY());
							} else {
								tablePopup.setVisible(false);
							}
						} else {
							tablePopup.setVisible(false);
						}
					} else {
						tablePopup.setVisible(false);
					}

				} else {
					tablePopup.setVisible(false);
				}
			} else {
				tablePopup.setVisible(false);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}
	}

	private class TablePopup extends JPopupMenu {

		private static final long serialVersionUID = 1L;
		/**
		 * Set just before the popup is shown, so the menu action deletes the group of the last
		 * right-clicked plugin.
		 */
		String pluginClassName;

		public TablePopup() {
			Icon icon = ImageLoader.loadAsIcon("images/icons/delete.gif");
			JMenuItem menuItem = new JMenuItem("Delete unavailable plugin configurations", icon);
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Removing the rows makes the row set differ from initialData, so get() builds
					// a Config without them and without their child permission Config.
					_tableModel.deletePluginGroup(pluginClassName);
				}
			});
			add(menuItem);
		}

		public void setPluginClassName(String pluginClassName) {
			this.pluginClassName = pluginClassName;
		}
	}

	private class DefaultGroupRowRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex,
				int column) {
			// One label instance is reused for every group cell; its text and foreground are set
			// again on each call.
			JLabel comp = this;
			Color foreground = table.getForeground();
			String textValue = "";
			DefaultGroupRow groupRow = (DefaultGroupRow) value;
			Object firstChild = groupRow.getChildAt(0);
			if (firstChild != null) {
				IndexReferenceRow row = (IndexReferenceRow) firstChild;
				if (table instanceof PluginAccessGroupTable) {
					PluginAccessTableModel tableModel = ((PluginAccessGroupTable) table).getPluginAccessTableModel();
					PluginAccessTableData pluginAccessTableData = tableModel.getData(row.getRowIndex());
					// Unavailable plugins show in red with the delete hint appended; tables other
					// than PluginAccessGroupTable cannot reach the data model, so they show just
					// the group value.
					if (pluginAccessTableData.isPluginUnavailable()) {
						foreground = Color.red;
						textValue = (String) ((DefaultGroupRow) value).getConditionValue(0) + UNAVAILABLE_PLUGIN_POST_STRING;
					} else {
						textValue = (String) ((DefaultGroupRow) value).getConditionValue(0);
					}
				} else {
					textValue = (String) ((DefaultGroupRow) value).getConditionValue(0);
				}

			}

			comp.setText(textValue);
			comp.setForeground(foreground);

			return this;
		}
	}

	private class PluginAccessGroupTable extends GroupTable {

		private static final long serialVersionUID = 1L;

		/**
		 * This is used to provide group renderer access to plugin table model
		 */
		private PluginAccessTableModel pluginAccessTblModel;

		public PluginAccessGroupTable(TableModel tblModel, TableColumnModel tblColModel) {
			super(tblModel, tblColModel);
		}

		public void setPluginAccessTableModel(PluginAccessTableModel pluginAccessTblModel) {
			this.pluginAccessTblModel = pluginAccessTblModel;
		}

		public PluginAccessTableModel getPluginAccessTableModel() {
			return pluginAccessTblModel;
		}

		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			TableCellEditor cellEditor = super.getCellEditor(row, column);
			// the shared factory may have built the button editor for another editor instance
			if (cellEditor instanceof ChildPropButtonEditorRenderer) {
				// The new instance is created inside this table's enclosing editor, so its dialog
				// listener reads that editor's initialConfig, roleList and editable.
				return (TableCellEditor) new ChildPropButtonEditorRenderer();
			}
			return cellEditor;
		}

	}

	@Override
	public void init(Object value) {
	}

	@SuppressWarnings("rawtypes")
	private class ChildPropButtonEditorRenderer extends AbstractCellEditor implements IEditorCumRenderer {

		private static final long serialVersionUID = 1L;
		private String permission;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex,
				int column) {
			// Rendering builds the same button without a listener; only the button built for
			// editing opens the dialog.
			return getTableCellEditorComponent(value, false);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int column) {
			return getTableCellEditorComponent(value, true);
		}

		@Override
		public Object getCellEditorValue() {

			// In editor mode this is the first comma field of the cell value; in renderer mode it
			// is the whole value.
			return permission;
		}

		/*
		 * Builds the properties show/hide button; as an editor the button
		 * gets a listener that opens the child permission dialog
		 */
		private Component getTableCellEditorComponent(Object value, boolean isEditor) {
			String val = null;
			if (value != null) {
				val = (String) value;
			}
			Icon icon = IconsFactory.getImageIcon(ChildPropButtonEditorRenderer.class, ConfigConstants.ICON_NAME.DEFAULT_VALUES.toString());
			JButton button = new JButton(icon);
			button.setPreferredSize(new Dimension(20, 20));
			button.setBackground(ThemeFactory.getThemeManager().getBackgroundColor());
			button.setText("PROPERTIES SHOW/HIDE");
			button.setToolTipText("Control whether to show or hide specific configuration properties when a Non Super Admin user logs on");
			button.setFocusPainted(false);
			button.setHorizontalAlignment(SwingConstants.LEFT);

			if (isEditor) {
				// Editor mode needs at least four comma-separated fields: permission, plugin name,
				// class name, display path; fewer fields or a null value throw. E.g. "WRITE,
				// Reports, a.b.Reports,  (Tools/Reports)" gives permission WRITE and path
				// Tools/Reports.
				String[] separated = val.split(",");
				permission = separated[0].trim();
				String pluginName = separated[1].trim();// plugin name
				String pluginClass = separated[2].trim();// className
				String pluginPath = separated[3].trim();// display path
				// NO_DISPLAY_PATH passes through unchanged and makes the listener refuse to open
				// the dialog; any other path keeps only the text between its first "(" and first
				// ")".
				if (!"NO_DISPLAY_PATH".equalsIgnoreCase(pluginPath)) {

					pluginPath = pluginPath.substring(pluginPath.indexOf("(") + 1, pluginPath.indexOf(")"));
				}
				button.addActionListener(new ChildPropertyDailogListener(pluginName, pluginClass, pluginPath));
			} else {
				permission = val;
			}
			return button;
		}
	}

	private class ChildPropertyDailogListener implements ActionListener {

		private String pluginName;
		private String pluginClass;
		private String pluginPath;

		ChildPropertyDailogListener(String pluginName, String pluginClass, String pluginPath) {
			this.pluginName = pluginName;
			this.pluginClass = pluginClass;
			this.pluginPath = pluginPath;

		}

		/*
		 * Opens the child property permission dialog for the plugin
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			// A plugin without a display path is treated as unavailable: the error is logged and
			// shown, and no dialog opens.
			if ("NO_DISPLAY_PATH".equalsIgnoreCase(pluginPath)) {

				Log.error(this.getClass().getName(), "actionPerformed",
						"Plugin not available so unable to initialize Child Propert Access Permission GUI for " + pluginName);
				JOptionPane.showMessageDialog(editor.getEditorComponent(), UNAVAILABLE_PLUGIN_POST_STRING, pluginName,
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The existing child permission Config is found by its plugin class key and copied, so
			// the dialog never edits initialConfig directly.
			Config childPermission = ((Config) initialConfig).getChild(pluginClass);
			try {

				if (childPermission != null) {
					childPermission = childPermission.copy();
				} else {
					// With no saved child permission, plugins whose descriptor counts as pages
					// only are refused, since they have no properties to show or hide.
					if (isConfigPage(pluginClass)) {
						JOptionPane.showMessageDialog(editor.getEditorComponent(), pluginName + PAGE_PLUGIN_POST_STRING, pluginName,
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					// A new child gets the CHILD PERMISSION id, which
					// getPluginAccessTableDataMapFromConfig skips when parsing rows.
					childPermission = new Config();
					childPermission.setKey(pluginClass);
					childPermission.setId("CHILD PERMISSION");
				}

				// check if the user has permissions to save the information
				PluginAccessManager.Permission perm = PluginAccessManager.getInstance().getPermissionForConfigDescriptors(
						"configdescriptor.RolesConfigDescriptor");

				PropertyAccessPermissionPane childPermPopup = new PropertyAccessPermissionPane(childPermission, roleList, pluginName);
				// enabled only when editable and the user has write permission
				childPermPopup.setEnabled((editable) ? (perm == PluginAccessManager.Permission.WRITE) : editable);
				childPermPopup.showInDialog(getEditorComponent(), editor);
			} catch (Exception ex) {
				// show info to user
				String errorMsg = "Failed to initialize Child Property Access Permission GUI.";
				// Any exception from copying, the permission lookup, or building and showing the
				// pane ends here with a message and a log entry.
				JOptionPane.showMessageDialog(editor.getEditorComponent(), errorMsg, pluginName, JOptionPane.ERROR_MESSAGE);

				Log.error(this.getClass().getName(), "actionPerformed", errorMsg);
			}

		}

		/**
		 * Returns false if the descriptor has any config description that is not a page
		 */
		private boolean isConfigPage(String pluginClass) {
			// Starts true, so an empty result or a failed lookup also counts as a page; null
			// descriptions are ignored.
			boolean isConfigPage = true;
			Map<String, ConfigDescription> cdMap = new HashMap<String, ConfigDescription>();
			try {

				IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
				// A null map from the manager would also throw inside the try, since
				// HashMap.putAll cannot take null.
				cdMap.putAll(mgr.getConfigDescriptionsForDescriptor(pluginClass));

			} catch (Exception e) {
				Log.error(this.getClass().getName(), "isConfigPage", "Failed to Retrive Config Description for the class name");

			}
			for (Map.Entry<String, ConfigDescription> entry : cdMap.entrySet()) {
				ConfigDescription cd = entry.getValue();
				if (cd != null) {
					if (!cd.isPage()) {
						isConfigPage = false;
					} else {
						continue;
					}
				}
			}

			return isConfigPage;
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void onConfigChange(String descriptorName, Object rolesList) {
		// Only the Roles descriptor is handled; other descriptors are ignored.
		if (descriptorName.equals("Roles")) {
			// The roles are copied into a new list because
			// updatePluginAccessTableDataMapforUpdatedRoles adds the default role to the list it
			// gets; a null list leaves every plugin with only the default role.
			List<String> roles = new ArrayList<String>();
			List<String> newRoles = (List<String>) rolesList;
			if (newRoles != null) {
				for (String eachRole : newRoles) {
					roles.add(eachRole);
				}
			}

			// The rebuild starts from the rows the table holds now, so permission edits not yet
			// taken with get() are kept. initialData is left alone, so get() reports the new roles
			// as a change.
			Map<String, Map<String, PluginAccessTableData>> pluginAccessTableDataMap = getPluginAccessTableDataMapFromConfig(buildPluginAccessTableData(_tableModel.getDataList()));

			// Building then parsing drops the CHILD PERMISSION rows, and
			// getPluginAccessTableDataList re-creates them from each plugin's SUPER ADMIN row, so
			// a plugin that loses SUPER ADMIN loses its child row too. Building reads
			// initialConfig, so set() must have run whenever the table has rows.
			updatePluginAccessTableDataMapforUpdatedRoles(pluginAccessTableDataMap, roles);

			// update the role list shared with the child property editor
			roleList = getRoleList(pluginAccessTableDataMap);

			_tableModel.setData(getPluginAccessTableDataList(pluginAccessTableDataMap));
		}
	}

	/**
	 * This will create a PluginAccessConfig which has information for every role and the plugins they have access to. This will also contain
	 * information for which plugin has a plug specific config for the permission.
	 */
	private Object buildPluginAccessTableData(List<PluginAccessTableData> dataToAdd) {
		// id is set to the list of row ids

		Config config = new Config();
		config.setKey(key);
		List<String> idList = new ArrayList<String>();

		for (PluginAccessTableData pluginAccessTableData : dataToAdd) {
			String role = pluginAccessTableData.getRole();

			// CHILD PERMISSION rows exist only for display and are not written as row Configs.
			if ("CHILD PERMISSION".equalsIgnoreCase(role)) {
				continue;
			}

			Config rowConfig = new Config();
			rowConfig.setKey("Plugin Access Configuration");
			String pluginDispName = pluginAccessTableData.getPluginDisplayName();
			String pluginClassName = pluginAccessTableData.getPluginClassName();
			String permission = pluginAccessTableData.getPermission();

			// Row id is "display name|role|permission", e.g. Reports|SUPER ADMIN|WRITE; these ids
			// make up the built Config's id.
			StringBuilder tempID = new StringBuilder(pluginDispName);
			tempID.append("|");
			tempID.append(role);
			tempID.append("|");
			tempID.append(permission);
			String rowID = tempID.toString();

			rowConfig.setId(rowID);
			idList.add(rowID);

			Config pluginColumn = new Config();
			pluginColumn.setKey("Plugin");
			pluginColumn.setValue((Object) pluginClassName);

			Config roleColumn = new Config();
			roleColumn.setKey("Role");
			roleColumn.setValue((Object) role);

			Config permissionColumn = new Config();
			permissionColumn.setKey("Permission");
			permissionColumn.setValue((Object) permission);

			Config displayNameColumn = new Config();
			displayNameColumn.setKey("Plugin Display Name");
			displayNameColumn.setValue((Object) pluginDispName);

			rowConfig.addChild(pluginColumn);
			rowConfig.addChild(roleColumn);
			rowConfig.addChild(permissionColumn);
			rowConfig.addChild(displayNameColumn);

			config.addChild(rowConfig);

			// see if a propPermConfig already exists;
			Config propPermConfig = ((Config) initialConfig).getChild(pluginClassName);

			// The plugin's child permission Config is added at most once, found by its plugin
			// class key; row Configs are keyed "Plugin Access Configuration", so the second check
			// finds a child added for an earlier row. Plugins with no rows left do not get their
			// child Config carried over.
			if (propPermConfig != null && config.getChild(pluginClassName) == null) {
				config.addChild(propPermConfig);
				// adding child ID to the ids for the config
				idList.add(propPermConfig.getId());
			}
		}

		// The id is List.toString of all row and child ids, e.g. [Reports|SUPER ADMIN|WRITE, CHILD
		// PERMISSION].
		config.setId(idList.toString());

		return config;
	}
}
