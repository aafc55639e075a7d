package com.aldavio.configuration.util.table.data;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * Represents a table of data. Handles conversion of the table data to and from
 * Config
 */
public class ConfigTableData {

    /**
     * Used as the logging source name for every Log call in this class.
     */
    public static final String CLASS_NAME = ConfigTableData.class.getName();

    /**
     * Joins key column values into one row key. It is not final, so changing it affects only keys
     * built afterwards, never keys already in tableData.
     */
    public static String KEY_DELIMITER = "|";

    /**
     * Prefix for generated keys of rows that have no key column values, for example "ROW-0",
     * "ROW-1".
     */
    public static String AUTO_KEY = "ROW-";

    /**
     * The string name of the table.
     */
    protected String tableName = "";

    /**
     * The version of the config that represents this table.
     */
    protected String version = "";

    /**
     * A list of the column names that represent the key to a row. This needs to
     * be specified when the table data is created so as to make it clear which
     * column values ARE the key to each row... or no key if an empty or null
     * list is passed.
     */
    protected Collection<String> keyColumns = new ArrayList<String>();

    /**
     * A map of RowData objects, each representing a row of data in the table,
     * keyed by the row key.
     */
    protected Map<String, RowData> tableData = new LinkedHashMap<String, RowData>();

    /**
     * Leaves tableName and version as "", keyColumns empty and no rows.
     */
    public ConfigTableData() {

    }

    /**
     * Builds a ConfigTableData object from a Config representation of the table
     * data.
     * 
     * @param config
     *            The config representing the table data.
     */
    public ConfigTableData(Config config, Collection<String> keyColumnNames) {
        // The passed collection itself is kept, not copied. A null argument keeps the empty
        // default, so every row gets an auto key.
        if (keyColumnNames != null) {
            this.keyColumns = keyColumnNames;
        }
        // The table name comes from the outer config even when it carries no table data.
        if (config != null) {
            this.tableName = config.getKey();
        }
        if ((config == null) || (config.getValue() == null)) {
            return; // we have no data.
        } else {
            // Expected shape: the value is a Config whose key is the version, whose children are
            // rows, and whose row children are cells keyed by column name.
            if (!(config.getValue() instanceof Config)) {
                return; // we have no data.
            }
            Config tableConfig = (Config) config.getValue();
            if (tableConfig == null) {
                return;
            }
            version = tableConfig.getKey();

            // Add rows.
            int rowCount = 0;
            // The row's own id is not read here. The key is rebuilt from the cell values, so a
            // round trip through toConfig gives the same key.
            for (Config row : tableConfig.getChildren()) {
                /**
                 * Set up a new RowData for this table row.
                 */
                RowData rowData = new RowData();
                
                /**
                 * Iterate through every cell config. This includes key columns.
                 */
                StringBuffer keyBuffer = new StringBuffer();
                // A row with no cells is skipped and does not use up an auto key number.
                if (row.getChildren() == null || row.getChildren().isEmpty()) {
                    Log.warning(CLASS_NAME, "init", "No child config found in Row Config of table : " + tableName);
                } else {
                    for (Config cell : row.getChildren()) {

                        // Get the value of the cell.
                        String colName = cell.getKey();
                        Object value = cell.getValue();

                        // Key values are taken in cell order, not keyColumns order. With key
                        // columns A and B and cells A=1, B=x, the key is "1|x".
                        if (keyColumns.contains(colName)) {
                            // A null key value becomes the text "null", so a lookup must pass
                            // "null" to match it.
                            String valString = (value == null) ? "null" : value.toString();
                            keyBuffer.append(valString);
                            keyBuffer.append(KEY_DELIMITER);
                        }

                        // Now add this value to the row data.
                        rowData.cellData.put(colName, value);

                    }
                    
                    // Create key from key buffer.
                    String key = keyBuffer.toString();
                    // Auto numbering counts only keyless rows and starts at 0 for each config
                    // read.
                    if (key.isEmpty()) {
                        key = AUTO_KEY + rowCount;
                        ++rowCount;
                    } else if (key.endsWith(KEY_DELIMITER)) {
                        // This strips the single trailing delimiter: "1|x|" becomes "1|x".
                        int last = key.lastIndexOf(KEY_DELIMITER);
                        key = key.substring(0, last);
                    }
                    
                    // Add the row to the table data map.
                    tableData.put(key, rowData);
                }

            }
            
            // Logs the whole table via toString, so the output grows with the row count.
            Log.debug(
                    CLASS_NAME, 
                    "init", 
                    "ConfigTableData created from config : " + config + "; ConfigTableData : " + this.toString());

        }
    }

