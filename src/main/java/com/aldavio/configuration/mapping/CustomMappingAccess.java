/*
 * Reads and writes custom mapping instances, whose grid table is stored as MappingData under a
 * config's table property. The read helpers take MappingDataRetriever's key-to-list map and keep
 * only each key's first value. writeMappingData builds a completely new grid from a key-to-value
 * map, reusing the instance's column metadata or CustomMapping's default. It then adjusts column
 * types and display names, replaces the table child and saves the instance. getMainConfig finds
 * the instance in CacheManager, taking the first one when no name is given.
 */
package com.aldavio.configuration.mapping;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.cache.data.CacheManager;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.GridData.Row;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData.ColumnData;

import configdescriptor.CustomMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

/*
 * Assumption (In most of the below code) :
 * Each key has atmost one value; only the first value is considered.
 *
 */
public class CustomMappingAccess {

   /**
     * @param mappingInstance
     * @return this method would fetch a map of first and second colum values, in case of multiple values for a column only
     * first would be considered.
     *
     * @throws Exception
     */
    public static Map<Object, Object> getKeyValuePairs(String mappingInstance) throws Exception {

        // Reads the instance under CustomMapping's description key, then reduces it to first
        // values.
        Map<Object, List<Object>> multiColumnPairs = MappingDataRetriever.getKeyValuePairs(CustomMapping.cdKey, mappingInstance);
        return getKeyValuePairs(multiColumnPairs);
    }

    /**
     * @param mappingConfig
     * @return
     * @throws Exception
     */
    public static Map<Object, Object> getKeyValuePairs(Config mappingConfig) throws Exception {

        // Same reduction for a config the caller already holds.
        Map<Object, List<Object>> multiColumnPairs = MappingDataRetriever.getKeyValuePairs(mappingConfig);
        return getKeyValuePairs(multiColumnPairs);
    }

