/*
 * Declares the single remote call that migrates properties into the config paradigm, as an RMI
 * Remote interface.
 */
package com.aldavio.configuration.migration;

import java.rmi.Remote;

public interface IConfigMigrationManager extends Remote {
	void migratePropertiesToConfigParadigm() throws Exception;
}
