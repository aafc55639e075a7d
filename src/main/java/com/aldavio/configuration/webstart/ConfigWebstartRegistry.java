package com.aldavio.configuration.webstart;

import com.indigo.utils.Log;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage registry of all the <code>Remote</code> objects
 * for a web start application
 * 
 * configuration library
 * 
 */
public class ConfigWebstartRegistry {
    private static Map<String, Remote> registry = Collections.synchronizedMap(new HashMap<String, Remote>());
    
    /**
     * Utility method to lookup a <code>Remote</code> object in registry using the name specified for the object
     * 
     * @param name String Name of remote object
     * @param remoteClazz Interface class for the remote object
     * @return {@link Remote} Remote object for the name
     * @throws Exception
     */
    public static Remote lookup(String name, Class<?> remoteClazz) throws Exception{
        Remote remote = registry.get(name);
        if(remote != null)
        {
            Log.info(ConfigWebstartRegistry.class.getName(), "lookup", "Found Remote Object in Local registry, " + name);
            return remote;
        }

        // Not found in registry lookup the remote object on server
        Log.notice(ConfigWebstartRegistry.class.getName(), "lookup", "Looking up remote object in Registry : " + name);
        remote =  (Remote) Proxy.newProxyInstance(ConfigWebstartRegistry.class.getClassLoader(), new Class[] {remoteClazz}, new ConfigWebstartInvocationHandler(name));
        register(name, remote);
        return remote;
    }
    
    /**
     * Method to register a Remote object with specified name
     * 
     * @param name String Name of remote object
     * @param remoteObject {@link Remote} Remote object for the name
     */
    public static void register(String name, Remote remoteObject)
    {
        if(registry.containsKey(name))
        {
            return;
        }
        Log.notice(ConfigWebstartRegistry.class.getName(), "register", "Attempting to Regsiter reote Object with name : " + name + ": Remote Object : " + remoteObject.getClass().getName());
        registry.put(name, remoteObject);
    }
    
    /**
     * Method to remove the remote object with the specified name from the
     * registry
     * 
     * @param name String Name of remote object
     */
    public static void remove(String name)
    {
        Log.notice(ConfigWebstartRegistry.class.getName(), "remove", "Attempting to remove " +name+ " from registry");
        registry.remove(name);
    }
    
}
