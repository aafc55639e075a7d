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
 * 
 * The "/Environment/Configuration" node holds the server properties. 
 * If the active environment config is saved, this listener is invoked.
 * The saved values are converted to environment properties and passed to the EnvironmentService, which stores them
 * and runs the Ant tasks that update the jnlps.
 *
 */
public class EnvironMentConfigListener implements ConfigListener {
	/**
	 * Stays null if init fails. Every later configSaved then fails inside its try and only logs.
	 */
	private EnvPropertiesConfigManager envConfigManger = null;
	private final static String CLASS_NAME = EnvironMentConfigListener.class.getName();
	private static final long serialVersionUID = 1L;

	/**
	 * Initialize EnvPropertiesConfigManager
	 */
	public EnvironMentConfigListener() {
		init();
	}

	/**
	 * Initializes {@code EnvPropertiesConfigManager}		
	 */
	private void init() {
		// Failures are logged, not thrown, so construction always succeeds.
		try {
			IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
			envConfigManger = new EnvPropertiesConfigManager(configManager);
		}catch (Exception e) {
			Log.error(CLASS_NAME,
					"init()",
					"Could not be able to initialize envConfigManger. Reason : "+e.getMessage());
		}

	}

	/**
	 * This method will be called after configs are saved. If the active environment config is saved,
	 * save the changed properties to environment properties and run ANT task to update JNLPs and Jar resource list
	 */
	public void configSaved(SaveConfigEvent saveEvent) {	
		Set<Config> configSet = saveEvent.getConfigs();

		try{	
			Config envConfig = envConfigManger.getActiveEnvironment();

			for(Config c : configSet){						
				//Check whether the saved config is the active environment config
				if(envConfig.getId().equalsIgnoreCase(c.getId())){
					// Reads the values from the saved config c itself.
					EnvironmentProperties props = populateEnvPropertiesFromConfig(c);
					//Once we get props, call the service to update in to environment properties
					IEnvironMentService envService = (IEnvironMentService)AdminServiceFactory.getInstance().getAdminService();
					envService.saveEnvironmentConfigChangesToEnvProperties(props);
				}
			}
		}catch(Exception ex){
			Log.error(EnvironMentConfigListener.class.getName(), "configSaved", "Exception while Saving Environment Config. Reason : "+ex);
		}
	}

	/**
	 * Populate the Environment Properties from the given environment Config
	 * @param config the environment config to read the values from
	 * @return the populated environment properties
	 * @throws Exception
	 */
	public static EnvironmentProperties populateEnvPropertiesFromConfig(Config config)  throws Exception{
		EnvironmentProperties props = new EnvironmentProperties();

		String value = null;


		value = (String)config.getValue("basketserver.maxmemory");
		if (null != value)
			props.setBasketserverMemory(value);

		value = (String)config.getValue("basketserver.maxMetaspaceMemory");
		if (null != value)
			props.setBasketserverMetaspaceMemory(value);
		
		value = (String)config.getValue("client.maxmemory");
		if (null != value)
			props.setClientMemory(value);

		value = (String)config.getValue("client.maxMetaspaceMemory");
		if (null != value)
			props.setClientMetaspaceMemory(value);


		value = (String)config.getValue("trademonitor.maxmemory");
		if (null != value)
			props.setTrademonitorMemory(value);

		value = (String)config.getValue("jboss.maxmemory");
		if (null != value)
			props.setJbossMemory(value);

		value = (String)config.getValue("days.to.retain.archive");
		if (null != value)
			props.setDaysToRetainArchive(value);

		value = (String)config.getValue("DB_HOST");
		if (value != null)
			value = (String)config.getValue("DB_HOST");
		props.setDbBoxIP(value);

		value = (String)config.getValue("FIX_HOST");
		if (value != null)
			value = (String)config.getValue("FIX_HOST");
		props.setFixBoxIP(value);

		value = (String)config.getValue("WEB_HOST");
		if (value != null)
			value = (String)config.getValue("WEB_HOST");
		props.setWebHostName(value);


		value = (String)config.getValue("SERVER_ROOT");
		if (value != null)
			value = (String)config.getValue("SERVER_ROOT");
		// SERVER_ROOT becomes getDbHome, which EnvironmentServiceImpl uses as the base directory
		// for bin/scripts/liveUpdate.xml.
		props.setDbHome(value);

		return props;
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
