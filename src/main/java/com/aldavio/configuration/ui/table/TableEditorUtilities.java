package com.aldavio.configuration.ui.table;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableEditorUtilities {

    /**
     * Get all the rows for the table config
     * 
     * @param configDescriptionKey
     *            key of the config description the instance belongs to
     * @param configInstanceName
     *            name of the config instance whose table data needs to be retrieved
     * @param tableConfigKey
     *            key of the tableConfig in the Config tree
     * @return List of maps where each map represents a column/value pair.
     *         Column is the config key and value is the value of the config key for that row
     */
    public List<Map<String, Object>> getTableData(String configDescriptionKey, String configInstanceName, String tableConfigKey)
            throws Exception {
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();

        // retrieve the row configs (config elements) of the table config
        List<Config> tableRows = getTableRows(configDescriptionKey, configInstanceName, tableConfigKey);
        // No rows gives an empty list rather than null.
        if (tableRows == null)
            return tableData;
        
        return getTableData(tableRows);

    }

    
    public static List<Config> getTableRows(String configDescriptionKey, String configInstanceName, String tableConfigKey)
            throws Exception {
        IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
        if (configManager == null)
            throw new Exception("Cannot retrieve TableConfig Data. Reason : Config Manager not available");
        // Every failure, including those thrown below, is rethrown with the generic message, and
        // the specific reason is kept as the cause.
        try {
            Config instance = configManager.loadConfig(new ConfigPath(configDescriptionKey, configInstanceName));
            if (instance == null)
                throw new Exception("Cannot retrieve TableConfig Data. Reason : No config instance exists with the given name : "
                        + configInstanceName + ", under the following config Description : " + configDescriptionKey);

            Config tableConfig = instance.getChild(tableConfigKey);
            if (tableConfig == null)
                throw new Exception("Cannot retrieve TableConfig Data. Reason : TableConfig with the given key : "
                        + tableConfigKey + ", doesn't exist under the instance : " + configInstanceName
                        + ", for the following config Description : " + configDescriptionKey);

            // The table config's value must be a Config whose children are the rows. Any other
            // type fails with a cast error, which is then wrapped.
            return ((Config) tableConfig.getValue()).getChildren();
        } catch (Exception e) {
            throw new Exception("Cannot retrieve TableConfig Data. Reason : ", e);
        }

    }
    
    public static List<Map<String, Object>> getTableData(List<Config> configs) {
        // for each row in the config, fill in the name/value pair in the map.
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
        if (configs == null)
            return tableData;
        
        for (Config row : configs) {
            Map<String, Object> rowData = new HashMap<String, Object>();
            for (Config rowChild : row.getChildren()) {
                String key = rowChild.getKey();
                // Children without a key are skipped. If a key repeats in a row, the last value
                // wins.
                if (key == null)
                    continue;
                rowData.put(key, rowChild.getValue());
            }
            tableData.add(rowData);

        }

        return tableData;

    }
    
    public static List<Map<String, Object>> getTableData(Config config){
    	List<Config> tableRows = config.getChildren();
    	return getTableData(tableRows);
    }
    

    /**
     * Converts the tabular data into <code>Config</code>
     * 
     * @param tableData
     *            List of maps where each map elements represents a (column name, value) pair in a table row
     * @param configDescription
     *            <code>ConfigDescription</code> for whom the table config is being constructed.
     * @return <code>Config</code> object representing the tabular data
     */
    public static Config getTableConfig(List<Map<String, Object>> tableData, ConfigDescription configDescription) {

        // The table config and each row config all use the description's key.
        Config tableConfig = new Config();
        tableConfig.setKey(configDescription.getKey());

        StringBuilder id = new StringBuilder("[");
        List<String> primaryKeyList = new ArrayList<String>();
        // fill in primary key
        for (ConfigDescription columnCd : configDescription.getChildren()) {
            // Key columns are the children whose custom property "isKeyColumn" is true. A missing
            // value counts as false.
            Boolean isKeyColumn = (Boolean) columnCd.getCustomProperty("isKeyColumn");
            if (isKeyColumn == null || !isKeyColumn)
                continue;
            primaryKeyList.add(columnCd.getKey());
        }

        for (Map<String, Object> rowData : tableData) {
            Config rowConfig = new Config();
            rowConfig.setKey(configDescription.getKey());
            // The column order follows the map's iteration order, so "first column" depends on the
            // map type passed in.
            String[] keys = rowData.keySet().toArray(new String[] {});

            for (int i = 0; i < keys.length; i++) {
                String colName = keys[i];
                Object colValue = rowData.get(colName);
                Config rowChildConfig = new Config();
                rowChildConfig.setKey(colName);
                rowChildConfig.setValue(colValue);
                rowConfig.addChild(rowChildConfig);
                
                // With no key columns, the first column becomes the row id. With several key
                // columns, the row id ends up as the last one seen, while the table id lists all
                // of them. For example, two rows with keys 1 and 2 give "[1,2]".
                if ((primaryKeyList.isEmpty() && i==0) || primaryKeyList.contains(colName)) {
                    id.append(String.valueOf(colValue) + ",");
                    rowConfig.setId(String.valueOf(colValue));
                }
            }

            tableConfig.addChild(rowConfig);
        }

        // Removes the trailing comma. With no rows the id is "[]".
        if (id.toString().endsWith(","))
            id.deleteCharAt(id.length() - 1);

        id.append("]");

        tableConfig.setId(id.toString());

        return tableConfig;
    }
}
