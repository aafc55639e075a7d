package com.aldavio.configuration.webstart;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.Remote;
import java.rmi.registry.Registry;

/**
 * Utility class to connect to server Application and lookup the remote object from registry
 * using the name provided.
 * 
 * configuration library
 * 
 */
public class ConfigWebstartProcessUtil {
    /**
     * Method to lookup the <code>Remote</code> object in registry
     * with specified name 
     * @param remoteObjectName String Name of the remote object
     * @return Remote Instance of remote object
     * @throws Exception
     */
    public static Remote lookupRemoteObject(String remoteObjectName) throws Exception{
        
        String rmiHost = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_HOST.getValue());
        int rmiPort = Integer.parseInt(System.getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue()));
        
        Log.notice(ConfigWebstartProcessUtil.class.getName(), "lookupServerObject", "Attempting to retreive Remote Object from Application Server via RMI, RMI Host : " + rmiHost + ", RMI Port : " + rmiPort);
        
        boolean rmiSslEnabled = PropertyFile.isTrue((System.getProperty(ConfigConstants.SYSTEM_PROPERTY.RMI_SSL.getValue())));
        
        if(rmiSslEnabled)
        {
            Log.notice(ConfigWebstartProcessUtil.class.getName(), "connectRMI", "RMI SSL enabled.");
            // set keystore properties for RMI SSL.
            RMIUtil.setRmiSslEnabled(true);
            RMIUtil.setSslKeystore(ConfigHelper.getSSLKeyStoreFile(), ConfigHelper.getSSLKeyStorePassword());
        }
        else
        {
            Log.notice(ConfigWebstartInvocationHandler.class.getName(), "lookupServerObject", "RMI SSL disabled.");
        }
        Registry rmiRegistry = RMIUtil.getRegistry(rmiHost, rmiPort);
        return rmiRegistry.lookup(remoteObjectName);
    }
    
    /**
     * Method to lookup the <code>Remote</code> object in registry
     * with specified name 
     * @param remoteObjectName String Name of the remote object
     * @param rmiHost String - RMI host
     * @param rmiPort int - RMI port
     * @return Remote Instance of remote object
     * @throws Exception
     */
    public static Remote lookupRemoteObject(String remoteObjectName, String rmiHost, int rmiPort) throws Exception{
        
        Log.notice(ConfigWebstartProcessUtil.class.getName(), "lookupServerObject", "Attempting to retreive Remote Object from Application Server via RMI, RMI Host : " + rmiHost + ", RMI Port : " + rmiPort);
        boolean rmiSslEnabled = PropertyFile.isTrue((System.getProperty(ConfigConstants.SYSTEM_PROPERTY.RMI_SSL.getValue())));
        if(rmiSslEnabled)
        {
            Log.notice(ConfigWebstartProcessUtil.class.getName(), "connectRMI", "RMI SSL enabled.");
            // set keystore properties for RMI SSL.
            RMIUtil.setRmiSslEnabled(true);
            RMIUtil.setSslKeystore(ConfigHelper.getSSLKeyStoreFile(), ConfigHelper.getSSLKeyStorePassword());
        }
        else
        {
            Log.notice(ConfigWebstartInvocationHandler.class.getName(), "lookupServerObject", "RMI SSL disabled.");
        }
        
        Registry rmiRegistry = RMIUtil.getRegistry(rmiHost, rmiPort);
        return rmiRegistry.lookup(remoteObjectName);
    }
}
