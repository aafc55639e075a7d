/*
 * Publishes the config manager and related remote services under fixed names and looks them up
 * again. On a server process, registerConfigManagerService puts the admin and remote config
 * services into RegistrySource, then adds the factory's default manager under CONFIG_MANAGER
 * unless default RMI export is configured. getConfigManager reads that entry on a server and tries
 * registering once if it is missing; on other processes the same export setting chooses between
 * ConfigHelper's server lookup and RemoteObjectSource. All members are static, and the class keeps
 * no state of its own.
 */
package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.admin.commons.IRemoteService;
import com.aldavio.admin.commons.RemoteAdminServiceImpl;
import com.aldavio.configuration.remote.commons.IConfigRemoteService;
import com.aldavio.configuration.remote.commons.RemoteConfigServicImpl;
import com.aldavio.configuration.util.ConfigConfigurableProperties;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.io.RegistrySource;
import com.aldavio.io.RemoteObjectSource;

public class ConfigManagerProxy
{
    private static final String CLASS_NAME = ConfigManagerProxy.class.getName();

    /**
     * Does nothing but log an error outside a server process. On a server the admin and remote
     * config services are always put, while CONFIG_MANAGER is put only when default RMI export
     * isn't configured.
     */
    public static void registerConfigManagerService()
    {

    	if(!PropertyFile.getInstance().isServer())
    	{
    		Log.error(CLASS_NAME,"registerConfigManagerService","Config Manager can be registered only on Server");
            return;
    	}

    	registerConfigAdminServices();
    	registerConfigRemoteService();

    	if(!ConfigConfigurableProperties.isDefaultRMIExportConfigured())
    	{
	        try
	        {
	            IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
	            if(ConfigConfigurableProperties.isEnableCacheConfigManager())
	            {
	            	Log.info(CLASS_NAME,"registerConfigManagerService","Adding Cached ConfigManagerImpl to registry source");
	            	// The registered object is a new CachedConfigManager around the factory's
	            	// default manager, and the factory keeps its own unwrapped reference.
	            	RegistrySource.getRegistry().put("CONFIG_MANAGER", new CachedConfigManager(configManager));
	            	Log.info(CLASS_NAME,"registerConfigManagerService","Exported Cached ConfigManagerImpl successfully");
	            }
	            else
	            {
		            Log.info(CLASS_NAME,"registerConfigManagerService","Adding ConfigManagerImpl to registry source");
		            RegistrySource.getRegistry().put("CONFIG_MANAGER", configManager);
		            Log.info(CLASS_NAME,"registerConfigManagerService","Exported ConfigManagerImpl successfully");
	            }
	        } catch (Exception e)
	        {
	        	// A failure is logged, not thrown, so the caller carries on; getConfigManager then
	        	// reads the entry again and may get null.
	        	Log.error(CLASS_NAME,"registerConfigManagerService","Unable to add Config Manager to Registry : "+e.getMessage());
             	Log.logException(5, e);
	        }
    	}

    }

    private static void registerConfigAdminServices()
    {
    	Log.notice(CLASS_NAME,"registerConfigAdminServices","Adding Admin services to registry source");
    	RegistrySource.getRegistry().put("REMOTE_ADMIN_SERVICE", new RemoteAdminServiceImpl());
    	Log.notice(CLASS_NAME,"registerConfigManagerService","Exported RemoteAdminServiceImpl successfully");
    }

    private static void registerConfigRemoteService()
    {
    	Log.notice(CLASS_NAME,"registerConfigRemoteService","Adding remote config  services to registry source");
    	RegistrySource.getRegistry().put("CONFIG_REMOTE_SERVICE", new RemoteConfigServicImpl());
    	Log.notice(CLASS_NAME,"registerConfigRemoteService","Exported RemoteConfigServiceImpl successfully");
    }

    public static IRemoteService getRemoteAdminService()
    {
    	// Looks up the admin service stub by the same name registerConfigAdminServices uses.
    	return (IRemoteService)RemoteObjectSource.getRemoteObject("REMOTE_ADMIN_SERVICE",IRemoteService.class);
    }

    public static IConfigRemoteService getRemoteConfigService()
    {
    	// Looks up the remote config service stub by the same name registerConfigRemoteService
    	// uses.
    	return (IConfigRemoteService)RemoteObjectSource.getRemoteObject("CONFIG_REMOTE_SERVICE",IConfigRemoteService.class);
    }

    /**
     * Server processes read the local registry, and other processes fetch a remote object. Failure
     * handling differs by path: the ConfigHelper path logs and returns null, while the
     * RemoteObjectSource path throws RuntimeException.
     */
    public static IConfigManager getConfigManager()
    {
        IConfigManager manager = null;
        if (PropertyFile.getInstance().isServer()) //lookup through registry
        {
            manager = (IConfigManager)RegistrySource.getRegistry().get("CONFIG_MANAGER");
            if (manager == null)
            {
            	Log.info(CLASS_NAME,"getConfigManager","Config Manager not available on the server, attempting to register the service");
            	// Registration is tried at most once per call. When default RMI export is
            	// configured, registration never puts CONFIG_MANAGER, so this second read returns
            	// null.
            	registerConfigManagerService();
            	manager = (IConfigManager)RegistrySource.getRegistry().get("CONFIG_MANAGER");
            }
        } else
        {
        	if (ConfigConfigurableProperties.isDefaultRMIExportConfigured())
            {
                try {
                    manager = ConfigHelper.lookupServerConfigManager();
                } catch (Exception e) {
                	Log.error(CLASS_NAME,"getConfigManager","There is no ConfigManager registered with the name : CONFIG_MANAGER"+e.getMessage());
                 	Log.logException(5, e);
                }
            }
            else
            {
		    	//lookup through the remote object source
		        manager = (IConfigManager)RemoteObjectSource.getRemoteObject("CONFIG_MANAGER",IConfigManager.class);
		        if (manager == null)
		            throw new RuntimeException("There is no ConfigManager registered with the name : CONFIG_MANAGER");
            }
        }
        return manager;
    }

    /**
     * Removes only the CONFIG_MANAGER entry; the admin and remote config services stay registered,
     * and non-server processes do nothing.
     */
    public static void unregisterConfigManagerService()
    {
        if (PropertyFile.getInstance().isServer())
        {
        	RegistrySource.getRegistry().remove("CONFIG_MANAGER");
        	Log.info(CLASS_NAME,"unregisterConfigManagerService","Unregistered Config Manager successfully");
        }
    }
}
