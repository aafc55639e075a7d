package com.aldavio.configuration.remote.commons;

import com.indigo.utils.WireMethod;
import com.aldavio.admin.util.ReflectionUtil;
import com.aldavio.configuration.remote.services.ConfigRemoteService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Remote implementation of {@link IConfigRemoteService} used for RMI.
 *
 */
public class RemoteConfigServicImpl implements IConfigRemoteService {

	/**
	 * This method scans the classes in com.aldavio.configuration.remote.services
	 * package and returns a set of the ConfigRemoteService sub interfaces.
	 * @return set of interface classes implemented
	 * @throws Exception 
	 */
	public Set<Class<?>> getRemoteInterfaces() throws Exception{
		ReflectionUtil reflectionUtil = new ReflectionUtil("com.aldavio.configuration.remote.services");
		List<Class<?>> remoteInterfaces = getAllRemoteInterfaces(reflectionUtil);
		return new HashSet<Class<?>>(remoteInterfaces);
	}
	
	/**
	 * Getter method for handling the client invocations and call the configuration service methods on server.
	 * @param wireMethod encapsulate method call params for method identification , parameter types and method parameter obj
	 * @return Object result
	 * @throws Exception
	 */
	 public Object execute(WireMethod wireMethod) throws Exception{
		ConfigRemoteService  configServiceProxy = RemoteServiceFactory.getInstance().getRemoteService();
		Method method = configServiceProxy.getClass().getMethod(wireMethod.method,wireMethod.parmType);
		Object result;
		try {
			result = method.invoke(configServiceProxy ,wireMethod.args);
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof Exception) {
				throw (Exception) e.getTargetException();
			}
			throw e;
		}
		return result;
	}
	 
	 private List<Class<?>> getAllRemoteInterfaces(ReflectionUtil reflectionUtil){
			List<Class<?>> remoteInterfaces = new ArrayList<Class<?>>();
			for(Class<?> c : reflectionUtil.getAllClassList()){
				if(c.isInterface()){
					if(ConfigRemoteService.class.isAssignableFrom(c)){
						remoteInterfaces.add(c);
					}
				}
			}
			remoteInterfaces.remove(ConfigRemoteService.class);
			return remoteInterfaces;
		}
}
