package com.aldavio.configuration.util;

import com.aldavio.configuration.Config;

import java.util.Collections;
import java.util.Set;

/**
 * Contains the results of importing Configs
 *
 */
public class ConfigImportResult {
    private Set<Config> configs;
    private Set<String> failedConfigReasons;
    
    public ConfigImportResult()
    {
        // Shared immutable empty sets.
        this(Collections.EMPTY_SET, Collections.EMPTY_SET);
    }
    
    public ConfigImportResult( Set<Config> configs, Set<String> failedConfigReasons)
    {
        // The sets are stored without copying. The getters return read-only views, but the caller
        // can still change the contents.
        this.configs = configs;
        this.failedConfigReasons = failedConfigReasons;
    }

    /**
     * @return the configs that were successfully imported
     */
    public Set<Config> getConfigs()
    {
        return Collections.unmodifiableSet(this.configs);
    }

    /**
     * @return the reasons why some configs were not able to be imported
     */
    public Set<String> getFailedConfigReasons()
    {
        return Collections.unmodifiableSet(this.failedConfigReasons);
    }

}