    /**
     * Returns a config that represents this ConfigTableData.
     * 
     * @return
     */
    public Config toConfig() {
        // Output shape: an outer config keyed by tableName, whose value is a config keyed by
        // version with one child per row.
        Config tableConfig = new Config();
        String commaSeparatedIds = "";
        tableConfig.setKey(version);

        // Keys are recomputed from cells rather than taken from the map. Auto keys are therefore
        // renumbered from 0 in map order, whatever the map held.
        int rowCount = 0;
        for (RowData row : tableData.values()) {
            Config rowConfig = new Config();
            
            /**
             * Iterate through every cell. This includes key columns.
             */
            StringBuffer keyBuffer = new StringBuffer();
            for (Map.Entry<String, Object> entry : row.cellData.entrySet()) {
                Config cellConfig = new Config();
                String colName = entry.getKey();
                Object value = entry.getValue();
                if (keyColumns.contains(colName)) {
                    String valString = (value == null) ? "null" : value.toString();
                    keyBuffer.append(valString);
                    keyBuffer.append(KEY_DELIMITER);
                }
                cellConfig.setKey(colName);
                cellConfig.setValue(value);
                rowConfig.addChild(cellConfig);
            }
            
            // Add key to the row config.
            String key = keyBuffer.toString();
            if (key.isEmpty()) {
                key = AUTO_KEY + rowCount;
                ++rowCount;
            } else if (key.endsWith(KEY_DELIMITER)) {
                int last = key.lastIndexOf(KEY_DELIMITER);
                key = key.substring(0, last);
            }
            // Each row config carries its key as id and the table name as its key.
            rowConfig.setId(key);
            // Every key is followed by a comma, so two rows give "[ROW-0,ROW-1,]" and an empty
            // table gives "[]".
            commaSeparatedIds = commaSeparatedIds + key + ",";
            
            rowConfig.setKey(this.tableName);
            tableConfig.addChild(rowConfig);
        }
        commaSeparatedIds = commaSeparatedIds.substring(0, commaSeparatedIds.length());
        commaSeparatedIds = "[" + commaSeparatedIds + "]";
        tableConfig.setId(commaSeparatedIds);
        Config config = new Config();
        config.setKey(this.tableName);
        config.setValue(tableConfig);
        
        Log.debug(CLASS_NAME, "toConfig", "Converted ConfigTableData to Config : " + config);
        return config;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the tableData
     */
    public Map<String, RowData> getTableData() {
        // This returns the live map, so callers can add, replace or remove rows directly.
        return tableData;
    }

    /**
     * Obtains a row using a collection of key column values
     * 
     * @param keys
     * @return
     */
    public RowData getRowForKeys(Object... keys) {
        
        // Build the combined key from the keys passed in.
        StringBuffer combinedKeyBuffer = new StringBuffer();
        // Pass key values in the order their columns appear in the row's cells, or the combined
        // key will not match.
        for (Object key : keys) {
            combinedKeyBuffer.append(key.toString());
            combinedKeyBuffer.append(KEY_DELIMITER);
        }
        String combinedKey = combinedKeyBuffer.toString();
        if (combinedKey.endsWith(KEY_DELIMITER)) {
            combinedKey = combinedKey.substring(0, combinedKey.length() - KEY_DELIMITER.length());
        }
        
        // Return the Row Data.
        return this.tableData.get(combinedKey);
    }

    /**
     * Gets the value of the column for the key passed in.
     * 
     * @param columnName
     * @param keys
     * @return
     */
    public Object getValue(String columnName, Object... keys) {
        // Null when getRowForKeys finds no row for the given keys.
        RowData row = getRowForKeys(keys);
        if (row == null) {
            return null;
        }
        return row.getValue(columnName);
    }

    /**
     * Gives one entry per row in table order, with null where a row has no such column.
     */
    public List<Object> getAllValues(String columnName) {
        List<Object> all = new ArrayList<Object>();
        for (RowData row : this.tableData.values()) {
            all.add(row.getValue(columnName));
        }
        return all;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("Table Name = " + tableName);
        for (Map.Entry<String, RowData> rowEntry : this.tableData.entrySet()) {
            buffer.append("\n");
            buffer.append(rowEntry.getKey() + " : ");
            buffer.append(rowEntry.getValue());
        }
        return buffer.toString();
    }

    /*************************************************************************
     * STATIC FACTORY / BUILDER METHODS
     *************************************************************************/

    public static ConfigTableData createTableData(Object[][] data, Collection<String> columnNames, Collection<String> keyColumnNames) {
        // With no config, the table name and version stay "".
        ConfigTableData configTableData = new ConfigTableData(null, keyColumnNames);

        configTableData.appendTableData(data, columnNames);
        return configTableData;
    }
    
    /**
     * Appends rows of data to this table, one value per column name.
     * 
     * @param data
     *            The rows of values to append.
     * @param columnNames
     *            The column names, in the order of the values in each row.
     * @return one error message per row, null where the row was appended
     */
    public String[] appendTableData(Object[][] data, Collection<String> columnNames) {
        // Invalid input is reported as a single message rather than one entry per row.
        if ((data == null) || (columnNames == null) || (columnNames.isEmpty())) {
            return new String[] {
                "Data is null"
            };
        }

        // Has one slot per input row. A slot stays null when that row was appended.
        String[] errors = new String[data.length];
        // Auto numbering continues after the existing rows: with four rows present, the next
        // keyless row gets "ROW-4".
        int rowCount = this.tableData.size();
        int rowIndex = 0;
        for (Object[] rowData : data) {
            System.out.println("Appending Data Row : " + rowCount);
            // A failing row is logged and recorded in errors, and the remaining rows are still
            // processed. The row is stored only after its key is complete.
            try {
                /**
                 * Set up a new RowData for this table row.
                 */
                RowData row = new RowData();

                // Recreate the keys buffer.
                int i = 0;
                StringBuffer keyBuffer = new StringBuffer();
                for (String colName : columnNames) {
                    // A row shorter than columnNames throws here and lands in errors. Values
                    // beyond the column count are ignored.
                    Object value = rowData[i];
                    ++i;
                    row.cellData.put(colName, value);
    
                    if (keyColumns.contains(colName)) {
                        String valString = (value == null) ? "null" : value.toString();
                        keyBuffer.append(valString);
                        keyBuffer.append(KEY_DELIMITER);
                    }
                }
                String key = keyBuffer.toString();
                if (key.isEmpty()) {
                    key = AUTO_KEY + rowCount;
                    ++rowCount;
                } else if (key.endsWith(KEY_DELIMITER)) {
                    int last = key.lastIndexOf(KEY_DELIMITER);
                    key = key.substring(0, last);
                }
                // Only rows added here get their key field set. Rows read from a Config keep "".
                row.key = key;
                // A duplicate key replaces the earlier row but keeps its original position in the
                // map.
                this.tableData.put(key, row);
            } catch (Throwable e) {
                Log.error(CLASS_NAME, "appendTableData", "Error creating table data.", e);
                errors[rowIndex] = e.getMessage();
            }
            ++rowIndex;
        }
        
        Log.debug(CLASS_NAME, "appendTableData", "Appended Table Data from Object Array of length : " + data.length + "; Columns : " + columnNames + "; Final ConfigTableData : " + this);
        
        return errors;
    }

    /*******************************************************************************
     * Main method, for testing.
     ******************************************************************************/

    /**
     * @param args
     */
    public static void main(String[] args) {

        // Sends all log levels to the console so the debug dumps of each step are visible.
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        Log.setLogLevel(Level.ALL);
        Log.addHandler(handler);

        testNullInit();
        testNoKeys();

    }
    
    /**
     * Exercises auto keys through building, converting to Config, reading back and appending.
     */
    public static void testNoKeys() {
        System.out.println("\n*************************************\n");
        System.out.println("\nTESTING TABLE WITH NO KEY COLUMNS\n");
        
        List<String> colNames = new ArrayList<String>();
        colNames.add("COL_1");
        colNames.add("COL_2");
        colNames.add("COL_3");
        
        Object[][] data =
            {
                    { "R1C1", "R1C2", "R1C3" },
                    { "R2C1", "R2C2", "R2C3" },
                    { "R3C1", "R3C2", "R3C3" },
                    { "R4C1", "R4C2", "R4C3" } };

        Object[][] appendData =
            { { "R5C1", "R5C2", "R5C3" }, { "R6C1", "R6C2", "R6C3" }, };

        System.out.println("\nRaw Data : \n" + data + "\n\n");
        
        ConfigTableData tableData = ConfigTableData.createTableData(data, colNames, null);
        System.out.println("\nConfig Table Data : \n" + tableData + "\n\n");
        
        Config config = tableData.toConfig();
        Config tableConfig0 = (Config) config.getValue();
        System.out.println("\nConverted to Config - table Config : \n" + tableConfig0.toString(true) + "\n\n");

        // Back to data (containing the new data) and back to config.
        ConfigTableData backToData = new ConfigTableData(config, null);
        backToData.appendTableData(appendData, colNames);
        System.out.println("\nAppended Data : \n" + backToData + "\n\n");
        
        Config backToConfig = backToData.toConfig();
        Config tableConfig = (Config) backToConfig.getValue();
        System.out.println("\nBack to Config - tableConfig : \n" + tableConfig.toString(true) + "\n\n");
        
        System.out.println("\n*************************************\n");
    }
    
    /**
     * Exercises a table built with no config, where every column is a key column, then a read back
     * with no key columns.
     */
    public static void testNullInit() {
        System.out.println("\n*************************************\n");
        System.out.println("\nTESTING TABLE WITH NULL INIT\n");
        
        List<String> colNames = new ArrayList<String>();
        colNames.add("COL_1");
        colNames.add("COL_2");
        colNames.add("COL_3");
        
        Object[][] data =
            {
                    { "R1C1", "R1C2", "R1C3" },
                    { "R2C1", "R2C2", "R2C3" },
                    { "R3C1", "R3C2", "R3C3" },
                    { "R4C1", "R4C2", "R4C3" } };

        Object[][] appendData =
            { { "R5C1", "R5C2", "R5C3" }, { "R6C1", "R6C2", "R6C3" }, };

        /**
         * First, create a config table data with null init, then append data.
         * This captures the test case where the table does not already exist,
         * but rows are added to it.
         */
        ConfigTableData tableData = new ConfigTableData(null, colNames);
        System.out.println("\nConfig Table Data created from NUll config : \n" + tableData + "\n");
        tableData.appendTableData(data, colNames);
        System.out.println("\nConfig Table Data after appending 4 rows : \n" + tableData + "\n");
        
        Config config = tableData.toConfig();
        Config tableConfig0 = (Config) config.getValue();
        System.out.println("\nConverted to Config - table Config : \n" + tableConfig0.toString(true) + "\n\n");

        // Back to data (containing the new data) and back to config.
        ConfigTableData backToData = new ConfigTableData(config, null);
        backToData.appendTableData(appendData, colNames);
        System.out.println("\nAppended Data : \n" + backToData + "\n\n");
        
        Config backToConfig = backToData.toConfig();
        Config tableConfig = (Config) backToConfig.getValue();
        System.out.println("\nBack to Config - tableConfig : \n" + tableConfig.toString(true) + "\n\n");
        
        System.out.println("\n*************************************\n");
    }

}
