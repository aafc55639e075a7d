/*
 * Keeps one lazily created manager holding a map from migration key to status, read once from the
 * object stored under GLOBAL and config_migration. Lookups use the in-memory map and never reload
 * it, so if the first load failed they answer null or false until a save reloads it. Every save
 * writes the whole map back.
 */
package com.aldavio.configuration.migration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.aldavio.configuration.data.ConfigMigrationStatus;

import java.util.HashMap;
import java.util.Map;

public class ConfigMigrationManager {
	private static ConfigMigrationManager instance;
	private Map<String, ConfigMigrationStatus> migrationStatusMap;

	private ConfigMigrationManager() {
		migrationStatusMap = loadAllMigrationStatus();
	}

	/**
	 * Synchronized so concurrent first calls build only one instance and load the map once.
	 */
	public static synchronized ConfigMigrationManager getInstance() {
		if (instance == null) {
			instance = new ConfigMigrationManager();
		}
		return instance;
	}

	public void saveMigrationStatus(String migrationKey, boolean isMigrationSuccessful) throws Exception {
		saveMigrationStatus(migrationKey, new ConfigMigrationStatus(isMigrationSuccessful));
	}

	public void saveMigrationStatus(String migrationKey, ConfigMigrationStatus migrationStatus) throws Exception {
		// Retries the load that may have failed at construction; the status is added only if that
		// retry works.
		if (migrationStatusMap == null) {
			migrationStatusMap = loadAllMigrationStatus();
			if (migrationStatusMap == null) {
				throw new Exception("Migration status map could not be loaded");
			}
		}
		// The whole map is stored, not just this entry, replacing the saved object.
		migrationStatusMap.put(migrationKey, migrationStatus);
		ConfigUtilFactory.getInstance().saveObject("GLOBAL", "config_migration",
				"config_migration", this.migrationStatusMap);
	}

	public ConfigMigrationStatus getMigrationStatus(String migrationKey) {
		if (this.migrationStatusMap == null) {
			return null;
		}
		return this.migrationStatusMap.get(migrationKey);
	}

	/**
	 * An unknown key and an unloaded map both count as not successful.
	 */
	public boolean isMigrationSuccessful(String migrationKey) {
		boolean isMigrationSuccesful = false;
		ConfigMigrationStatus migrationStatus = getMigrationStatus(migrationKey);
		if (migrationStatus != null) {
			isMigrationSuccesful = migrationStatus.isMigrationSuccessful();
		}
		return isMigrationSuccesful;
	}

	/**
	 * A load failure gives null and a stored value that is not a Map gives an empty map, so every
	 * migration reads as not done.
	 */
	private Map<String, ConfigMigrationStatus> loadAllMigrationStatus() {
		Map<String, ConfigMigrationStatus> migrationStatusMap = new HashMap<String, ConfigMigrationStatus>();
		try {
			Object migrationObj = ConfigUtilFactory.getInstance().loadObject("GLOBAL",
					"config_migration", "config_migration");
			if (migrationObj instanceof Map) {
				// Unchecked cast: neither keys nor values are checked.
				migrationStatusMap = (Map<String, ConfigMigrationStatus>) migrationObj;
			}
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "loadAllMigrationStatus",
					"Exception occurred while loading migration status map from DB : " + e);
			return null;
		}
		return migrationStatusMap;
	}
}
