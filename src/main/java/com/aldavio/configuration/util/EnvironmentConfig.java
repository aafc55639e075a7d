/*
 * Lazily builds and caches the active-environment Config. The first getInstance call asks the
 * factory's config manager, wrapped in an EnvPropertiesConfigManager, for the active environment,
 * and later calls return the cached value.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.EnvPropertiesConfigManager;
import com.aldavio.configuration.IConfigManager;

public class EnvironmentConfig {
	
	private static Config envConfig=null;
	
	private EnvironmentConfig() {
	}
	
	public static Config getInstance() throws Exception{
		// The cache is filled only when the lookup succeeds and returns non-null, so a thrown
		// failure or a null result is retried on the next call.
		if(null==envConfig){
			envConfig=getActiveEnvironment();
		}
		return envConfig;
	}
	
	private static Config getActiveEnvironment() throws Exception {
		Config envConfig = null;
		try {
			IConfigManager configManager = ConfigManagerFactory
					.getInstance().getConfigManager();
			EnvPropertiesConfigManager envPropertiesManager = new EnvPropertiesConfigManager(
					configManager);
			envConfig = envPropertiesManager.getActiveEnvironment();
			return envConfig;
		} catch (Exception ex) {
			Log.error(EnvironmentConfig.class.getName(),"getActiveEnvironment","Exception  while reteriving Active Environment",ex);
			throw ex;
		}
	}
}
