/*
 * Hands out ConfigRemoteService proxies whose calls either travel over RMI or run on in-process
 * implementations. Client, webstart and applet processes get an RMI-backed proxy, and every other
 * process gets a local one. Each route builds a single proxy class once, from the
 * ConfigRemoteService sub-interfaces it discovers, and caches it in remoteProxyClass. After that,
 * each request wraps a fresh invocation handler in a new instance of that class. The RMI stub
 * lookup depends on the process kind, and applets first ask the web server for the RMI port.
 */
package com.aldavio.configuration.remote.commons;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.admin.util.ReflectionUtil;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.ConfigManagerProxy;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.configuration.remote.services.ConfigRemoteService;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.configuration.webstart.ConfigWebstartProcessUtil;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ServletUtil;

import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This workhorse behind our remote service architecture.
 * This Factory provides remote service stub to enable remote
 * communication client to server and server to server respectively.
 *
 */
public class RemoteServiceFactory {
	private static RemoteServiceFactory instance;
	/**
	 * Cached RMI stub; a non-null value means the remote route has already built remoteProxyClass.
	 */
	private IConfigRemoteService remoteService;
	/**
	 * Built by whichever route initializes first and then reused for every proxy either route
	 * creates.
	 */
	private Class<?> remoteProxyClass;
	
	private String CLASS_NAME = RemoteServiceFactory.class.getName();
	/**
	 * Filled from the server's interface list on the remote route, or from a package scan on the
	 * local route.
	 */
	private Set<Class<?>> remoteServiceInterfaces = new HashSet<Class<?>>();
	/**
	 * A non-null value means the local route has already been initialized.
	 */
	private ReflectionUtil reflectionUtil;
	
	public static RemoteServiceFactory getInstance() throws Exception{
		if(instance == null){
			instance = new RemoteServiceFactory();
		}
		return instance;
	}
	
	private RemoteServiceFactory(){
		
	}
	
		
	/**
	 * Returns Remote stub of {@link ConfigRemoteService}
	 * Where local remote service implementation is the stub for client to server invocation.
	 * For client side the stub is applicable whereas in server to server scenario actual remote service implementation does the job.
	 * @return instance of {@link ConfigRemoteService}
	 * @throws Exception
	 */
	public ConfigRemoteService getRemoteService() throws Exception{
		ConfigRemoteService configService = null;
		// Any one of these process kinds selects the RMI-backed proxy.
		if(PropertyFile.getInstance().isClient()
				|| AldavioProcess.getInstance().getProcessCode() == AldavioProcess.ProcessCode.CLIENT
						|| ConfigManagerProcess.isWebstart()
						|| ConfigManagerProcess.isApplet()){
			configService = getConfigService();
		}
		// Reached for every other process kind, since getConfigService either returns a proxy or
		// throws.
		if(configService == null){
			configService = getRemoteServiceImpl();
		}
		return configService;
	}
	
	
	private synchronized ConfigRemoteService getConfigService() throws Exception{
		ConfigRemoteService remoteConfigService = null;
		try{
			// The stub is stored only after the interface list and proxy class are ready, so a
			// failure part way through leaves the next call to retry from the start.
			if(remoteService == null){
				Log.info(CLASS_NAME, "getRemoteConfigService", "Getting Remote Config Service");
				IConfigRemoteService service = getRemoteConfigService();
				this.remoteServiceInterfaces.addAll(service.getRemoteInterfaces());
				remoteProxyClass = Proxy.getProxyClass(this.getClass().getClassLoader(), remoteServiceInterfaces.toArray(new Class[0]));
				remoteService = service;
			}
			// A new handler and proxy on each call, all sharing the cached stub.
			InvocationHandler remoteIH = new ConfigServiceRemoteInvocationHandler(remoteService);
			remoteConfigService = (ConfigRemoteService)remoteProxyClass.getConstructor(new Class[]{InvocationHandler.class}).newInstance(new Object[]{remoteIH});
		}catch(Exception ex){
			Log.error(CLASS_NAME, "getConfigService", "Exception while getting ConfigRemoteService" +ex.getMessage());
			throw ex;
		}
		return remoteConfigService;
	}
	
