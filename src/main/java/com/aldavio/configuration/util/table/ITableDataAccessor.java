package com.aldavio.configuration.util.table;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.util.table.data.ConfigTableData;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for CRUD operations on the table data. </p> Implementations of this interface should
 * always insert at the end of the table when add method is called
 */
public interface ITableDataAccessor {
  /**
   * Returns all the table data for the specified config path and tableKey
   * 
   * @param key the configKey
   * @param id the configId
   * @param tableKey the tableKey
   * @return the data in the table for the specified config path
   */
  public ConfigTableData getData(String key, String id, String tableKey);


  /**
   * Returns merged table data for the specified tableKey for the specified config and its parent
   * configs.
   * 
   * @param config the leaf node config
   * @param tableKey
   * @param mergeKey
   * @return the merged table data for the config.
   */
  public ConfigTableData getData(Config config, String tableKey, String mergeKey);


  /**
   * Adds rows to table
   * 
   * @param key the configKey
   * @param id the configId
   * @param tableKey the tableKey
   * @param values the data to be inserted in the table
   * @param rowKeys the keys of the rows, this param can be used by the implementations to detect
   *        duplicate rows. If specified as null, values are inserted without checking for
   *        duplication. Also, if specified, make sure number of rows in rowKeys matches the number
   *        of values being passed.
   * @return the keys of the rows that were inserted successfully.
   */
  public String[] appendData(String key, String id, String tableKey, Object[][] values, Collection<String> rowKeys);


  /**
   * Replaces data in the table with the specified data
   * 
   * @param key configKey
   * @param id configId
   * @param tableKey the tableKey
   * @param values the new data as 2D array.
   * @return a collection of new keys for each of the row that is inserted
   */
  public String[] replaceData(String key, String id, String tableKey, Object[][] values, Collection<String> rowKeys);


  /**
   * Removes the specified rows from the table.
   * 
   * @param key
   * @param id
   * @param tableKey
   * @param rowKeysToValues map of row keys to values of the rows to delete.
   * @return a map of the keys for the rows that were removed successfully, to the their values.
   *         This should exactly match the list of rowKeysToValues map that was passed as an
   *         argument. For rows that were not successfully removed, they should not be reported in
   *         this map.
   */
  public Map<String, String> removeData(String key, String id, String tableKey, Map<String, Object[]> rowKeysToValues);


  /**
   * Removes/Clears all the data/rows from the table.
   * 
   * @param key
   * @param id
   * @param tableKey
   * @return a map of the keys for the rows that were removed successfully, to the their values.
   *         For rows that were not successfully removed, they should not be reported in this map.
   */
  public Map<String, String> clearAllData(String key, String id, String tableKey);
}
