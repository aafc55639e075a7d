/*
 * Obtains the backend config manager through ConfigManagerProxy and hands it out wrapped in a
 * dynamic IConfigManager proxy whose calls go through ReconnectConfigManagerHandler. It can also
 * build a database-backed ConfigManagerImpl from connection details.
 */
package com.aldavio.configuration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ClientConfigManagerFactory implements IConfigManagerFactory{

	private static ClientConfigManagerFactory instance = null;
	private IConfigManager serverSideConfigManager;

	/**
	 * Synchronized so concurrent first calls build a single shared instance; the constructor is
	 * public, so other instances can still be made.
	 */
	public synchronized static ClientConfigManagerFactory getInstance() throws Exception{
		if (instance == null) {
			instance = new ClientConfigManagerFactory();
		}
		return instance;
	}

	/**
	 * The backend is fetched once here; a null result is reported only when getConfigManager() is
	 * called.
	 */
	public ClientConfigManagerFactory() throws Exception {
		this.serverSideConfigManager = ConfigManagerProxy.getConfigManager();
	}

	public IConfigManager getConfigManager() throws Exception {
		if(serverSideConfigManager == null) {
			throw new Exception("Failed retreiving Config Manager from Server");
		}
		// Each call builds a new handler and proxy around the same backend object.
		InvocationHandler proxy = new ReconnectConfigManagerHandler(serverSideConfigManager);
		return (IConfigManager)Proxy.newProxyInstance(proxy.getClass().getClassLoader(), 
				new Class[]{IConfigManager.class}, proxy);
	}

	/**
	 * A new ConfigManagerImpl is built on every call; nothing is reused.
	 */
	public synchronized IConfigManager getConfigManager(String dbURL, String dbUser, String dbPassword) throws Exception {
		return new ConfigManagerImpl(dbURL, dbUser, dbPassword);
	}

}
