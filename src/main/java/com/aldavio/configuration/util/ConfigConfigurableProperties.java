package com.aldavio.configuration.util;

import com.indigo.utils.properties.PropertyFile;
import com.indigo.utils.properties.configuration.ConfigurationPropertyConfigurations;
import com.aldavio.configuration.data.ConfigConstants;

/**
 * Each call reads the property again, so no value is cached here.
 */
public class ConfigConfigurableProperties
{
    public static boolean isDefaultRMIExportConfigured()
    {
        ConfigConstants.CONFIGURABLE_PROPERTY defaultRMIExport = ConfigConstants.CONFIGURABLE_PROPERTY.DEFAULT_CONFIG_RMI_EXPORT;
        // Falls back to the enum's default when the key is not set.
        return PropertyFile.getInstance().getBoolean(defaultRMIExport.getValue(),
                defaultRMIExport.getDefaultBooleanValue());
    }
    
    public static boolean isEnableCacheConfigManager()
    {
        ConfigConstants.CONFIGURABLE_PROPERTY enableCacheConfigManager = ConfigConstants.CONFIGURABLE_PROPERTY.ENABLE_CACHED_CONFIG_MANAGER;
        return PropertyFile.getInstance().getBoolean(enableCacheConfigManager.getValue(),
                enableCacheConfigManager.getDefaultBooleanValue());
    }

    /**
     * Determines whether configuration should be auto-migrated, with respect to
     * the setting in the main properties file.
     */
    public static boolean shouldPerformConfigAutoMigration()
    {
    	ConfigConstants.CONFIGURABLE_PROPERTY performConfigAutoMigration = ConfigConstants.CONFIGURABLE_PROPERTY.PERFORM_CONFIG_AUTO_MIGRATION;
    	return PropertyFile.getInstance().getBoolean(performConfigAutoMigration.getValue(),
    			performConfigAutoMigration.getDefaultBooleanValue());
    }
    
    /**
     * Checks whether LoadConfigDescription feature is ON (based on the 
     * ConfigConstants.SYSTEM_PROPERTY.LOAD_CONFIGDESCRIPTION_PROPERTIES System property, on by default). 
     */    
    public static boolean isLoadConfigDescriptionOn()
    {
        // Read from a JVM system property, not the properties file. Unset means true, and any
        // value other than "true" (case-insensitive) means false.
        final String prop = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.LOAD_CONFIGDESCRIPTION_PROPERTIES.getValue(), "true");
        return Boolean.valueOf(prop);
    }    
    
    /**
     * Used to determine whether EDT violation on RMI should be logged  
     * @return true if EDT violation should be logged on RMI
     */
    public static boolean logConfigEDTViolations()
    {
        // Off unless set explicitly.
        return PropertyFile.getInstance().getBoolean(
            ConfigurationPropertyConfigurations.CONFIGURATION_PROPERTY.LOG_EDT_VIOLATION_ON_RMI.getKey(),
            /* defaultValue */false
        );
    }
    
    public static boolean logClientDetails()
    {
        return PropertyFile.getInstance().getBoolean(
                ConfigConstants.CONFIGURABLE_PROPERTY.LOG_CLIENT_REQUESTS.getValue(),
                false
            );
    }
}
