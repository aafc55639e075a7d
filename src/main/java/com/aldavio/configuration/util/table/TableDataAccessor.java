package com.aldavio.configuration.util.table;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.cache.data.CacheManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.table.data.ConfigTableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class TableDataAccessor implements ITableDataAccessor {
	public static final String CLASS_NAME = TableDataAccessor.class.getName();

	/**
	 * The accessor keeps no instance fields, so one shared instance serves all callers.
	 */
	private static TableDataAccessor INSTANCE = new TableDataAccessor();

	public static TableDataAccessor getInstance() {
		return INSTANCE;
	}

	private TableDataAccessor() {
	}

	/**
	 * This method will return data in a form easily readable as tables
	 * 
	 * @param mainConfig
	 *            : a populuated config instance
	 * @param cdKey
	 *            : The CD key of the main config description
	 * @param tablePropertyName
	 *            : The table property under the main config
	 * @return the table data, or null if the main config is null or loading fails
	 */
	public ConfigTableData getData(Config mainConfig, String cdKey, String tablePropertyName) {
		if (mainConfig == null)
			return null;

		try {
			ConfigDescription mainCd = ConfigManagerFactory.getInstance().getConfigManager()
					.getConfigDescription(cdKey);
			// Key columns are null when the description has no such table, and that null is passed
			// to ConfigTableData as it is.
			List<String> keyColumnNames = getKeyColumns(mainCd, tablePropertyName);
			Config tablePropertyConfig = mainConfig.getChild(tablePropertyName);
			return new ConfigTableData(tablePropertyConfig, keyColumnNames);
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getData", "Failed getting config table data for cdKey : " + cdKey + "; instance : "
					+ mainConfig.getId() + "; table : " + tablePropertyName, e);
			return null;
		}
	}

	/**
	 * This method will return data in a form easily readable as tables
	 * 
	 * @param cdKey
	 *            : The CD key of the main config description
	 * @param instanceName
	 *            : The instance name that we are looking for
	 * @param tablePropertyName
	 *            : The table property under the main config
	 * @return the table data, or null if no config is found or loading fails
	 */
	public ConfigTableData getData(String cdKey, String instanceName, String tablePropertyName) {
		try {
			Config mainConfig = getMainConfig(cdKey, instanceName);
			// A null main config is handled by the overload, which returns null.
			return getData(mainConfig, cdKey, tablePropertyName);
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getData", "Failed getting config table data for cdKey : " + cdKey + "; instance : "
					+ instanceName + "; table : " + tablePropertyName, e);
			return null;
		}
	}

	/**
	 * This method will return data in a form easily readable as tables
	 * 
	 * @param cdKey
	 *            : The CD key of the main config description
	 * @param instanceName
	 *            : The instance name that we are looking for
	 * @param tablePropertyName
	 *            : The table property under the main config
	 * @param keyColumnNames
	 *            : Key column names of the table
	 * @return the table data, or null if no config is found or loading fails
	 */
	public ConfigTableData getData(String cdKey, String instanceName, String tablePropertyName,
			List<String> keyColumnNames) {
		try {
			Config mainConfig = getMainConfig(cdKey, instanceName);
			if (mainConfig == null) {
				return null;
			} else {
				Config tableConfig = mainConfig.getChild(tablePropertyName);
				// Key columns come from the caller rather than from the description's isKeyColumn
				// flags.
				return new ConfigTableData(tableConfig, keyColumnNames);
			}
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getData", "Failed getting config table data for cdKey : " + cdKey + "; instance : "
					+ instanceName + "; table : " + tablePropertyName, e);
			return null;
		}
	}

	/**
	 * Key columns are the table's child descriptions whose isKeyColumn custom property is Boolean
	 * true; any other value, including the string "true", is ignored. Order follows the
	 * description's children. Returns null, not an empty list, when the table description or its
	 * children are missing, and an empty list when no column is flagged.
	 */
	private List<String> getKeyColumns(ConfigDescription mainCd, String tablePropertyName) {
		List<String> keyColumnNames = new ArrayList<String>();
		ConfigDescription tableCd = mainCd.getChild(tablePropertyName);
		if (tableCd == null || tableCd.getChildren() == null)
			return null;

		for (ConfigDescription colCd : tableCd.getChildren()) {
			Object keyColProperty = colCd.getCustomProperty("isKeyColumn");
			if (keyColProperty != null && keyColProperty instanceof Boolean) {
				Boolean isKey = (Boolean) keyColProperty;
				if (isKey) {
					keyColumnNames.add(colCd.getKey());
				}
			}
		}

		return keyColumnNames;
	}

	// Without an instance name, the first cached config for the key is used
	private Config getMainConfig(String cdKey, String instanceName) throws Exception {
		// Returns null when nothing is found, so every caller has to handle a null main config.
		Config mainConfig = null;
		if (instanceName != null) {
			mainConfig = CacheManager.getInstance().getConfig(cdKey, instanceName, true);
		} else {
			Set<Config> configSet = CacheManager.getInstance().getConfigs(cdKey, true);
			if (configSet != null && !CollectionUtils.isEmpty(configSet)) {
				return configSet.iterator().next();
			}
		}
		return mainConfig;
	}

	private List<String> getAllColumns(ConfigDescription mainCd, String tablePropertyName) {
		List<String> colNames = new ArrayList<String>();
		ConfigDescription tableCd = mainCd.getChild(tablePropertyName);
		if (tableCd == null || tableCd.getChildren() == null)
			return null;

		for (ConfigDescription colCd : tableCd.getChildren()) {
			colNames.add(colCd.getKey());
		}
		return colNames;
	}

	/**
	 * NOTE: This will replace all existing data.
	 * 
	 * @param cdKey
	 *            : config description key of the main config file
	 * @param instanceName
	 *            : name of the config file instance (can be null)
	 * @param tablePropertyName
	 *            : the name of the property under main config which has the table as its type. e.g. "properties" if the
	 *            key for the table is "simRules=properties"
	 * @param data
	 *            : Data as two dimensional array
	 * @param columnNames
	 *            : column names of the data (all columns of the table if null)
	 * @return String[] : array with one (empty) entry per data row, or null on failure
	 */
	public String[] replaceData(String cdKey, String instanceName, String tablePropertyName, Object[][] data,
			Collection<String> columnNames) {
		// data.length is read before the try block, so a null data array throws
		// NullPointerException to the caller instead of being logged and turned into a null
		// result.
		String[] result = new String[data.length];

		try {
			IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
			Config mainConfig = getMainConfig(cdKey, instanceName);
			// When nothing is found for the key or instance, a new main config is built here, so
			// this call creates the config as well as updating it.
			if (mainConfig == null) {
				mainConfig = new Config();
				mainConfig.setKey(cdKey);
				mainConfig.setId(ConfigHelper.getConfigDescriptionLastPath(cdKey));
			}

			Log.debug(CLASS_NAME, "appendData", "Main Config loaded : " + mainConfig.toString(true));

			ConfigDescription mainCd = mgr.getConfigDescription(cdKey);

			// A null column list means the data covers every column of the table description, in
			// its child order. The list can still be null if the description has no such table.
			if (columnNames == null) {
				columnNames = getAllColumns(mainCd, tablePropertyName);
			}

			List<String> keyColumnNames = getKeyColumns(mainCd, tablePropertyName);

			Config tablePropertyConfig = mainConfig.getChild(tablePropertyName);
			if (tablePropertyConfig != null) {
				// Emptying the existing rows before appending is what makes this a replace, since
				// appendDataToConfig only adds to what the table config already holds.
				tablePropertyConfig.getChildren().clear();
			} else {
				tablePropertyConfig = new Config();
				tablePropertyConfig.setKey(tablePropertyName);
			}

			Config newConfig = appendDataToConfig(tablePropertyConfig, data, columnNames, keyColumnNames);
			Config newTableConfig = (Config) newConfig.getValue();

			Log.debug(CLASS_NAME, "appendData", "New Table Config : " + newTableConfig.toString(true)
					+ "; Appended Data : " + data);

			// Save updated config
			mainConfig.removeChild(tablePropertyName);
			// The old child was removed just above so the rebuilt table takes its place rather
			// than being added next to it.
			mainConfig.addChild(newConfig);

			Log.debug(CLASS_NAME, "appendData", "Main Config being saved : " + mainConfig.toString(true));
			// Saving must come before the cache reload below, otherwise the cache would be
			// refreshed from the previously stored config.
			mgr.saveConfig(mainConfig);

			Log.debug(CLASS_NAME, "appendData", "Done appending data and saving new config");

			// Reload cached configs
			CacheManager.getInstance().reloadConfigs(cdKey);

			Log.debug(CLASS_NAME, "appendData", "New config reloaded in cache (if it is a cached config)");

			
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getData",
					"Failed getting config table data for cdKey : " + cdKey + "; instance : " + instanceName
							+ "; table : " + tablePropertyName, e);
			return null;
		}

		return result;
	}

	/**
	 * Appends to existing data of the table config.
	 * 
	 * @param cdKey
	 *            : config description key of the main config file
	 * @param instanceName
	 *            : name of the config file instance (can be null)
	 * @param tablePropertyName
	 *            : the name of the property under main config which has the table as its type. e.g. "properties" if the
	 *            key for the table is "simRules=properties"
	 * @param data
	 *            : Data as two dimensional array
	 * @param columnNames
	 *            : column names of the data (all columns of the table if null)
	 * @return String[] : array with one (empty) entry per data row, or null on failure
	 */
	public String[] appendData(String cdKey, String instanceName, String tablePropertyName, Object[][] data,
			Collection<String> columnNames) {
		String[] result = new String[data.length];

		try {
			IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
			Config mainConfig = getMainConfig(cdKey, instanceName);
			if (mainConfig == null) {
				mainConfig = new Config();
				mainConfig.setKey(cdKey);
				mainConfig.setId(ConfigHelper.getConfigDescriptionLastPath(cdKey));
			}

			Log.debug(CLASS_NAME, "appendData", "Main Config loaded : " + mainConfig.toString(true));

			ConfigDescription mainCd = mgr.getConfigDescription(cdKey);

			if (columnNames == null) {
				columnNames = getAllColumns(mainCd, tablePropertyName);
			}

			List<String> keyColumnNames = getKeyColumns(mainCd, tablePropertyName);

			Config tablePropertyConfig = mainConfig.getChild(tablePropertyName);
			// An existing table keeps its rows and the new data is added to them; otherwise an
			// empty table property is created under tablePropertyName.
			if (tablePropertyConfig != null) {
				Config oldTableConfig = (Config) tablePropertyConfig.getValue();
			} else {
				tablePropertyConfig = new Config();
				tablePropertyConfig.setKey(tablePropertyName);// If it doesn't exist, create it
			}

			// The returned Config is a new table property built from the table data, and it
			// replaces the old one in the main config.
			Config newConfig = appendDataToConfig(tablePropertyConfig, data, columnNames, keyColumnNames);
			Config newTableConfig = (Config) newConfig.getValue();

			// Save updated config
			mainConfig.removeChild(tablePropertyName);
			mainConfig.addChild(newConfig);

			Log.debug(CLASS_NAME, "appendData", "Main Config being saved : " + mainConfig.toString(true));
			mgr.saveConfig(mainConfig);

			Log.debug(CLASS_NAME, "appendData", "Done appending data and saving new config");

			// Reload cached configs
			CacheManager.getInstance().reloadConfigs(cdKey);

			Log.debug(CLASS_NAME, "appendData", "New config reloaded in cache (if it is a cached config)");

			
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getData",
					"Failed getting config table data for cdKey : " + cdKey + "; instance : " + instanceName
							+ "; table : " + tablePropertyName, e);
			return null;
		}

		return result;
	}

	/**
	 * The passed table config is the starting content; the rows are appended through
	 * ConfigTableData and the result comes back as a fresh Config from toConfig.
	 */
	private Config appendDataToConfig(Config tablePropertyConfig, Object[][] dataToAppend, Collection<String> columnNames,
			Collection<String> keyColumnNames) {
		
		Log.debug(CLASS_NAME, "appendDataToConfig", "Going to append data. ColumnNames : " + columnNames
				+ "; \n Key Columns : " + keyColumnNames);
		ConfigTableData tableData = new ConfigTableData(tablePropertyConfig, keyColumnNames);
		tableData.appendTableData(dataToAppend, columnNames);

		return tableData.toConfig();
	}

	/**
	 * Not supported yet; always throws UnsupportedOperationException.
	 * 
	 * @param cdKey
	 *            : config description key of the main config file
	 * @param instanceName
	 *            : name of the config file instance (can be null)
	 * @param tablePropertyName
	 *            : the name of the property under main config which has type=properties e.g. "properties" of key
	 *            "simRules=properties"
	 * @param data
	 */
	public Map<String, String> removeData(String cdKey, String instanceName, String tablePropertyName,
			Map<String, Object[]> data) {
		throw new UnsupportedOperationException("Coming soon...");
	}

	/**
	 * clear All the data of the table
	 * 
	 * @param cdKey
	 *            : config description key of the main config file
	 * @param instanceName
	 *            : name of the config file instance (can be null)
	 * @param tablePropertyName
	 *            : the name of the property under main config which has type=properties e.g. "properties" of key
	 *            "simRules=properties"
	 * @return always null
	 */
	public Map<String, String> clearAllData(String cdKey, String instanceName, String tablePropertyName) {

		try {
			IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
			Config mainConfig = getMainConfig(cdKey, instanceName);
			
			// With no config for the key, mainConfig is null here; the call fails, and the method
			// logs and returns null.
			mainConfig.removeChild(tablePropertyName);
			
			// The table property is replaced by one holding only its key and no rows, so the table
			// still exists but is empty.
			Config emptyTablePropertyConfig = new Config();
			emptyTablePropertyConfig.setKey(tablePropertyName);
			
			mainConfig.addChild(emptyTablePropertyConfig);
			
			
			Log.debug(CLASS_NAME, "appendData", "Main Config being saved : " + mainConfig.toString(true));
			mgr.saveConfig(mainConfig);
			
			
			
			Log.debug(CLASS_NAME, "appendData", "Done appending data and saving new config");
			
			// Reload cached configs
			CacheManager.getInstance().reloadConfigs(cdKey);
			
			Log.debug(CLASS_NAME, "appendData", "New config reloaded in cache (if it is a cached config)");
			
			
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getData",
					"Failed getting config table data for cdKey : " + cdKey + "; instance : " + instanceName
							+ "; table : " + tablePropertyName, e);
			return null;
		}

		
		// Null is returned on success as well as on failure, so callers cannot tell the two apart
		// from the result.
		return null;
	}

	

}
