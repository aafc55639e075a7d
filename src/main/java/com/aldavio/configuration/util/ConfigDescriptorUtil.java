/*
 * Helper routines around config descriptions: a descriptor-type test, import-handler resolution
 * from a description's custom property, filling in missing child settings of single-instance
 * configs, and a shared display-name prefix per plugin class. The no-argument
 * verifySingleInstanceConfigs checks three JVM system properties, obtains a config manager from
 * the factory and calls the overload. That overload walks every loaded description, lets
 * updateSingleInstanceConfig add defaults for missing children, and saves the changed configs in
 * one saveConfig call. getCommonDisplayNameForConfigDescriptor chooses between designer alias
 * names and description display names based on a property-file flag.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.MigrateableConfigDescriptor;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.util.importexport.IConfigImportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for config descriptors and config descriptions.
 *
 */
public class ConfigDescriptorUtil
{  

    public static boolean isMigrateableConfigDescriptor( ConfigDescriptor configDescriptor)
    {
        // True for any MigrateableConfigDescriptor, including subclasses; false for null.
        return (configDescriptor instanceof MigrateableConfigDescriptor);
    }    
  
	    /**
	     * Returns null when the description is null, when the custom property is absent or of
	     * another type, and when creating the handler throws, so callers must handle null as well
	     * as a list.
	     */
	    public static List<IConfigImportHandler> getConfigDesriptionImportHandlerList(ConfigDescription configDescription)
	    {
	    	// Filled only in the Class case; the List case returns the stored list itself.
	    	List<IConfigImportHandler>handlerList = new ArrayList<IConfigImportHandler>();
	        if(configDescription == null)
	        {
	            Log.warning(ConfigDescriptionFactory.class.getName(), "getConfigDesriptionImportHandler", "Configdescirption is null");
	            return null;
	        }        
	        
	        Object object = configDescription.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CONFIG_IMPORT_HANDLER_IMPL.getKey());
	        if(object != null && (object instanceof Class || object instanceof List))
	        {
	            try
	            {
	            	if(object instanceof Class)
	            	{
	                // One handler is created from the stored Class through newInstance and wrapped
	                // in a one-element list; any exception from that call ends in the catch below.
	                Class<? extends IConfigImportHandler> importHandlerClass = (Class<? extends IConfigImportHandler>) object;            	
	                
	                handlerList.add(importHandlerClass.newInstance());
	                return handlerList;
	            	}
	            	else if (object instanceof List){
	            		// The stored list is returned as is, without copying or element checks, so
	            		// callers share the description's own list.
	            		return (List<IConfigImportHandler>) object;
	            	}
	            	else{
	            		return null;
	            	}
	            } 
	            catch (Exception e)
	            {
	                // After logging, control falls through to the final return null.
	                Log.error(ConfigDescriptionFactory.class.getName(), "getConfigDesriptionImportHandlerList", "Failed retriving the config importer : "+e.getMessage());                             
	            }
	        }
	        return null; 
	    }
    
    public static void verifySingleInstanceConfigs()
    {     
        //check db system properties are set
        String dbUser = System.getProperty("DB_User");
        String dbUrl = System.getProperty("DB_URL");
        String dbPassword = System.getProperty("DB_Password");
        // Verification is skipped silently unless DB_User, DB_URL and DB_Password are all set as
        // system properties.
        if(dbUser == null || dbUrl == null || dbPassword == null)
        {
            return;
        }
        
        Log.info("ConfigDescriptorUtil", "verifySingleInstanceConfigs", "verifying Global Configs");
        try
        {
            // Failures from obtaining the manager or from the verification itself are logged and
            // swallowed, so this overload never throws to its caller.
            IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
            verifySingleInstanceConfigs(configManager);
        } 
        catch (Exception e)
        {
            Log.error("ConfigDescriptorUtil", "verifySingleInstanceConfigs", "Failed Verifying Single Instance configs", new Object[] { e.getMessage() });
            return;
        }
    }
    
    public static void verifySingleInstanceConfigs(IConfigManager configManager) throws Exception
    {
        List<ConfigDescription> configDescriptions = configManager.loadConfigDescriptions();
        Set<Config> configsToBeSaved = new HashSet<Config>();
        for( ConfigDescription cd : configDescriptions) 
        {
            // Descriptions with multiple instances are skipped; only single-instance configs are
            // brought up to date.
            if(cd.hasMultipleInstances())
            {                
                continue;
            }
            // A description without a stored single-instance config is logged and left alone; no
            // config is created for it.
            Config singleInstanceConfig = configManager.loadSingleInstanceConfig(cd.getKey());
            if(singleInstanceConfig == null)
            {
                Log.info(ConfigDescriptorUtil.class.getName(), "verifySingleInstanceConfigs", "Single Instance Config doesn't exist for key : "+ConfigNodeUtil.getDisplayName(cd));
                continue;
            }
            boolean isSingleInstanceConfigUpdated = updateSingleInstanceConfig(cd,singleInstanceConfig); 
            //no need to save the config if the structure has not been updated
            if(isSingleInstanceConfigUpdated)
            {           
                configsToBeSaved.add(singleInstanceConfig);   
            }
        }
        // Logged before the save, even when the set is empty.
        Log.notice(ConfigDescriptorUtil.class.getName(), "verifySingleInstanceConfigs", "Single Instance Config saved for key : "+configsToBeSaved);
        if(!configsToBeSaved.isEmpty())
        {
            // Updated configs are saved in a single call; any exception from saveConfig propagates
            // out of this overload.
            configManager.saveConfig(configsToBeSaved);
        }
    }
    
    /**
     * Adds a default child for each child description missing from the config and reports whether
     * it added any; children already present are not touched.
     */
    private static boolean updateSingleInstanceConfig(ConfigDescription configDescription,Config singleInstanceConfig)
    {
        Iterator<ConfigDescription> it = configDescription.getChildren().iterator();
        ConfigDescription childCd = null;
        boolean isConfigUpdated = false;
        while(it.hasNext())
        {
            childCd = it.next();
            // Presence is tested by child key, so a child already present keeps whatever value it
            // has.
            if(singleInstanceConfig.getChild(childCd.getKey()) == null)
            {
                // The return value is not used; the added default is read back from
                // singleInstanceConfig through getChild a few lines below.
                ConfigHelper.getDefaultConfig(singleInstanceConfig,childCd);
                //encrypt the password if it's new property
                if(childCd.isObfuscate() && !childCd.hasEnvironmentSupportPattern())
                {
                    try
                    {
                        Log.notice(ConfigDescriptorUtil.class.getName(), "updateSingleInstanceConfig", "Encrypting password for Property: "+ childCd.getKey());
                        Config childConfig = singleInstanceConfig.getChild(childCd.getKey());
                        childConfig.setValue(ConfigHelper.encrypt((String)childConfig.getValue()));
                    }
                    catch(Exception e)
                    {
                        Log.notice(ConfigDescriptorUtil.class.getName(), "updateSingleInstanceConfig", "Exception while trying to encrypt the default password");
                    }
                }
                Log.info(ConfigDescriptorUtil.class.getName(),"updateSingleInstanceConfig", "Updating new property:  "+childCd.getKey()+" for single instance configdescription "+configDescription.getKey());
                isConfigUpdated = true;
            }
        }
        return isConfigUpdated;
    }    
    
    /**
     * returns a map made of classname as key and common config description display name across the config description list associated w/the classname as value 
     * @param configManager
     * @param pluginClassNameList
     */
    public static Map<String,String> getCommonDisplayNameForConfigDescriptor(IConfigManager configManager, List<String> pluginClassNameList) throws Exception
    {   
        // A null manager or class list yields an empty map rather than null.
        Map<String,String> pluginClasstoDisplaypathMap = new HashMap<String,String> ();
        
        if(configManager == null || pluginClassNameList == null)
        {
            return pluginClasstoDisplaypathMap;
        }
        
        // USE_DESIGNER_FEATURE defaults to true, so designer alias names are used unless the
        // property turns the feature off.
        boolean useDesigner = PropertyFile.getInstance().getBoolean(
                "USE_DESIGNER_FEATURE", true);
        
        // Reused across iterations; each class overwrites it before it is stored.
        String commonDisplayName = null;
        
        for(String pluginClassname : pluginClassNameList)
        {
            Map<String, ConfigDescription> cds = configManager.getConfigDescriptionsForDescriptor(pluginClassname);
            List<String> displayNameList = new ArrayList<String>();
            
            for (ConfigDescription cd : cds.values())
            {
                if (useDesigner)
                {
                    // getAliasName is called on the returned node without a null check, so each
                    // description key needs a node in DesignController when the designer feature
                    // is on.
                    ConfigNode configNode = DesignController.getInstance()
                            .getConfigNode(cd.getKey());
                    displayNameList.add(configNode.getAliasName());
                }
                else
                {
                    displayNameList.add(cd.getDisplayName());
                }
            }
            
            // The names collected for this class are reduced to one string by
            // GenericPluginUtils.longestCommonPrefix and stored under the class name; a class with
            // no descriptions passes an empty array.
            commonDisplayName = GenericPluginUtils.longestCommonPrefix(displayNameList.toArray(new String[0]));
            
            pluginClasstoDisplaypathMap.put(pluginClassname, commonDisplayName);            
        }
        
        return pluginClasstoDisplaypathMap;
    }

}
