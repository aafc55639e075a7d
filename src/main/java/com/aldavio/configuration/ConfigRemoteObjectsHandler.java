/*
 * Registers the config manager service and then the config migration manager with the RMI
 * registry, and unregisters them in the same order; an exception from the first call skips the
 * second.
 */
package com.aldavio.configuration;

import com.aldavio.configuration.migration.ConfigMigrationManagerProxy;

public class ConfigRemoteObjectsHandler {

	public static void addConfigRMIObjectsToRegistry() throws Exception {
		ConfigManagerProxy.registerConfigManagerService();
		ConfigMigrationManagerProxy.registerConfigMigrationManager();
	}

	public static void removeConfigRMIObjectsFromRegistry() throws Exception {
		ConfigManagerProxy.unregisterConfigManagerService();
		ConfigMigrationManagerProxy.unregisterConfigMigrationManager();
	}
}
