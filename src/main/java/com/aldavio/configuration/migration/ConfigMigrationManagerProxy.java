/*
 * Hands out the config migration service under one registry name. In a server process it comes
 * from the local registry, and a first miss registers a new PropertiesMigrationManager and looks
 * again; elsewhere it is fetched as a remote object. Registering and removing act only in a server
 * process.
 */
package com.aldavio.configuration.migration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.io.RegistrySource;
import com.aldavio.io.RemoteObjectSource;

public class ConfigMigrationManagerProxy {
	private static final String CLASS_NAME = "ConfigMigrationManagerProxy";
	private static final String CONFIG_MIGRATION_MANAGER = "CONFIG_MIGRATION_MANAGER";

	public static IConfigMigrationManager getConfigMigrationManager() {
		IConfigMigrationManager manager = null;
		
		if (PropertyFile.getInstance().isServer()) {
			manager = (IConfigMigrationManager) RegistrySource.getRegistry().get(CONFIG_MIGRATION_MANAGER);

			if (manager == null) {
				Log.info(CLASS_NAME, "getConfigMigrationManager", "Config Migration Manager not available on the server, attempting to register the service");
				registerConfigMigrationManager();
				// If registration failed it was only logged, so in a server process this can still
				// return null.
				manager = (IConfigMigrationManager) RegistrySource.getRegistry().get(CONFIG_MIGRATION_MANAGER);
			}
		} else {
			manager = (IConfigMigrationManager) RemoteObjectSource.getRemoteObject(CONFIG_MIGRATION_MANAGER,
					IConfigMigrationManager.class);

			// Unlike the server path, a client without the service gets an exception rather than
			// null.
			if (manager == null) {
				throw new RuntimeException("There is no Config Migration Manager registered with the name : "
						+ CONFIG_MIGRATION_MANAGER);
			}
		}
		
		return manager;
	}
	
	public static void registerConfigMigrationManager() {
		if (!PropertyFile.getInstance().isServer()) {
			Log.error(CLASS_NAME, "registerConfigMigrationManager", "Config Migration Manager can be registered only on Server");
			return;
		}

		try {
			// Built on the current config manager and config util instance from their factories.
			IConfigMigrationManager configMigrationManager = new PropertiesMigrationManager(ConfigManagerFactory.getInstance().getConfigManager(),
					ConfigUtilFactory.getInstance());

			Log.info(CLASS_NAME, "registerConfigMigrationManager", "Adding PropertiesMigrationManager to registry source");
			RegistrySource.getRegistry().put(CONFIG_MIGRATION_MANAGER, configMigrationManager);
			Log.info(CLASS_NAME, "registerConfigMigrationManager", "Exported PropertiesMigrationManager successfully");

		} catch (Exception e) {
			// Failures are logged, not rethrown, so callers learn of them only through a null
			// lookup.
			Log.error(CLASS_NAME, "registerConfigMigrationManager", "Unable to add Config Migation Manager to Registry : " + e.getMessage());
			Log.logException(5, e);
		}
	}
	
	public static void unregisterConfigMigrationManager() {
		// Outside a server process this does nothing and logs nothing.
		if (PropertyFile.getInstance().isServer()) {
			RegistrySource.getRegistry().remove(CONFIG_MIGRATION_MANAGER);
			Log.info(CLASS_NAME, "unregisterConfigMigrationManager", "Unregistered Config Migration Manager successfully");
		}
	}
}
