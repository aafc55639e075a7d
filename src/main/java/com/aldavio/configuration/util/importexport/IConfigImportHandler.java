package com.aldavio.configuration.util.importexport;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;

/**
 * Handles an imported config for the given config description.
 */
public interface IConfigImportHandler {
    
    /**
     * Takes an imported config and its description, returns a Config, and may throw any exception.
     */
    public Config handleImport(ConfigDescription importCd, Config config) throws Exception;

}
