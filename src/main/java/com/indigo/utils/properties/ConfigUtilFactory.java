package com.indigo.utils.properties;

/**
 * Gives the process's configuration store.
 */
public final class ConfigUtilFactory {

    private ConfigUtilFactory() {
    }

    /**
     * @return the store of the database set by DB_URL, DB_User and DB_Password
     * @throws IllegalArgumentException when DB_URL is not set
     */
    public static IConfigUtil getInstance() {
        return ConfigUtil.getDefaultInstance();
    }
}
