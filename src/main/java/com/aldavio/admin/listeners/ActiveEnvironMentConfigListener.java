package com.aldavio.admin.listeners;

import com.indigo.utils.Log;
import com.indigo.utils.properties.EnvironmentProperties;
import com.aldavio.admin.commons.AdminServiceFactory;
import com.aldavio.admin.services.IEnvironMentService;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.EnvPropertiesConfigManager;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;

import java.util.Set;

/**
 * Handles only saves. Whichever config in the event matches, the properties are always read from
 * the active environment, not from the saved config itself.
 */
public class ActiveEnvironMentConfigListener implements ConfigListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * This method will be called after configs are saved. If the "/Environment/Configuration" config is saved,
	 * save the active environment's properties to environment properties and run ANT task to update JNLPs and Jar resource list
	 */
	public void configSaved(SaveConfigEvent saveEvent) {		
		Set<Config> configSet = saveEvent.getConfigs();
		try{		
			IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
			EnvPropertiesConfigManager envConfigManager = new EnvPropertiesConfigManager(configManager);
			Config envConfig = envConfigManager.getActiveEnvironment();
			for(Config c : configSet){	
				// The key match ignores case. Each matching entry in the set triggers its own full
				// properties save and its own Ant runs.
				if(c.getKey().equalsIgnoreCase("/Environment/Configuration")){
					// Uses envConfig, which is read once before the loop, rather than c.
					EnvironmentProperties props = EnvironMentConfigListener.populateEnvPropertiesFromConfig(envConfig);
					IEnvironMentService envService = (IEnvironMentService)AdminServiceFactory.getInstance().getAdminService();
					envService.saveEnvironmentConfigChangesToEnvProperties(props);
				}
			}
		}catch(Exception ex){
			// Any failure is logged with the exception and not rethrown, so the event caller
			// never sees it. This includes a missing active environment or a failing service call.
			Log.error(ActiveEnvironMentConfigListener.class.getName(), "configSaved", "Exception while Saving Environment Config: " + ex);
		}
	}

	public void configRenamed(RenameConfigEvent renameEvent) {
		//not used in this implementation
	}

	public void configDeleted(DeleteConfigEvent deleteEvent) {
		//not used in this implementation
	}

	public void configAssigned(AssignConfigEvent assignEvent) {
		//not used in this implementation
	}
	
	 public void configUnassigned(UnassignConfigEvent unassignEvent) {
		 //not used in this implementation
	 }
}
