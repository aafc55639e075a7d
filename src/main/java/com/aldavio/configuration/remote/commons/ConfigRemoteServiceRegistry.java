package com.aldavio.configuration.remote.commons;

import com.aldavio.configuration.remote.services.ConfigRemoteService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for server implementation of configuration remote service,
 * this class is responsible for instantiating a configservice implementing class and add to the registry
 * 
 *
 */

public class ConfigRemoteServiceRegistry {
	private Map<Class<ConfigRemoteService>, ConfigRemoteService> configRemoteServiceRegistry =
			new ConcurrentHashMap<Class<ConfigRemoteService>, ConfigRemoteService>();
	private static ConfigRemoteServiceRegistry instance=null;
	
	/**
	 * Private empty constructor
	 *
	 */
	private ConfigRemoteServiceRegistry(){
		
	}
	
	/**
	 * Singleton implementation
	 * @return ConfigRemoteServiceRegistry singleton instance
	 */
	public static synchronized ConfigRemoteServiceRegistry getInstance(){
		if(instance==null){
			instance = new ConfigRemoteServiceRegistry();
		}
		return instance;
	}
	
	
	/**
	 * Getter method for the remote configuration services in the registry
	 * @return unmodifiable view of the registry
	 */
	public Map<Class<ConfigRemoteService>, ConfigRemoteService> getConfigRemoteServiceRegistry() {
		return Collections.unmodifiableMap(configRemoteServiceRegistry);
	}
	
	/**
	 *  This method adds a service implementing ConfigRemoteService interface to the registry
	 * @param key interface of the service which will be the key
	 * @param value service instance to be called from remote
	 */
	public void addConfigRemoteService(Class<ConfigRemoteService> key, ConfigRemoteService value){
		configRemoteServiceRegistry.put(key, value);
	}
	
	/**
	 * Verifies if an interface is present in the registry
	 * @param key interface of the service
	 * @return boolean indicating if interface is present or not
	 */
	public boolean isConfigRemoteServicePresent(Class<?> key){
		return configRemoteServiceRegistry.containsKey(key);
	}
	
	/**
	 * Returns an instance of service for an interface
	 * @param key interface type
	 * @return {@link ConfigRemoteService} service implementation class instance
	 */
	public ConfigRemoteService getConfigRemoteService(Class<?> key){
		return configRemoteServiceRegistry.get(key);
	}
}
