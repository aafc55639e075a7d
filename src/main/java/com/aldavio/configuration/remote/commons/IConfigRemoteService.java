package com.aldavio.configuration.remote.commons;

import com.indigo.utils.WireMethod;

import java.rmi.Remote;
import java.util.Set;

public interface IConfigRemoteService extends Remote {

	/**
	 * Getter method for interfaces implemented by this remote service.
	 * @return set of interface classes implemented
	 * @throws Exception 
	 */
	public Set<Class<?>> getRemoteInterfaces() throws Exception;
	/**
	 * Getter method for handling the client invocations and call the configuration service methods on server.
	 * @param wiremsg encapsulate method call params for method identification , parameter types and method parameter obj
	 * @return Object result
	 * @throws Exception
	 */
	public Object execute(WireMethod wiremsg)throws Exception;
}
