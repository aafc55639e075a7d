package com.aldavio.configuration.util;

import com.aldavio.configuration.ConfigDescription;

/**
 * Implementations import the configs of one config description and report the outcome as a
 * ConfigImportResult.
 */
public interface IConfigImporter {
    /**
     * Imports the configs for the given config description.
     * @param latestConfig
     * @return the result of the import
     * @throws Exception
     */
    ConfigImportResult importConfigs(ConfigDescription latestConfig) throws Exception;
}
