/*
 * Serializable holder of a single flag telling whether a config migration succeeded.
 */
package com.aldavio.configuration.data;

import java.io.Serializable;

/**
 * Holds the status of a config migration.
 **/
public class ConfigMigrationStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean isMigrationSuccessful;
	public ConfigMigrationStatus()
	{
		// With no argument, the status starts out as successful.
		this(true);
	}

	public ConfigMigrationStatus(boolean isMigrationSuccessful)
	{
		this.isMigrationSuccessful = isMigrationSuccessful;
	}

	public void setIsMigrationSuccessful(boolean isMigrationSuccessful)
	{
		this.isMigrationSuccessful = isMigrationSuccessful;
	}

	public boolean isMigrationSuccessful()
	{
		return this.isMigrationSuccessful;
	}

}
