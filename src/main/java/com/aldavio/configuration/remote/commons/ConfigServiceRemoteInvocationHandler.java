/*
 * Turns each call on a client-side proxy into a WireMethod holding the method name, parameter
 * types and arguments. It hands that WireMethod to the IConfigRemoteService given at construction
 * and returns its result unchanged.
 */
package com.aldavio.configuration.remote.commons;

import com.indigo.utils.WireMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Dynamic Proxy implementation for configuration remote service at client side
 * 
 *
 */
public class ConfigServiceRemoteInvocationHandler implements InvocationHandler{

	private IConfigRemoteService remoteConfigService;
	
	public ConfigServiceRemoteInvocationHandler(IConfigRemoteService remoteConfigService){
		this.remoteConfigService = remoteConfigService;
	}
	public Object invoke(Object proxy,Method method ,Object[] args ) throws java.lang.Throwable{
		Object result = new Object();
		try{
			// The method name is passed for both leading WireMethod arguments.
			WireMethod wireMethod = new WireMethod(method.getName(),method.getName(),method.getParameterTypes(),args);
			result = this.remoteConfigService.execute(wireMethod);
		} catch (Exception ex){
		   throw ex;	
		}
		return result;
	}
}
