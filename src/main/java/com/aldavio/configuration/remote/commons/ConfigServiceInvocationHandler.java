/*
 * Serves calls made on a dynamic proxy by running them against in-process ConfigRemoteService
 * implementations. Each call looks up an implementation in the shared ConfigRemoteServiceRegistry
 * by the interface that declares the called method. If none is registered, one is created and
 * registered on first use, and the method is then invoked reflectively on it.
 */
package com.aldavio.configuration.remote.commons;

import com.indigo.utils.Log;
import com.aldavio.admin.util.ReflectionUtil;
import com.aldavio.configuration.remote.services.ConfigRemoteService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dynamic Proxy Implementation for client to call configservice in a local jvm
 * 
 *
 */

public class  ConfigServiceInvocationHandler implements InvocationHandler{
	
	/**
	 * Resolves a service interface to its implementing class when the registry holds no instance
	 * for it yet.
	 */
	private ReflectionUtil rutil ;
	
	public ConfigServiceInvocationHandler(ReflectionUtil rutil){
		this.rutil=rutil;
	}
	
	public Object invoke(Object proxy,Method method ,Object[] args) throws Throwable{
		Object result = new Object();
	    // Keyed by the declaring interface, so every method declared on the same interface reaches
	    // the same registered instance.
	    ConfigRemoteService configRemoteService= ConfigRemoteServiceRegistry.getInstance().getConfigRemoteService(method.getDeclaringClass());
	    if(configRemoteService==null){
	    	Log.debug(ConfigServiceInvocationHandler.class.getName(), "invoke", "ConfigRemote Service instance "+method.getDeclaringClass() +" not in registry.Creating a new instance..");
			configRemoteService = createConfigRemoteService(method.getDeclaringClass());
	    }
		try {
			result = method.invoke(configRemoteService, args);
		} catch (InvocationTargetException e) {
			// Rethrows the implementation's own exception instead of the reflection wrapper, so
			// callers of the proxy see what the service actually threw.
			throw e.getTargetException();
		}
		return result;
	}
	
	/**
	 * Get an Instance of the configservice for an interface type
	 * @param interfaceObject configservice interface instance
	 * @return ConfigRemoteService service instance
	 * @throws Exception
	 */
    private ConfigRemoteService createConfigRemoteService(Class interfaceObject) throws Exception {
        // The implementing class needs an accessible no-argument constructor for newInstance, and
        // registering the result lets later calls skip creation.
        Class impl = this.rutil.getImplementingClass(interfaceObject);
       ConfigRemoteService service = (ConfigRemoteService) impl.newInstance();
        ConfigRemoteServiceRegistry.getInstance().addConfigRemoteService(interfaceObject, service);
        return service;
    }
}
