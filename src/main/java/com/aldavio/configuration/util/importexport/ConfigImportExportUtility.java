package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IConfigManagerFactory;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.LinkedOneToManyMap;
import com.aldavio.library.util.OneToManyMap;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes configs as XML through XStream with custom converters, and keeps the validation
 * errors of the latest import in one static map shared by every instance.
 */
public class ConfigImportExportUtility {

    private static ConfigImportExportUtility instance;
            
    private IConfigManager configManager;
    
    /**
     * errors in the import are populated into this map.
     */
    private static Map<String, String> importErrorsMap = 
    	Collections.synchronizedMap(new LinkedHashMap<String, String>());
    
    private ConfigImportExportUtility(IConfigManager configManager) {
        assert configManager != null;
    	this.configManager = configManager;
    }
    
    /**
     * Only the manager from the first call is kept; later calls return the same instance whatever
     * manager they pass.
     */
    public static ConfigImportExportUtility getInstance(IConfigManager configManager) {
        if (instance == null) {
            instance = new ConfigImportExportUtility(configManager);
        }
    	return instance;
    }
    
    /**
     * These aliases become the element names in the written XML, so renaming one stops files
     * written under the old name from mapping back to their class.
     */
    private static final String CONFIG_CLASS_ALIAS = "config";
    private static final String PERMISSION_PERMISSION_CLASS_ALIAS = "permission";
    
    private static final String CONFIG_COLLECTION_WRAPPER_CLASS_ALIAS = "configuration";
    
    /**
     * Imports all the configurations in the passed file name and saves the relevant configs into the db.
     */
    public void importConfig(String fileName) throws Exception {
    	
    	// The file is parsed through getAllConfigs, so the same existence and readability checks
    	// apply and the previous run's errors are cleared.
    	File configFile = new File(fileName);
        // Get's all the Configs, from the xml, along with their assigned users info
    	ConfigCollectionWrapper configCollection = getAllConfigs(configFile);
        if (configCollection == null) {
            throw new Exception("File " + fileName + " does not contain a config collection");
        }
        OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = configCollection.getAllExtendedConfigsMap();
        // Configs under every key are merged into one set; file order is kept, and a config equal
        // to one already added is dropped. Assigned users are not passed to saveConfig.
        Set<Config> configs = new LinkedHashSet<Config>();
        for(ExtendedConfig extendedConfig : allExtendedConfigsMap.values()) {
        	configs.add(extendedConfig.getConfig());
        }
        // save them into the db
        configManager.saveConfig(configs);
    }

    public void writeConfigsToXML(ConfigDescription cd, Set<ExtendedConfig> extConfigs, String fileNameWithPath) throws Exception {
        Log.info(ConfigImportExportUtility.class.getName(), "writeConfigsToXML", "Started exporting configs to Xml...");
        
        XStream xs = getXmlStream();
        // Create on instance of OneToManyMap
        OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = new LinkedOneToManyMap<String, ExtendedConfig>();
        // Add the set of ExtendedConfigs into the map, against the key.
        allExtendedConfigsMap.put(cd.getKey(), extConfigs);
        // False marks this wrapper as not holding all configs; the mass export passes its own flag
        // instead.
        ConfigCollectionWrapper configCollection = new ConfigCollectionWrapper(allExtendedConfigsMap, 
                                                                               Boolean.valueOf(false));
        
        FileWriter writer = null;
        // The writer is closed in finally so the file is released even when serialization fails;
        // the exception is rethrown unchanged.
        try {
	        writer = new FileWriter(fileNameWithPath);
	        xs.toXML(configCollection, writer);
        }
        catch (Exception e) {
        	throw e;
        }
        finally {
        	if (writer != null) {
        		writer.close();
        	}
        }
        
        Log.info(ConfigImportExportUtility.class.getName(), "writeConfigsToXML", "" + extConfigs + " saved at " + fileNameWithPath);
    }
    
