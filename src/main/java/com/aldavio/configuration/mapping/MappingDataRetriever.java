/*
 * Turns the custom mapping table kept as a child of a config into a map from each row's key-column
 * value to that row's other values. The config is either passed in or fetched from CacheManager by
 * config description key and mapping instance, with the store consulted when that key is not among
 * the cached ones. The stored MappingData is not handed out itself: getMappingData returns a new
 * MappingData built from the getCopy results of its metadata and grid data.
 */
package com.aldavio.configuration.mapping;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.cache.data.CacheManager;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;

import configdescriptor.CustomMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MappingDataRetriever {

	public static Map<Object, List<Object>> getKeyValuePairs(String cdKey, String mappingInstance)
			throws Exception {
		MappingData mappingData = getMappingData(cdKey, mappingInstance);
		return getKeyValuePairs(mappingData);
	}

	public static Map<Object, List<Object>> getKeyValuePairs(Config mainConfig) throws Exception {
		MappingData mappingData = getMappingData(mainConfig);
		return getKeyValuePairs(mappingData);
	}

	/**
	 * Entries follow row order because of the LinkedHashMap. A row lacking the key column is
	 * stored under null, and a later row with the same key value replaces the earlier one. Values
	 * keep the order in which the row's own map yields them: key column ID and row {ID=7, NAME=a,
	 * CODE=b} give 7 -> [a, b] when the row map iterates in that order.
	 */
	public static Map<Object, List<Object>> getKeyValuePairs(MappingData mappingData) throws Exception {

		Map<Object, List<Object>> keyValuePairs = new LinkedHashMap<Object, List<Object>>();

		// A missing table gives an empty map, not null.
		if (mappingData == null) {
			return keyValuePairs;
		}

		MetaData meta = mappingData.getMetadata();
		String keyColumnName = meta.getKeyColumn();

		for (GridData.Row row : mappingData.getGridData().getAllRows()) {
			Object keyColumnValue = null;
			List<Object> values = new ArrayList<Object>();

			for (Map.Entry<String, Object> rowEntry : row.getRowData().entrySet()) {

				if (rowEntry.getKey().equals(keyColumnName)) {
					keyColumnValue = rowEntry.getValue();
				}
				else {
					values.add(rowEntry.getValue());
				}
			}

			keyValuePairs.put(keyColumnValue, values);
		}

		return keyValuePairs;
	}

	public static MappingData getMappingData(Config mainConfig)
			throws Exception {

		Config customMappingTableConfig = mainConfig
				.getChild(CustomMapping.tableName);

		if (customMappingTableConfig == null) {
			return null;
		}

		Object value = customMappingTableConfig.getValue();
		// instanceof is false for null, so a child with no value also throws here.
		if (!(value instanceof MappingData)) {
			throw new Exception(
					"Found Custom Mapping Table value of unexpected type : "
							+ (value == null ? "null" : value.getClass().getName()));
		}
		return getCopy((MappingData) value);
	}

	public static MappingData getMappingData(String cdKey, String mappingInstance)
			throws Exception {

		boolean fallThruToDB = false;
		// The fall-through flag is true only when cdKey is not in the cached set.
		if (!CacheManager.getCachedCDs().contains(cdKey)) {
			fallThruToDB = true;
		}

		Config mainConfig = CacheManager.getInstance().getConfig(cdKey, mappingInstance, fallThruToDB);

		if (mainConfig == null) {
			return null;
		}
		return getMappingData(mainConfig);
	}

	/**
	 * Loads straight through the config manager, without CacheManager.
	 */
	public static Config getConfig(String cdKey, String mappingInstance)
			throws Exception {
		IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();

		return mgr.loadConfig(new ConfigPath(cdKey, mappingInstance));
	}

	/**
	 * A null source, or null parts of it, leave the matching fields of the new MappingData unset.
	 */
	private static MappingData getCopy(MappingData source) {

		MappingData copy = new MappingData();

		if (source != null) {
			GridData gridData = source.getGridData();
			MetaData metaData = source.getMetadata();

			if(metaData != null) {
				copy.setMetadata(metaData.getCopy());
			}

			if (gridData != null) {
				copy.setGridData(gridData.getCopy());
				GridData copiedGridData = copy.getGridData();

				StringBuffer buffer = new StringBuffer();

				if (copiedGridData != null && copiedGridData.getRows() != null) {
					for (GridData.Row row : copiedGridData.getRows()) {
						buffer.append(row.toString());
					}
					buffer.append("\n");
				}
			}
		}

		return copy;
	}


	/**
	 * Sets the database connection system properties, then runs one lookup; any Throwable is
	 * printed.
	 */
	public static void main(String[] args) {

		try {

			System.setProperty("DB_URL", "jdbc:oracle:thin:@XXX.XXX.X.XXX:1521:PTS");
			System.setProperty("DB_User", "dbuser");
			System.setProperty("DB_Password", "XXXXXX");

			System.out.println("Getting value for key1 from Mapping Instance TEST...");
			getKeyValuePairs("TEST", "key1");

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
