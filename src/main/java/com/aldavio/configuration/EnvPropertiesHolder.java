/*
 * Enum singleton that keeps environment configs and the current active environment in memory. The
 * first access to INSTANCE loads every "/Environment" config into a synchronized set, resolves the
 * active one, and registers one listener on "/Environment" and "/Environment/Configuration".
 * Through that listener, saves, deletes and renames keep the set and the active config current.
 * getActiveEnvironment returns the cached envConfig once it is set. Otherwise it reads the Active
 * Environment id from the configuration node and looks it up in the set, then in the database.
 * envConfig and activeEnvValue are volatile because listener callbacks and callers share them.
 */
package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * The <tt>EnvPropertiesHolder</tt> enum used to maintain active environment configs in memory
 * 
 * 
 */

public enum EnvPropertiesHolder {

	/**
	 * The constructor runs once, on first access to INSTANCE. Errors during setup are caught, so
	 * the instance still exists with envConfig null if loading fails.
	 */
	INSTANCE;

	/**
	 * Null until an active environment is resolved; while null, getActiveEnvironment looks it up
	 * again on each call.
	 */
	private volatile Config envConfig;
	/**
	 * Id of the active environment last read. Save events compare config ids against it to decide
	 * whether the cached envConfig must change.
	 */
	private volatile String activeEnvValue;
	private ConfigListener configListener = null;
	/**
	 * Iteration over this set happens inside synchronized(listOfEnvConfigs) blocks, as
	 * Collections.synchronizedSet requires for iterators.
	 */
	private Set<Config> listOfEnvConfigs = Collections.<Config>synchronizedSet(new HashSet<Config>());

	private EnvPropertiesHolder() {
		// init runs first, so the set is populated before the listener starts reacting to events.
		init();
		regsiterConfigListener();
	}
	
	private void init() {
		try {
			Log
			.info(
					getClass().getName(),
					"init",
					"Initializing Env Properties Config Manager");
			// Caching first lets getActiveEnvironment find the active config in the set without a
			// second database load.
			cacheEnvironmentConfigs();
			envConfig = getActiveEnvironment();
		}
		catch(Throwable e) {
			Log
			.error(
					getClass().getName(),
					"getActiveEnvironment",
					"Could not initialize Env Properties Config Manager : "
							+ e);
		}
	}
	
	private void cacheEnvironmentConfigs() {
		try 
		{
			Log.notice(getClass().getName(), "cacheEnvironmentConfigs", "Trying to fecth all the environment configs...");
			Set<Config> configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Environment");
			for(Config config : configs) {
				listOfEnvConfigs.add(config);	
			}
			Log.notice(getClass().getName(), "cacheEnvironmentConfigs", "Set of environment configs fecthed : "+listOfEnvConfigs.toString());
		}
		catch (Exception e) {
			Log
			.error(
					getClass().getName(),
					"getActiveEnvironment",
					"Could not load Env configs : "
							+ e);
		}
	}
	
