package com.aldavio.configuration.ui.table;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**  TableModel for tables with config values
 * 
 *
 */
public class ConfigTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    // the config description used in the model
    private ConfigDescription configDesc;
    
    // the child config descriptions, which will be used to fill the columns
    private List<ConfigDescription> childCds;
    
    // the configs with values
    private List<Config> configList;

    // a map with specific columns. if this is defined, then these columns willbe shown before the "normal" columns
    private Map<String, IColumnValue> columnValueMap;
    
    /**
     * Constructor.
     * 
     * @param configDesc		configDesc which will be used to fill the columns
     * @param configs	the initial set of configs to show in the table
     */
    public ConfigTableModel(ConfigDescription configDesc, Set<Config> configs) {
        this(configDesc,configs,new HashMap());
    }
    
    
    /**
     * Constructor with column values.
     * 
     * @param configDesc		configDesc which will be used to fill the columns
     * @param configs	the initial set of configs to show in the table
     * @param columnValueMap	if specified a map of additional columns shown before the regular columns
     */
    public ConfigTableModel(ConfigDescription configDesc, Set<Config> configs,Map<String,IColumnValue> columnValueMap) {
        this.configDesc = configDesc;

        // read the permissioned children of the node, this could be empty
        childCds = ConfigPermissionManager.getPermissionedLeafConfigDescriptions(this.configDesc);
        
        // Copied into a LinkedList so later adds and removes do not touch the caller's set.
        // Initial row order is the set's iteration order.
        configList = new LinkedList<Config>(configs);
        // With a null map, the columns are just the permissioned children.
        if (columnValueMap==null) {
            columnValueMap = new HashMap<String, IColumnValue>();
        }
        this.columnValueMap = columnValueMap;
    }


    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        // The extra columns come first, then the children. With 2 extra columns and 3 children
        // there are 5 columns, and column 3 is childCds.get(1).
        return childCds.size() + columnValueMap.size(); 
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return configList.size();
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int column) {
        if (column > getColumnCount()) {
            // this should never happen ;)
            return null;
        }
        
        if (column < columnValueMap.size()){
            // Names here and values in getValueAt come from the keySet and values of the same map,
            // so column N pairs the Nth key with the Nth value in the map's iteration order.
            Object[] keys = columnValueMap.keySet().toArray();
            return keys[column].toString();
        }
        
        // try to get the configNode and read it's display name
        String displayName =  ConfigNodeUtil.getDisplayName(childCds.get(column-columnValueMap.size()));
       
        // if that doesn't work, then take the display name of the description
        if (displayName == null) {
            // Falls back to the description's own display name when ConfigNodeUtil gives none.
            displayName = childCds.get(column-columnValueMap.size()).getDisplayName();
        }
        return displayName;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {

        Object retValue = null;
        // read the config first
        if (rowIndex >= configList.size()) {
            return null;
        }
        Config config = configList.get(rowIndex);
        if(columnIndex < columnValueMap.size()) {
            Object[] values = columnValueMap.values().toArray();
            IColumnValue columnValue = (IColumnValue)values[columnIndex];
            
            retValue = columnValue.getValue(config);
        }
        else {
            int cdIndex = columnIndex - columnValueMap.size();
            // Out-of-range indexes give an empty cell instead of an exception.
            if (cdIndex < 0 || cdIndex >= configDesc.getChildCount()) {
                return null;
            }
            
            // now read the config value of the child of this node
            ConfigDescription childCd = childCds.get(cdIndex);
            Config childConfig = config.getChild(childCd.getKey());
            if (childConfig == null) {
                return null;
            }
            // do not show values with no-access permission unless aldavio admin
           
            if(ConfigHelper.isAldavioAdmin()||(!ConfigPermissionManager.hasPermission(childConfig, Permissions.PERMISSION.NO_ACCESS,false))) {
            	// The value is shown only to a Aldavio admin or when the child lacks NO_ACCESS
            	// permission; otherwise the cell stays empty.
            	retValue=childConfig.getValue();
            } 
       
        }
        
        // return the value. well, string representing this value
        if ( retValue == null ) {
            return null;    
        }
        else if ( retValue instanceof Collection ){
            // Collections are joined with ", ", so [A, B] shows as "A, B". An empty collection
            // shows as an empty string.
            Collection collection = (Collection)retValue;
            StringBuffer buf = new StringBuffer();
            
            for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                Object type = iterator.next();
                buf.append(String.valueOf(type));
                if (iterator.hasNext()) {
                    buf.append(", ");
                }
            }
            return buf.toString();
        }
        
        return retValue;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // do not allow cell editing
        return false;
    }

    public synchronized void updateModel(ConfigDescription configDesc, Set<Config> configs) {
        updateModel(configDesc, configs,Collections.EMPTY_MAP);
    }
    /**
     * Updates the model with new data.
     * 
     * @param configDesc		configDesc which will be used to fill the columns
     * @param configs	the initial set of configs to show in the table
     */
    public synchronized void updateModel(ConfigDescription configDesc, Set<Config> configs, Map<String,IColumnValue> columnValueMap) {
        this.configDesc = configDesc;
        childCds = ConfigPermissionManager.getPermissionedLeafConfigDescriptions(this.configDesc);

        configList.clear();
        configList.addAll(configs);
        // A null map becomes the immutable empty map, so there are no extra columns.
        this.columnValueMap = (columnValueMap==null)?Collections.EMPTY_MAP:columnValueMap;
        // A structure change is fired because the column count and names may differ.
        fireTableStructureChanged();
    }

    /**
     * @return list of configs
     */
    public synchronized List<Config> getConfigs() {
        // Returns the live list. Changes made through it fire no table events.
        return configList;
    }
    
    /**
     * @return configDescription
     */
    public synchronized ConfigDescription getConfigDescription() {
        return configDesc;
    }
    
    /**
     * Adds a config to model and fires an event.
     * @param config config
     */
    public synchronized void addConfig(Config config) {
        // Equal configs are ignored, so each config appears at most once.
        if (configList.contains(config)) {
            return;
        }
        int size = configList.size();
        configList.add(config);
        // The row is appended, so its index is the old size: with 3 rows, the new row is 3.
        fireTableRowsInserted(size, size);
    }

    /**
     * Removes a config from the model and fires an event.
     * @param config config
     */
    public synchronized  void removeConfig(Config config) {
        int index = configList.indexOf(config);
        if ((index <0)  || (index >= getRowCount()) ) {
            return;
        }
        configList.remove(config);
        fireTableRowsDeleted(index, index);
    }
    
    /**
     * Updates a config.
     * @param config config which is updated. It has to be a config that's already in the list
     */
    public synchronized void updateConfig(Config config) {
        int index = configList.indexOf(config);
        if (index == -1){
            return;
        }
        // Stores the passed instance so later reads see its current values.
        configList.set(index, config);
        fireTableRowsUpdated(index, index);
    }

    /**
     * Renames a config in the model.
     * 
     * @param oldName old name
     * @param newName new name
     */
	public synchronized  void renameConfig(String oldName, String newName) {
		int index = -1;
		for (Config config : configList) {
			// Every config with the old id is renamed, but only the last match's row is reported
			// as updated. getId must be non-null for every listed config.
			if (config.getId().equals(oldName)) {
				index = configList.indexOf(config);
				config.setId(newName);
			}
		}
		if (index>=0) {
			fireTableRowsUpdated(index, index);
		}
	}

}