	/**
	 * get an remote stub instance of services scanned along with their interfaces;
	 * @return remote stub of configremoteservice sub-interface;
	 * @throws Exception
	 */
	private IConfigRemoteService getRemoteConfigService() throws Exception{
		Remote remote = null;
		// These checks are not exclusive; if several hold, the lookup in the last matching branch
		// wins.
		if(PropertyFile.getInstance().isClient()
				|| AldavioProcess.getInstance().getProcessCode() == AldavioProcess.ProcessCode.CLIENT){
			remote = ConfigManagerProxy.getRemoteConfigService();
		}
		if(ConfigManagerProcess.isWebstart()){
			remote = ConfigWebstartProcessUtil.lookupRemoteObject("CONFIG_REMOTE_SERVICE");
		}
		if(ConfigManagerProcess.isApplet()){
			// The host must be set in properties, because getValue throws when it is not. A port
			// reply that is not numeric makes parseInt throw NumberFormatException.
			String rmiHost = getValue(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_HOST.name());
			String rmiPort = getRMIPort(rmiHost);
			int port = Integer.parseInt(rmiPort);
			remote = ConfigWebstartProcessUtil.lookupRemoteObject("CONFIG_REMOTE_SERVICE", rmiHost, port);
		}
		// No branch matched, or the matching lookup returned null.
		if(remote == null){
			Log.error(RemoteServiceFactory.class.getName(), "getRemoteService",
					"Exception while getting Remote Service .");
			throw new Exception("No Remote Service Found:");
		}
		if(!(remote instanceof IConfigRemoteService)){
			throw new Exception("Failed retreiving remote Service, returned object : "+remote);
		}
		return (IConfigRemoteService)remote;		
	}
	private synchronized ConfigRemoteService getRemoteServiceImpl() throws Exception{
		ConfigRemoteService remoteConfigService = null;
		try{
			// Runs only on the first call: scan the services package and build the proxy class,
			// which later calls reuse.
			if(reflectionUtil == null){
				this.reflectionUtil = new ReflectionUtil("com.aldavio.configuration.remote.services");
				this.remoteServiceInterfaces.addAll(getAllRemoteInterfaces());
				remoteProxyClass = Proxy.getProxyClass(this.getClass().getClassLoader(), remoteServiceInterfaces.toArray(new Class[0]));
			}
			// The local handler resolves each call to an in-process implementation through the
			// shared registry.
			InvocationHandler localIH = new ConfigServiceInvocationHandler(reflectionUtil);
			remoteConfigService = (ConfigRemoteService)remoteProxyClass.getConstructor(new Class[]{InvocationHandler.class}).newInstance(new Object[]{localIH});

		}catch(Exception ex){
			// Failures are only logged, so on any error this method returns null.
			Log.error(CLASS_NAME, "getRemoteServiceImpl", "Exception while getting getRemoteServiceImpl" +ex.getMessage());
			
		}
		return remoteConfigService;
	}
	
	
	/**
	 * Posts a request to the web server's server_property endpoint and reads back one serialized
	 * object. That object is either the port string or an ErrorObject, whose throwable is rethrown
	 * wrapped in an Exception.
	 */
	private String getRMIPort(String serverHost) throws Exception {
		if (serverHost == null) {
			return null;
		}
		// Used only in the log messages.
		String serverPort = ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue();
		ObjectInputStream stream = null;
		try {
			Log.info(getClass().getName(), "getRMIPort", "Attempting to retreive " + serverPort
					+ " from server host : " + serverHost);
			stream = ServletUtil.postObjects(ConfigManagerProcess.getWebURL() + "/aldavio/server_property",
					new RequestProperty("remoteAuthenticationPort", RequestProperty.TYPE.CONTEXT.name()));

			Object responseObject = stream.readObject();
			if (responseObject instanceof ErrorObject) {
				ErrorObject error = (ErrorObject) responseObject;
				throw new Exception(error.getThrowable());
			}

			// Any other reply type fails here with ClassCastException, which is logged and
			// rethrown below.
			String rmiPort = (String) responseObject;
			Log.info(getClass().getName(), "getRMIPort", "Retreived " + serverPort
					+ " successfully from  " + serverHost);
			return rmiPort;
		} catch (Exception e) {
			Log.logException(5, e.getMessage(), e);
			throw e;
		} finally {
			// Closes the stream on both success and failure.
			if (stream != null) {
				stream.close();
			}
		}
    }
	
    /**
     * Throws a RuntimeException when the property is unset, so callers never receive null.
     */
    private static String getValue(String key) {
        String value = PropertyFile.getInstance().getString(key);
        if (value == null) {
            throw new RuntimeException("System Error : " + key + " not initialized");
        }
        return value;
    }
    /**
     * Needs reflectionUtil to be set first. It keeps the scanned interfaces that extend
     * ConfigRemoteService and drops the base interface, so the proxy class implements only its
     * sub-interfaces.
     */
    private List<Class<?>> getAllRemoteInterfaces() throws Exception{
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