	private void regsiterConfigListener() {
		Log.notice(getClass().getName(), "regsiterConfigListener", "Registering /Enviornment related listeners...");
		// Guards against registering the same listener twice.
		if(configListener!=null) {
			Log.notice(getClass().getName(), "regsiterConfigListener", "Enviornment Listeners already registered...");
			return;
		}
		configListener = new ConfigListenerAdapter() {
			/**
			 * generated serial version uid.
			 */
			private static final long serialVersionUID = 1L;

			@Override
			public void configSaved(SaveConfigEvent saveEvent) {
				Log.notice(getClass().getName(), "configSaved", "invoked enviornment listeners on save event..");
				Set<Config> envConfigs = saveEvent.getConfigs();
				if (CollectionUtils.isEmpty(envConfigs)) {
					Log.notice(getClass().getName(), "configSaved", "Environment Config not found : "+saveEvent);
					return;
				}
				for(Config config : envConfigs) {
					// A saved environment replaces its cached entry and, when its id matches the
					// active id, also becomes the cached active config.
					if ("/Environment".equals(config.getKey())) {
						if (activeEnvValue != null && activeEnvValue.equals(config.getId())) {
							Log.notice(getClass().getName(), "configSaved", "Cached active Environment properties Config updated with new value: "+activeEnvValue);
							envConfig = config;
						}
						updateEnvConfigList(config);
					}
					else if ("/Environment/Configuration".equals(config.getKey())){
						
						Config activeConfig = config
								.getChild("Active Environment");
						// Switches only when the saved Active Environment value differs from the
						// current id. The new active config is taken only from the set, so an id
						// missing from it leaves envConfig null until the next database lookup.
						if(activeConfig != null && activeConfig.getValue() != null
								&& !activeConfig.getValue().equals(activeEnvValue))
						{
							activeEnvValue = activeConfig.getStringValue();
							Log.notice(getClass().getName(), "configSaved", "Active enviornment updated : "+activeEnvValue);
							updateActiveEnvironmentConfig(activeEnvValue);
						} 
					}
				}
			}

			@Override
			public void configDeleted(DeleteConfigEvent deleteEvent) {
				Log.notice(getClass().getName(), "configDeleted", "invoked enviornment listeners on delete event..");
				Set<ConfigPath> configPaths = deleteEvent.getConfigPaths();
				for(ConfigPath configPath : configPaths) {
					// Deletions are matched by instance name against cached config ids.
					if ("/Environment".equals(configPath.getConfigDescriptionPath())) {
						removeEnvConfigFromList(configPath.getInstanceName());
					}
				}
			}
			
			@Override
			public void configRenamed(RenameConfigEvent renameEvent) {
				Log.notice(getClass().getName(), "configDeleted", "invoked enviornment listeners on rename event..");
				// Renames change the id in place on the cached objects.
				updateEnvListOnRenameEvent(renameEvent.getOldPath(), renameEvent.getNewPath());
			}
		};
    	try {
			// The same listener instance is registered on both paths; unRegisterListener removes
			// it from both.
			ConfigManagerFactory.getInstance().getConfigManager().addConfigListener("/Environment", configListener);
			ConfigManagerFactory.getInstance().getConfigManager().addConfigListener("/Environment/Configuration", configListener);
			Log.notice(getClass().getName(), "regsiterConfigListener", "Successfully registered /Enviornment related listeners...");
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "addConfigListener", "Unable to add Config Listener", e);
		}
	}

	/**
	 * Yields the active environment.
	 *
	 * @return active environment properties config
	 * @throws Exception
	 *             in case any problem in retrieving active environment
	 */
	public Config getActiveEnvironment() throws Exception {
		//first time return from manager, later from listener
		if (envConfig!=null) {
			// After the first resolution, callers get the cached object and never hit the database
			// again.
			return envConfig;
		}
		try {
			IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
			Config envConfiguration = configManager.loadSingleInstanceConfig("/Environment/Configuration");
			if (envConfiguration == null) {
				return null;
			}
			Object activeEnvObject = envConfiguration.getValue("Active Environment");
			// Sets activeEnvValue as a side effect, so later save events can compare against it.
			activeEnvValue = activeEnvObject == null ? null : activeEnvObject.toString();
			if (activeEnvValue == null) {
				return null;
			}
			Config activeEnvironmentConfig = null;
			// The loop does not break, so the last config with a matching id wins.
			synchronized (listOfEnvConfigs) {
				for(Config config : listOfEnvConfigs) {
					if(config.getId().equals(activeEnvValue)) {
						activeEnvironmentConfig = config;
					}
				}
			}
			// Falls back to a database load. This method never stores the result in envConfig;
			// only init assigns it.
			if(activeEnvironmentConfig==null) {
				activeEnvironmentConfig = configManager
					.loadConfig(new ConfigPath("/Environment",activeEnvValue));
			}
			
			Log.notice(getClass().getName(), "getActiveEnvironment",
					"Retrieved Active Environment properties Config : "+activeEnvironmentConfig);
			return activeEnvironmentConfig;
			
			
		} catch (Exception e) {
			Log.error(getClass().getName(), "getActiveEnvironment",
					"Cannot retrieve Active Environment : "+e);
			// Rethrown after logging, so init's catch or the caller handles it.
			throw e;
		}
	}
	
	private void updateActiveEnvironmentConfig(String activeEnvValue) {
		Config activeEnvironmentConfig = null;
		try {
			synchronized (listOfEnvConfigs) {
				for(Config config : listOfEnvConfigs) {
					if(config.getId().equals(activeEnvValue)) {
						activeEnvironmentConfig = config;
					}
				}
			}
			// Set to null when no cached config has the id, which makes the next
			// getActiveEnvironment call look it up again.
			envConfig = activeEnvironmentConfig;
			Log.info(getClass().getName(), "getActiveEnvironment",
					"Updated the cached Active Environment properties Config : "+envConfig);
		} catch (Exception e) {
			Log.notice(getClass().getName(), "getActiveEnvironment",
					"Exception while trying to retrieve the active enviornment config , reason : "+e.getMessage());
		}		
	}
	
	private void updateEnvConfigList(Config config) {
		// Removing by id first keeps one entry per id, whatever Config's own equality rules are.
		removeEnvConfigFromList(config.getId());
		listOfEnvConfigs.add(config);
		Log.notice(getClass().getName(), "updateEnvConfigList", "Updating listOfEnConfigs :" + listOfEnvConfigs);
	}
	
	private void removeEnvConfigFromList(String id) {
		synchronized (listOfEnvConfigs) {
			Iterator itr=listOfEnvConfigs.iterator();
			while (itr.hasNext()) {
			    Config envConfig = (Config) itr.next();
				 if (envConfig.getId().equals(id)) {
			        itr.remove();
			    }
			}
		}				
		Log.notice(getClass().getName(), "removeEnvConfigFromList", "Updating listOfEnConfigs :" + listOfEnvConfigs);
	
	}
	
	private void updateEnvListOnRenameEvent(ConfigPath oldConfigPath,	ConfigPath newConfigPath) {
		synchronized (listOfEnvConfigs) {
			Iterator itr=listOfEnvConfigs.iterator();
			while (itr.hasNext()) {
			    Config envConfig = (Config) itr.next();
				 if (envConfig.getId().equals(oldConfigPath.getInstanceName())) {
				 	envConfig.setId(newConfigPath.getInstanceName());
			    }
			}
		}				
		Log.notice(getClass().getName(), "removeEnvConfigFromList", "Updating listOfEnConfigs :" + listOfEnvConfigs);
	
	}
	
	public void unRegisterListener() throws Exception {
		Log.notice(getClass().getName(), "unRegisterListener", "Removing config listener registered on environment configdescriptors...");
		
		//	remove listener
		ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener("/Environment", configListener);
		ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener("/Environment/Configuration", configListener);
	}

}
