package com.aldavio.utils.role.ui;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.aldavio.utils.role.PluginAccessManager;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

/**
 * PluginAccessTableModel.java abstract table model for plugin access table.
 * 
 */

public class PluginAccessTableModel extends AbstractTableModel implements
	ContextSensitiveTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Enum for static EditorContext constants.
     * 
     */
    public enum PluginEditorContext {
	PLUGIN, ROLE, PERMISSION, DEFAULT;
	private final EditorContext editorContext = new EditorContext(name());

	public EditorContext getEditorContext() {
	    return editorContext;
	}
    }

    /**
     * dataList holds every row given to setData; filteredDataList drops default-role rows and is
     * what the table shows. All row indices in this model refer to the filtered list.
     */
    private List<PluginAccessTableData> dataList = new ArrayList < PluginAccessTableData >();
    private List<PluginAccessTableData> filteredDataList = new ArrayList < PluginAccessTableData >();
    public static String[] columnNames = { "Plugin", "Role", "Permission" };
    private boolean editable = true;

    /**
     * Constructor sets plugin access model state.
     */
    public PluginAccessTableModel() {
	// Do nothing
    }
    
    /**
     * Overloaded constructor sets plugin access model state.
     * @param rowList Specifies list of plugin access data.
     */
    public PluginAccessTableModel(List<PluginAccessTableData> rowList) {
	setData(rowList);
    }
    
    /**
     * Get row count.
     */
    public int getRowCount() {
	return filteredDataList.size();
    }
    
    /**
     * Get Column count.
     */
    public int getColumnCount() {
	return columnNames.length;
    }

    /**
     * Set editable state property.
     * @param tableModelEditable Specifies editable state property.
     */
    public void setEditable(boolean tableModelEditable) {
	editable = tableModelEditable;
    }

    /**
     * Check's the cell editable property.
     * @param rowIndex Specifies the row number.
     * @param columnIndex Specifies the column number.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {

	// Only the Permission column can be edited, and only on rows whose shown role is not SUPER
	// ADMIN.
	if (editable) {
	    if (columnIndex == 2) {
		return isEditable(rowIndex);
	    }
	    // Plugin and role columns are not editable.
	    return false;
	} else {
	    return false;
	}
    }

    /**
     * Get's value at particular position
     * @param rowIndex Specifies the row number.
     * @param columnIndex Specifies the column number.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
	PluginAccessTableData dataBean = filteredDataList.get(rowIndex);
	switch (columnIndex) {
	case 0:
		String displayName = dataBean.getPluginDisplayName();
		// The path is appended with no separator, so name "Orders" with path "/Desk" shows as
		// "Orders/Desk".
		if (dataBean.getPluginDisplayPath() != null) {
		    displayName += dataBean.getPluginDisplayPath();
		}
	    return displayName;

	case 1:
	    // Child permission rows show a blank role; the match ignores case.
	    if ("CHILD PERMISSION".equalsIgnoreCase(dataBean.getRole())) {
		return "";
	    }
	    return dataBean.getRole();
    case 2:
	    if ("CHILD PERMISSION".equalsIgnoreCase(dataBean.getRole())) {
		String diplayPath = dataBean.getPluginDisplayPath();
		// Child permission cells pack four comma-separated fields: permission, display name, class
		// name, path. A blank path becomes NO_DISPLAY_PATH so there are always four, e.g.
		// "p,Orders,a.B,NO_DISPLAY_PATH".
		diplayPath = StringUtils.isNotBlank(diplayPath)?diplayPath:"NO_DISPLAY_PATH";
		return dataBean.getPermission().concat(",").concat(dataBean.getPluginDisplayName())
			.concat(",").concat(dataBean.getPluginClassName()).concat(",").concat(diplayPath);
	    }
	return dataBean.getPermission();
	default:
	    return null;
	}
    }

    /**
     * Get's column name.
     * @param column Specifies column number.
     */
    public String getColumnName(int column) {
	switch (column) {
	case 0:
	    return columnNames[0];
	case 1:
	    return columnNames[1];
	case 2:
	    return columnNames[2];
	default:
	    return null;
	}
    }

    /**
     * Set the list of plugin access data.
     * @param rowList Specifies list of plugin access data.
     */
    public void setData(final List<PluginAccessTableData> rowList) {
	// Lists change and listeners fire only on the event dispatch thread; calls from other threads
	// are re-queued there. The caller's list is kept as dataList, not copied, so deletePluginGroup
	// changes it too. A null list throws when filtered.
	if (EventQueue.isDispatchThread()) {
	    dataList = rowList;
	    filteredDataList = getFilteredDataList(rowList);
	    fireTableDataChanged();
	} else {
	    EventQueue.invokeLater(new Runnable() {
		public void run() {
		    setData(rowList);
		}
	    });
	}
    }

	/**Method that will filter default role
	 * @param rowList Specifies list of plugin access data.
	 */
	private List<PluginAccessTableData> getFilteredDataList(
			List<PluginAccessTableData> rowList) {
		List<PluginAccessTableData> returnList = new ArrayList<PluginAccessTableData>();
		for (PluginAccessTableData pluginAccessTableData : rowList) {

			// Exact, case-sensitive match on the default role name; rows with a null role are
			// kept.
			if (!PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE
					.getName().equals(pluginAccessTableData.getRole())) {
				returnList.add(pluginAccessTableData);
			}

		}

		return returnList;
	}
    
    /**
     * Set value at particular position.
     * @param value Specifies particular value.
     * @param row Specifies row number.
     * @param column Specifies column number.
     */
    public void setValueAt(Object value, int row, int column) {
	// Values must be Strings and are trimmed before storing; any other type throws
	// ClassCastException, and null throws NullPointerException.
	PluginAccessTableData dataBean = filteredDataList.get(row);

	switch (column) {
	case 0: {
	    String pluginName = ((String) value).trim();
	    dataBean.setPluginDisplayName(pluginName);
	    fireTableCellUpdated(row, column);
	}
	    break;

	case 1: {
	    String role = ((String) value).trim();
	    dataBean.setRole(role);
	    fireTableCellUpdated(row, column);
	}
	    break;

	case 2: {
	    String permission = ((String) value).trim();
	    dataBean.setPermission(permission);
	    fireTableCellUpdated(row, column);
	}
	    break;

	default:
	    break;
	}
    }

    /**
     * Get data list of plugin access data.
     */
    public List<PluginAccessTableData> getDataList() {
	return dataList;
    }

    /**
     * Get's the particular plugin access data.
     * @param index Specifies plugin access index.
     */
    public PluginAccessTableData getData(int index) {
	return filteredDataList.get(index);
    }
    
    /**
     * Delete's plugin group.
     * @param pluginClassName Specifies plugin class name.
     */
    public void deletePluginGroup(final String pluginClassName) {
	
	// Same thread rule as setData. Both lists are purged because the filtered list is a separate
	// list holding the same rows.
	if (!EventQueue.isDispatchThread()) {
	    EventQueue.invokeLater(new Runnable() {
		public void run() {
		    deletePluginGroup(pluginClassName);
		}
	    });
	    return;
	}
	
	Iterator<PluginAccessTableData> itr = dataList.iterator();

	while (itr.hasNext()) {
	    PluginAccessTableData pluginAccessTableData = itr.next();
	    if (pluginAccessTableData.getPluginClassName().equals(
		    pluginClassName)) {
		itr.remove();
	    }

	}
	itr = filteredDataList.iterator();
	while (itr.hasNext()) {
	    PluginAccessTableData pluginAccessTableData = itr.next();
	    if (pluginAccessTableData.getPluginClassName().equals(
		    pluginClassName)) {
		itr.remove();
	    }

	}
	fireTableDataChanged();
    }
    
    /**
     * Get's the particular cell class position.
     * @param row Specifies row number.
     * @param col Specifies column number.
     */
    public Class<?> getCellClassAt(int row, int col) {
	
	switch (col) {
	case 2:

	    PluginAccessTableData dataBean = filteredDataList.get(row);
	    // The grid picks the cell's renderer and editor from this class together with the editor
	    // context; child permission rows get a button in the Permission column.
	    if("CHILD PERMISSION".equalsIgnoreCase(dataBean.getRole())){
		return JButton.class;
	    }
	    return String.class;
	default:
	    return String.class;
	}
    }
    
    /**
     * Get's the converter context at particular position.
     * @param row Specifies row number.
     * @param col Specifies column number.
     */
    public ConverterContext getConverterContextAt(int row, int col) {
	return null;
    }

    /**
     * Get's the editor context at particular position.
     * @param row Specifies row number.
     * @param col Specifies column number.
     */
    public EditorContext getEditorContextAt(int row, int col) {
	// Ordinary permission cells get the PERMISSION context; child permission cells and all other
	// columns use DEFAULT.
	if (col == 2) {
	    PluginAccessTableData dataBean=filteredDataList.get(row);
	    if("CHILD PERMISSION".equalsIgnoreCase(dataBean.getRole())){
		return PluginEditorContext.DEFAULT.getEditorContext();
	    }
	    return PluginEditorContext.PERMISSION.getEditorContext();
	}

	return PluginEditorContext.DEFAULT.getEditorContext();
    }

    /**
     * Is editable state.
     * @param rowIndex Specifies row index.
     */
    private boolean isEditable(int rowIndex) {
	// Reads the displayed role, which is blank for child permission rows; this match is
	// case-sensitive, unlike that check.
	String roleName = (String) this.getValueAt(rowIndex, 1);
	if ("SUPER ADMIN".equals(roleName)) {
	    return false;
	}
	return true;
    }
}