    /**
     * this method will be used for mass export 
     */
    public void writeConfigsToXML(OneToManyMap<String, ExtendedConfig> allConfigsMap, String fileNameWithPath, boolean isAllConfigs) throws Exception {
        Log.info(ConfigImportExportUtility.class.getName(), "writeConfigsToXML", "Started exporting all configs to Xml...");
        
        XStream xs = getXmlStream();
        // Unlike the single-description export, the caller's map is written as given, grouped by
        // whatever keys it holds.
        ConfigCollectionWrapper configCollection = new ConfigCollectionWrapper(allConfigsMap, isAllConfigs);
        
        FileWriter writer = null;
        try {
	        writer = new FileWriter(fileNameWithPath);
	        xs.toXML(configCollection, writer);
        }
        catch (Exception e) {
        	throw e;
        }
        finally {
        	if (writer != null) {
        		writer.close();
        	}
        }
        
        Log.info(ConfigImportExportUtility.class.getName(), "writeConfigsToXML", "" + allConfigsMap + " saved at " + fileNameWithPath);
    }

    
    public void writeConfigToXML(ConfigDescription cd, ExtendedConfig extConfig, String fileNameWithPath) throws Exception {
        // A one-element set gives a single config the same layout as a multi-config export under
        // the description's key.
        Set<ExtendedConfig> extConfigs = new LinkedHashSet<ExtendedConfig>();
        extConfigs.add(extConfig);
        writeConfigsToXML(cd, extConfigs, fileNameWithPath);
    }

    /**
     * Based on the xmlFIle, returns all the configs in the xml.
     * @param xmlFile File object that needs to be imported
     */
    public ConfigCollectionWrapper getAllConfigs(File xmlFile) throws Exception {
        assert xmlFile != null;
        
        Log.info(ConfigImportExportUtility.class.getName(), "getAllConfigs", "Started importing configs from xml: " + xmlFile);
        
        // Kept alongside the assert because assertions may be disabled; a missing or unreadable
        // file raises IllegalArgumentException before any parsing.
        if (xmlFile != null && xmlFile.canRead()) {
            XStream xs = getXmlStream();
            //Every time an import is done, clear the error log from the previous run
            clearValidationMap();
        	Object obj = null;
        	FileReader reader = null;
        	try {
        		reader = new FileReader(xmlFile);
        		obj = xs.fromXML(reader);
        	}
        	catch (Exception e) {
        		// The cause's message replaces the outer one whenever a cause exists, and a fixed
        		// text is used if neither has one. Only the message is rethrown; the full
        		// exception is logged.
        		String msg = e.getMessage();
        		Throwable cause = e.getCause();
        		if (cause != null) {
        			msg = cause.getMessage();
        		}
        		if (msg == null) {
        			msg = "Error occured while parsing the file";
        		}
        		Log.logException(5, msg, e);
        		throw new Exception(msg);
        	}
        	finally {
        		if (reader != null) reader.close();
        	}
        	
            ConfigCollectionWrapper configCollection = null;
            // Returns null rather than throwing when the root element is of any other type.
            if (obj != null && obj instanceof ConfigCollectionWrapper) {
                configCollection = (ConfigCollectionWrapper) obj;
                Log.info(ConfigImportExportUtility.class.getName(), "getAllConfigs", "Configs import from xml: " + xmlFile + " is Completed.");
            }
            return configCollection;
        }
        else {
            Log.error(ConfigImportExportUtility.class.getName(), "getAllConfigs", "File specified: " + xmlFile + " is invalid");
            throw new IllegalArgumentException("Invalid File: " + xmlFile);
        }
    }
    
    public XStream getXmlStream() {
        // A new XStream per call keeps the converters bound to this instance's configManager.
        // After the default security setup, only XStream's default types and com.aldavio types
        // can be read, so classes from another package fail to import.
        XStream xs = new XStream(new DomDriver());
        XStream.setupDefaultSecurity(xs);
        xs.allowTypesByWildcard(new String[] { "com.aldavio.**" });
        xs.alias(CONFIG_CLASS_ALIAS, Config.class);
        xs.alias(PERMISSION_PERMISSION_CLASS_ALIAS, Permissions.PERMISSION.class);
        xs.alias(CONFIG_COLLECTION_WRAPPER_CLASS_ALIAS, ConfigCollectionWrapper.class);
        
        xs.registerConverter(new ConfigConverter(configManager));
        xs.registerConverter(new ExtendedConfigConverter(configManager));
        xs.registerConverter(new ConfigCollectionConverter(configManager));
        return xs;
    }

