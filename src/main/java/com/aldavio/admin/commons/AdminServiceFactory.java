/*
 * Builds a dynamic proxy implementing every admin service interface, so callers get one
 * IAdminService whose methods go either to a remote service or to local implementations. Client,
 * Web Start and applet processes take the remote route; otherwise the local route is used. Each
 * route builds its proxy class once, caching the remote service or the ReflectionUtil, then wraps
 * a fresh invocation handler on each call. Both routes add to the same interface set and overwrite
 * the shared proxy class.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.admin.services.IAdminService;
import com.aldavio.admin.util.ReflectionUtil;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.ConfigManagerProxy;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ServletUtil;

import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Set;

public class AdminServiceFactory {

    private static AdminServiceFactory instance = null;
    /**
     * Proxy class over adminServiceInterfaces; whichever route built last sets it.
     */
    private Class<?> adminProxyClass = null;
    /**
     * Grows across both routes; its contents decide which interfaces the proxy implements.
     */
    private Set<Class<?>> adminServiceInterfaces = new HashSet<Class<?>>();
    /**
     * Set after the first successful remote lookup, which also marks the remote proxy class as
     * built.
     */
    private IRemoteService remoteService;
    private ReflectionUtil rutil;

    public static AdminServiceFactory getInstance() throws Exception {
        if (instance == null) {
            instance = new AdminServiceFactory();
        }
        return instance;
    }

    private AdminServiceFactory() {

    }

    /**
     * getRemoteAdminService either returns a proxy or throws, so the local fallback applies only
     * when no remote condition holds; a remote failure reaches the caller instead of falling back.
     */
    public IAdminService getAdminService() throws Exception {
        IAdminService adminService = null;
        if(PropertyFile.getInstance().isClient() || AldavioProcess.getInstance().getProcessCode() == AldavioProcess.ProcessCode.CLIENT || ConfigManagerProcess.isWebstart() || ConfigManagerProcess.isApplet()) {
            adminService = getRemoteAdminService();
        }
        if(adminService == null) {
            adminService = getAdminServiceImpl();
        }
        return adminService;
    }

    private IAdminService getRemoteAdminService()throws Exception {
        IAdminService adminService = null;
        // Lookup and proxy class are built once; later calls only create a new handler and proxy
        // instance.
        if (remoteService == null) {

            try {
                Log.info(AdminServiceFactory.class.getName(), "getRemoteAdminService",
                        "Getting Remote service Executor.");
                remoteService = getRemoteService();
                Log.info(AdminServiceFactory.class.getName(), "getRemoteAdminService", "Got Remote Service Executor");
                adminServiceInterfaces.addAll(remoteService.getAdminInterfaces());

                Log.info(AdminServiceFactory.class.getName(), "getRemoteAdminService",
                        "Creating Admin Proxy with Interfaces::" + adminServiceInterfaces.toString());
                adminProxyClass = Proxy.getProxyClass(getClass().getClassLoader(), adminServiceInterfaces
                        .toArray(new Class[] {}));
                Log.info(AdminServiceFactory.class.getName(), "getRemoteAdminService", "Admin Proxy created.");
            } catch (Exception e) {
                Log.error(AdminServiceFactory.class.getCanonicalName(), "getRemoteAdminService",
                        "Exception While getting Remote Admin Service");
                throw e;
            }
        }
        // Each proxy gets its own handler, but all share the cached remote service.
        InvocationHandler webIH = new AdminServiceRemoteInvocationHandler(remoteService);
        try {
            // A proxy class has a public constructor taking an InvocationHandler; calling it
            // yields the proxy instance.
            adminService = (IAdminService) adminProxyClass.getConstructor(new Class[] {InvocationHandler.class})
                    .newInstance(new Object[] {webIH});

        } catch (Exception ex) {
            Log.error(AdminServiceFactory.class.getCanonicalName(), "getRemoteAdminService",
                    "Eexception while getting Web Admin Manager Proxy");
            throw ex;
        }
        return adminService;
    }

    /**
     * ReflectionUtil is built once for the services package name; its admin interfaces join the
     * shared set and the proxy class is built from all of them.
     */
    private IAdminService getAdminServiceImpl()throws Exception {
        IAdminService adminService = null;
        if (rutil == null) {
            rutil = new ReflectionUtil("com.aldavio.admin.services");
            adminServiceInterfaces.addAll(rutil.getAllAdminInterfaces());
            Log.info(AdminServiceFactory.class.getName(), "getAdminServiceImpl",
                    "Creating Admin Proxy Class With Interfaces :" + adminServiceInterfaces.toString());
            adminProxyClass = Proxy.getProxyClass(getClass().getClassLoader(), adminServiceInterfaces
                    .toArray(new Class[] {}));
            Log.info(AdminServiceFactory.class.getName(), "getAdminServiceImpl", "Admin Proxy created.");
        }
        // Every local handler shares the cached ReflectionUtil.
        InvocationHandler localIH = new AdminServiceInvocationHandler(rutil);
        try {
            adminService = (IAdminService) adminProxyClass.getConstructor(new Class[] {InvocationHandler.class})
                    .newInstance(new Object[] {localIH});

        } catch (Exception ex) {
            Log.error(AdminServiceFactory.class.getName(), "getAdminServiceImpl",
                    "Eexception while getting Web Admin Manager Proxy");
            throw ex;
        }
        return adminService;
    }

    /**
     * Each matching mode overwrites remote, so when several hold the last wins: applet over Web
     * Start over client. A null result or one not implementing IRemoteService becomes an
     * exception.
     */
    private IRemoteService getRemoteService() throws Exception {
        Remote remote = null;
        if(PropertyFile.getInstance().isClient() || AldavioProcess.getInstance().getProcessCode() == AldavioProcess.ProcessCode.CLIENT) {
            remote = ConfigManagerProxy.getRemoteAdminService();
        }
        if (ConfigManagerProcess.isWebstart()) {
            // Host and port come from system properties; a missing or non-numeric port makes
            // parseInt throw NumberFormatException.
            String rmiHost = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_HOST.getValue());
            int rmiPort = Integer.parseInt(System
                    .getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue()));
            remote = AdminServiceRemoteLookUp.lookupRemoteObject("REMOTE_ADMIN_SERVICE",
                    rmiHost, rmiPort);
        }
        if (ConfigManagerProcess.isApplet()) {
            String rmiHost = getValue(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_HOST.name());
            // getValue has already thrown for a missing host, so a null port never comes from
            // here; a port string that is not a number makes Integer.valueOf throw.
            String rmiPort = getRMIPort(rmiHost);
            remote = AdminServiceRemoteLookUp.lookupRemoteObject("REMOTE_ADMIN_SERVICE",
                    rmiHost, Integer
                    .valueOf(rmiPort));
        }
        if (remote == null) {
            Log.error(AdminServiceFactory.class.getName(), "getRemoteService", "Exception while getting Remote Service .");
            throw new Exception("No Remote Admin Service Found:");
        } else if (!(remote instanceof IRemoteService)) {
            throw new Exception("Failed retreiving Admin Service, returned object : " + remote);
        }
        return (IRemoteService) remote;
    }

    /**
     * Posts a request for the remoteAuthenticationPort context property to the web server's
     * server_property servlet and reads back one serialized object. An ErrorObject reply is
     * rethrown as an exception, and any other reply is cast to String, so a non-String reply
     * throws ClassCastException. serverHost only appears in log messages; the URL comes from
     * ConfigManagerProcess.getWebURL().
     */
    private String getRMIPort(String serverHost) throws Exception {
    if(serverHost == null) {
        return null;
    }
    String serverPort = ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue();
    String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
    String rmiPort = null;
    Object responseObject;
    ObjectInputStream stream = null;
    try {
        Log.info(getClass().getName(), "getRMIPort", "Attempting to retreive " + serverPort
                + " from server host : " + serverHost);
        Integer.parseInt(System.getProperty(loginPort, "443"));
        stream = ServletUtil.postObjects(ConfigManagerProcess.getWebURL() + "/aldavio/server_property",
                new RequestProperty("remoteAuthenticationPort", RequestProperty.TYPE.CONTEXT.name()));
        responseObject = stream.readObject();
        if (responseObject instanceof ErrorObject) {
            ErrorObject error = (ErrorObject) responseObject;
            throw new Exception(error.getThrowable());
        }
        rmiPort = (String) responseObject;
        Log.info(getClass().getName(), "getRMIPort", "Retreived " + serverPort + " successfully from "
                + " " + serverHost);
    } catch (Exception e) {
        Log.logException(5, e.getMessage(), e);
        throw e;
    } finally {
        if (stream != null) {
            stream.close();
        }
    }
    return rmiPort;

    }

    /**
     * Throws instead of returning null so missing configuration fails at the lookup itself.
     */
    private static String getValue(final String key) {

        final String value = PropertyFile.getInstance().getString(key);
        if (value == null) {
            throw new RuntimeException("System Error : " + key + " not initialized");
        }
        return value;
    }

    /**
     * Returns the live set, which later route calls keep extending.
     */
    public Set<Class<?>> getAdminServiceInterfaces() {
        return adminServiceInterfaces;
    }
}
