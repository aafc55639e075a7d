/*
 * Supplies IConfigManager instances, either a default one or one built for a given database URL,
 * user and password.
 */
package com.aldavio.configuration;

/**
 * Factory that yields {@code IConfigManager} instance.
 *
 * 
 */
public interface IConfigManagerFactory {

    public IConfigManager getConfigManager() throws Exception;

    public abstract IConfigManager getConfigManager(final String databaseUrl, final String databaseUser,
        final String databasePassword) throws Exception;
}
