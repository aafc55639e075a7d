package com.aldavio.configuration;

/**
 * This interface provides default value for a config. It is invoked at the time
 * of creating default config to get the default value for the config which is
 * based on some dynamic function
 * 
 * 
 */
public interface IDefaultValueProvider {

    /**
     * Called when a default config is created; it may throw.
     */
    public abstract Config getDefaultConfig() throws Exception;

}