    /**
     * Records a validation error for the given config key
     */
    static void addToValidationMap(String configKey, String displayPath, String validationMessage) {
    	Log.info("ConfigImportExportUtility", "addToValidationMap", "Key : " + configKey + ", validationMessage : " + validationMessage);
    	importErrorsMap.put(configKey, validationMessage);
    }
    
    /**
     * Clears the previous run errors
     */
    static void clearValidationMap() {
    	importErrorsMap.clear();
    }
    
    /**
     * When isParent is true, each config in getAllDescendents is checked and the loop stops at the
     * first one with an error.
     */
    public static boolean hasValidationErrors(Config config, boolean isParent) {
    	if (!isParent) {
    		return hasValidationErrors(config);
    	}
    	
        List<Config> configList = config.getAllDescendents();
        boolean hasValidationErros = false;
        for (Config descendent : configList) {
        	if (hasValidationErrors(descendent)) {
        		hasValidationErros = true;
        		break;
        	}
        }
        
        return hasValidationErros;
    }
    /**
     * Returns whether the given Config has any validation errors. If errors are present, u can call the #getValidationMessage() method to get the relevant error.
     */
    public static boolean hasValidationErrors(Config config) {
    	// The key must be built the same way as when errors are recorded, with null as the second
    	// argument.
    	return importErrorsMap.containsKey(ConfigHelper.getUniqueConfigKey(config, null));
    }
    
    /**
     * this will return the validation message recorded for the given config
     */
    public static String getValidationMessage(Config config) {
    	return importErrorsMap.get(ConfigHelper.getUniqueConfigKey(config, null));
    }
    
    // convience methods to help in import/export
    /**
     * Returns ExtendedConfig instance of the config and the assignedUsers passed.
     * 
     * @return ExtendedConfig instance containing the relevant info.
     */
    public ExtendedConfig getExtendedConfig(Config config, Set<String> assignedUsers) {
        return new ExtendedConfig(config, assignedUsers);
    }

    public void writeConfigsToXML(Set<ExtendedConfig> extConfigs, String fileNameWithPath) throws Exception {
        // Groups configs by their own key, so configs sharing a key end up in one entry. The
        // export is flagged as not holding all configs.
        OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = new LinkedOneToManyMap<String, ExtendedConfig>();
        for(ExtendedConfig extConfig : extConfigs) {
            allExtendedConfigsMap.put(extConfig.getConfig().getKey(), extConfig);
        }
        
        writeConfigsToXML(allExtendedConfigsMap, fileNameWithPath, false);
    }

    /**
     * Reads all the configs, with their assigned users, from the given xml file.
     */
	public OneToManyMap<String, ExtendedConfig> readConfigsFromXML(String fileName) throws Exception {
		File configFile = new File(fileName);
		// Get's all the Configs, from the xml, along with their assigned users info
		ConfigCollectionWrapper configCollection = getAllConfigs(configFile);
        if (configCollection == null) {
            throw new Exception("File " + fileName + " does not contain a config collection");
        }
        // Same parsing as importConfig, but nothing is saved.
        return configCollection.getAllExtendedConfigsMap();
	}
	
	/**
	 * Command-line check that starts a config manager, parses the file named by args[0] and prints
	 * the result without saving. It requires at least one argument.
	 */
	public static void main(String[] args) throws Exception {
	    IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
        IConfigManager configmanager = factory.getConfigManager("jdbc:oracle:thin:@localhost:1521:PTS", "aldavio",
                "<db-password>");
        ConfigManagerStartup.getInstance().start(configmanager, "aldavio");
        System.out.println(args[0]);
        final File xmlFile = new File(args[0]);
		try {
		    ConfigImportExportUtility utility = ConfigImportExportUtility.getInstance(configmanager);
		    ConfigCollectionWrapper wrapper = utility.getAllConfigs(xmlFile);
		    System.out.println("Configs Imported: " + wrapper.getAllExtendedConfigsMap());
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
}