    /**
     * @param multiColumnPairs
     * @return
     */
    public static Map<Object, Object> getKeyValuePairs(Map<Object, List<Object>> multiColumnPairs) {
        // LinkedHashMap keeps the order in which the source map is iterated.
        Map<Object, Object> keyValuePairs = new LinkedHashMap<Object, Object>();
        if (multiColumnPairs == null) {
            return keyValuePairs;
        }

        Iterator<Entry<Object, List<Object>>> iterator = multiColumnPairs.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Object, List<Object>> entry = iterator.next();

            // Keys with null or empty lists are dropped: {"a":["1","2"], "b":[]} gives {a=1}.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {

                keyValuePairs.put(entry.getKey(), entry.getValue().get(0));
            }
        }

        return keyValuePairs;
    }

    /**
     * @param mappingInstance
     * @param key
     * @return Will return first value..
     * @throws Exception
     */
    public static Object getMappedValue(String mappingInstance, String key) throws Exception {
        // Never returns null: a missing map, an unknown key or an empty list gives an empty List
        // instead of a value.
        Map<Object, List<Object>> keyValuePairs = MappingDataRetriever.getKeyValuePairs(CustomMapping.cdKey, mappingInstance);

        if (keyValuePairs == null) { //Should not be possible
            return Collections.emptyList();
        }
        List<Object> values = keyValuePairs.get(key);
        if (values != null && !values.isEmpty()) { // First value only considered
            return values.get(0);
        }

        return Collections.emptyList();
    }

    /**
     * @param mappingInstance
     * @param value
     * @return
     * @throws Exception
     */
    public static List<String> getKeysForValue(String mappingInstance, Object value) throws Exception {
        List<String> keyList = new ArrayList<String>();

        Map<Object, List<Object>> keyValuePairs = MappingDataRetriever.getKeyValuePairs(CustomMapping.cdKey, mappingInstance);
        if (keyValuePairs == null) { //Should not be possible
            return keyList;
        }

        Iterator<Entry<Object, List<Object>>> iterator = keyValuePairs.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Object, List<Object>> entry = iterator.next();
            // Keys are cast to String, so this expects string keys.
            String key = (String) entry.getKey();
            Object entryValue = null;

            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                entryValue = entry.getValue().get(0);
            }

            // A null value matches keys that have no value or a null first value.
            if (value == null) {
                if (entryValue == null) {
                    keyList.add(key);
                }
            } else if (value.equals(entryValue)) {
                keyList.add(key);
            }

        }

        return keyList;
    }

    /**
     *
     * @param cdKey Config DescriptionKey of CustomMapping
     * @param instanceName Instance of CustomMapping, if passed null , it will take the first instance
     * @param type
     * @param data
     * @throws Exception
     */
    public static void writeMappingData(String cdKey, String instanceName, Class type, Map<String, Object> data) throws Exception {
        writeMappingData(cdKey, instanceName,type, data, null);
    }

    /**
     * Replaces the whole table: existing rows are discarded and only the column metadata is
     * carried over. A null or empty map is logged and nothing is saved.
     */
    public static void writeMappingData(String cdKey, String instanceName, Class type, Map<String, Object> data, String[] preferredColNames)
        throws Exception {
        if (MapUtils.isEmpty(data)) {
            Log.error(CustomMappingAccess.class.getName(), "writeMappingData", "Data cannot be empty");
            return;
        }
        final String tablePropertyName = CustomMapping.tableName;
        IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
        // When no instance exists, a new config is built with the given key and name.
        Config mainConfig = getMainConfig(cdKey, instanceName);
        if (mainConfig == null) {
            mainConfig = new Config();
            mainConfig.setKey(cdKey);
            mainConfig.setId(instanceName);
        }
        ConfigDescription mainCd = mgr.getConfigDescription(cdKey);
        ConfigDescription tableCd = mainCd.getChild(tablePropertyName);
        // If the description has no table property with children, the method returns without
        // saving or logging.
        if (tableCd == null || tableCd.getChildren() == null) {
            return;
        }
        Config tablePropertyConfig = mainConfig.getChild(tablePropertyName);
        MetaData metaData = null;
        if (tablePropertyConfig == null) {
            tablePropertyConfig = new Config();
            tablePropertyConfig.setKey(tablePropertyName);
        } else {
            // The existing table value is cast to MappingData, and its metadata shapes the new
            // grid.
            MappingData mappingData = ((MappingData) tablePropertyConfig.getValue());
            metaData = mappingData.getMetadata();
        }

        if (metaData == null) {
            // Create a default MetaData
            metaData = CustomMapping.createMetaData();
        }

        // For every new entry do the following
        // 1. Create a map of column names to values.
        // 2. Create a Row
        // 3. Create a MappingData
        // 4. Assign the value to tableName
        // 5. Save
        // Edit the displaynames to preferredColNames
        List<ColumnData> allColumnsData = metaData.getAllColumnsMetadata();
        // Non-key columns take the given type. With two or more names, a non-key column takes
        // the second name, and the key column takes the first name.
        for (ColumnData colData : allColumnsData) {
            // Example with preferred names ["Source","Target"]: non-key columns get the type and
            // display name "Target", and the continue keeps them from also taking "Source". A
            // one-element array renames nothing.
            if (colData.isIsKeyColumn() == false) {
                colData.setType(type);// Simply update type
                if (preferredColNames != null && preferredColNames.length > 1) {
                    String toColumnName = preferredColNames[1];
                    if (!StringUtils.isNullOrWhitespace(toColumnName)) {
                        colData.setDisplayName(toColumnName);
                    }
                    continue;
                }
            }
            if (preferredColNames != null && preferredColNames.length > 1) {
                String fromColumnName = preferredColNames[0];
                if (!StringUtils.isNullOrWhitespace(fromColumnName)) {
                    colData.setDisplayName(fromColumnName);
                }
            }
        }

        GridData gridData = new GridData();
        Map<String, MappingData> childMap = new LinkedHashMap<String, MappingData>();
        List<Row> rows = new LinkedList<GridData.Row>();
        for (Entry<String, Object> entry : data.entrySet()) {
            Map<String, Object> rowData = new LinkedHashMap<String, Object>();
            Row row = new Row();

            // Column index 0 is taken as the key column and receives the map key.
            ColumnData colData = allColumnsData.get(0);
            String columnName = colData.getKey();
            String key = entry.getKey();
            rowData.put(columnName, key);


            // Every other column gets the same entry value, so with three columns both non-key
            // columns hold identical data.
            for (int i = 1; i < allColumnsData.size(); i++) {
                ColumnData columnData = allColumnsData.get(i);
                Object value = entry.getValue();
                // Items are cast to String; blank ones are dropped and duplicates merged through a
                // HashSet, so ["1","x"," ","1"] keeps "1" and "x" in no fixed order.
                if (value instanceof List) {
                    Set<Object> set = new HashSet<Object>();
                    List items = (List)value;
                    for (Object item : items) {
                        if (!StringUtils.isNullOrWhitespace((String) item)) {
                            set.add(item);
                        }
                    }
                    // Get the list again from the set
                    value = new ArrayList<Object>(set);
                } else if (value instanceof String) {
                    String s = (String)value;
                }
                
                rowData.put(columnData.getKey(), value);
            }
            // No child as of now
            childMap.put(entry.getKey(), null);
            row.setKeyColumn(metaData.getKeyColumn());
            row.setRowData(rowData);
            rows.add(row);
        }
        gridData.setKeyColumn(metaData.getKeyColumn());
        gridData.setRows(rows);
        gridData.setChildMap(childMap);

        // A copy of the grid, not the built instance, is stored on the table property.
        MappingData mappingData = new MappingData(metaData, gridData.getCopy());
        tablePropertyConfig.setValue(mappingData);

        // Removing before adding means the new table replaces any earlier one instead of sitting
        // beside it.
        mainConfig.removeChild(tablePropertyName);
        mainConfig.addChild(tablePropertyConfig);

        mgr.saveConfig(mainConfig);
        Log.info(CustomMappingAccess.class.getName(), "writeMappingData", "Successfully saved the instance  , " + instanceName + "Data.");
    }

    /**
     * With a name, one cached instance is looked up; without one, the first of the cached set is
     * used. An empty set makes iterator().next() throw NoSuchElementException.
     */
    private static Config getMainConfig(String cdKey, String instanceName) throws Exception {
        Config mainConfig = null;
        if (instanceName != null) {
            mainConfig = CacheManager.getInstance().getConfig(cdKey, instanceName, true);
        } else {
            Set<Config> configSet = CacheManager.getInstance().getConfigs(cdKey, true);
            if (configSet != null) {
                return configSet.iterator().next();
            }
        }
        return mainConfig;
    }


    /**
     * Writes two rows to instance "Test3" with List-typed value columns; the LinkedHashMap keeps
     * row order "2" then "1".
     */
    public static void main(String[] args) {
        try {
            System.setProperty("DB_URL", "jdbc:oracle:thin:@dbhost.example:1521:PTS");
            System.setProperty("DB_User", "<DB_USER>");
            System.setProperty("DB_Password", "<DB_PASSWORD>");

            Map<String, Object> map = new LinkedHashMap();
            List<String> list1 = new ArrayList<String>();
            list1.add("1");
            list1.add("binarysearch");
            List<String> list2 = new ArrayList<String>();
            list2.add("2");
            list2.add("binsort");
            map.put("2",list2);
            map.put("1",list1);
            // No preferred names are passed, so column display names stay as they are.
            writeMappingData(CustomMapping.cdKey, "Test3", List.class, map);


        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
