/*
 * Hands out config managers for the running process: one default manager built on first use, plus
 * one per database URL, user and password, cached in a map under a key joined from those three
 * strings. getConfigManager() picks the default from system properties and the process role. It
 * can be a proxy over NonDBConfigManager, an applet registry lookup, a database manager built
 * through the three-argument overload, or the client factory's manager, which may be wrapped in
 * CachedConfigManager. Per-credential managers come from createConfigManager, which in webstart
 * mode may first fetch a config classpath over HTTPS, and which falls back to ConfigManagerImpl.
 * The map and the default field are touched only inside synchronized instance methods of the
 * single instance.
 */
package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.base.AldavioProcess.ProcessCode;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.configuration.util.ConfigConfigurableProperties;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.configuration.web.AppletRegistry;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ServletUtil;

import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigManagerFactory implements IConfigManagerFactory
{
	private static final long serialVersionUID = 1L;
    /**
     * Per-credential cache keyed by getKey; filled by the three-argument getConfigManager, emptied
     * by clearConfigManagerCache and trimmed by removeConfigManager.
     */
    private Map<String,IConfigManager> registry = new HashMap<String,IConfigManager>();
    /**
     * Stays null until the first getConfigManager() call and is reset to null by
     * clearConfigManagerCache, so the next call builds it again.
     */
    private IConfigManager defaultConfigManager = null;
    private static ConfigManagerFactory instance = null;

    /**
     * The static synchronized method locks on the class, so two threads can't both see null and
     * each create a factory.
     */
    public static synchronized ConfigManagerFactory getInstance() throws Exception
    {
        if (instance == null)
            instance = new ConfigManagerFactory();

        return instance;
    }

    private ConfigManagerFactory() throws Exception
    {
    }
    public synchronized IConfigManager getConfigManager() throws Exception
    {
        if (defaultConfigManager==null)
            defaultConfigManager = createDefaultConfigManager();

        return defaultConfigManager;
    }
    /**
     * Returns the cached manager for these credentials, or creates and stores one. A new manager
     * gets a database listener only on basket, strategy or app server processes, and only when it
     * is a ConfigManagerImpl. The key is computed again for the put; getKey depends only on its
     * arguments, so it matches the lookup.
     */
    public synchronized IConfigManager getConfigManager(String dbURL, String dbUser, String dbPassword)
    throws Exception
    {
        IConfigManager configManager = registry.get(getKey(dbURL,dbUser,dbPassword));
        if (configManager == null)
        {
        	Log.info(ConfigManagerFactory.class.getName(),"createDefaultConfigManager",
        			"Initializing default config manager: with credentials , dbUser : "+dbUser);
            configManager = createConfigManager(dbURL,dbUser,dbPassword);
            registry.put(getKey(dbURL,dbUser,dbPassword), configManager);
            ProcessCode processCode =  AldavioProcess.getInstance().getProcessCode();
            if((processCode == ProcessCode.BASKET_SERVER
                || processCode == ProcessCode.STRATEGY_SERVER
                || processCode == ProcessCode.APP_SERVER)
                && configManager instanceof ConfigManagerImpl)
                ((ConfigManagerImpl)configManager).registerDBListener();
        }
        return configManager;
    }
    /**
     * The checks run in a fixed order: the NON_DB_CONFIGMANAGER flag wins over everything else,
     * then non-client processes split into applet and system-property paths, and client processes
     * use the client factory.
     */
    private synchronized IConfigManager createDefaultConfigManager() throws Exception
    {

        IConfigManager configManager = null;
       
        String isNonDBConfigManager = System.getProperty("NON_DB_CONFIGMANAGER");
        if(PropertyFile.isTrue(isNonDBConfigManager))
        {
        	Log.notice(this.getClass().getName(),"createConfigManager","Creating Non Database connecting Config Manager ");
        	configManager =  getNonDBConfigManager();
        }
        else if(!PropertyFile.getInstance().isClient() && AldavioProcess.getInstance().getProcessCode() !=  ProcessCode.CLIENT)
        {
        	if( ConfigManagerProcess.isApplet())
             {
        		 Log.info(ConfigManagerFactory.class.getName(),"createDefaultConfigManager",
        	        		"Retrieving config manager from applet registry");
        		 String DB_URL = PropertyFile.getInstance().getProperty("SESSION_DB_URL");
        		 String DB_USER = PropertyFile.getInstance().getProperty("SESSION_DB_USER");
        		 // The composite key is the config manager enum name plus SESSION_DB_URL and
        		 // SESSION_DB_USER; no password is part of it.
        		 configManager =(IConfigManager) AppletRegistry.lookup(AppletRegistry.getCompositeKey(new String[]{ConfigConstants.APPLET_REGISTRY.CONFIG_MANAGER.name(),DB_URL,DB_USER}));
        	
             }else
             {
            	 String dbUrl = System.getProperty("DB_URL");
                 String dbUser = System.getProperty("DB_User");
                 String dbPassword = System.getProperty("DB_Password");
                 Log.info(this.getClass().getName(),"createConfigManager","Creating Default Config Manager : dbUser : "+dbUser);
                 // Reads the DB_URL, DB_User and DB_Password system properties. Going through the
                 // cached overload also stores the default manager in the registry under those
                 // credentials. Java monitors are reentrant, so calling this synchronized method
                 // while already holding the lock doesn't deadlock.
                 configManager =  getConfigManager(dbUrl,dbUser,dbPassword);
             }
        }else
        {
        	Log.info(ConfigManagerFactory.class.getName(),"createDefaultConfigManager",
        			"Initializing default Client config manager: "+ClientConfigManagerFactory.class.getName());
            // Client path: the client factory supplies the manager, and CachedConfigManager wraps
            // it when the cache flag is enabled.
            configManager = ClientConfigManagerFactory.getInstance().getConfigManager();
	        if(ConfigConfigurableProperties.isEnableCacheConfigManager())
	    	{
	    	   Log.info(this.getClass().getName(),"createConfigManager","Enabling Cached Config Manager on client");
	    	   configManager = new CachedConfigManager(configManager);
	    	}

        }
        return configManager;
    }


    /**
     * On a non-client process only webstart mode produces a manager here; in any other mode
     * configManager stays null and the check below creates a plain ConfigManagerImpl. Client
     * processes take the client factory's manager, wrapped when caching is enabled.
     */
    private synchronized IConfigManager createConfigManager(String dbURL, String dbUser, String dbPassword) throws Exception
    {

        IConfigManager configManager = null;
        if(!PropertyFile.getInstance().isClient() && AldavioProcess.getInstance().getProcessCode() !=  ProcessCode.CLIENT)// Not Client
        {
         if( ConfigManagerProcess.isWebstart())
         {
                 configManager = getConfigMangerWebStartMode(dbURL, dbUser, dbPassword);
         }
        }else
        {

        	Log.info(ConfigManagerFactory.class.getName(),"getConfigManager",
        			"Initializing config manager: "+ClientConfigManagerFactory.class.getName()+", dbUser : "+dbUser);
        	configManager = ClientConfigManagerFactory.getInstance().getConfigManager(dbURL, dbUser, dbPassword);

	    	if(ConfigConfigurableProperties.isEnableCacheConfigManager())
	    	{
	    	   Log.info(this.getClass().getName(),"createConfigManager","Enabling Cached Config Manager on client");
	    	   configManager = new CachedConfigManager(configManager);
	    	}
        }

        // Reached with null on a non-client, non-webstart process, and also if the client factory
        // returned null.
        if(configManager == null)
        	configManager = new ConfigManagerImpl(dbURL, dbUser, dbPassword);

        return configManager;
    }


    /**
     * Boolean.valueOf is true only for "true" in any letter case, so any other value of
     * DO_RMI_LOOKUP, or its default, builds the manager locally. Only the value "true" delegates
     * to WebstartConfigManagerFactory.
     */
    private IConfigManager getConfigMangerWebStartMode(String dbURL, String dbUser, String dbPassword) throws Exception
    {
    	Log.info(this.getClass().getName(),"getConfigMangerWebStartMode","Attempting to retreive IConfigManager for webstart mode");
   	 	String shouldDoRMILookup = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.DO_RMI_LOOKUP.getValue(), ConfigConstants.SYSTEM_PROPERTY.DO_RMI_LOOKUP.getDefaultValue());
	   	if(!Boolean.valueOf(shouldDoRMILookup))
	   	{
	      	Log.info(this.getClass().getName(),"getConfigMangerWebStartMode","Creating IConfigManager locally");
	        setConfigClasspath();  // fetch the config classpath from the server before creating locally
	        // Reached only when setConfigClasspath returned normally; any failure there
	        // propagates, and no local manager is built.
	        return new ConfigManagerImpl(dbURL, dbUser, dbPassword);
	   	}else
	   	{
		   return WebstartConfigManagerFactory.getInstance().getConfigManager(dbURL, dbUser, dbPassword);
	   	}

    }
    /**
     * Asks the server's server_property endpoint for the property named by CONFIG_CLASS_PATH and
     * stores the reply as a system property under that same name.
     */
    private void setConfigClasspath() throws Exception
    {
    	String configClasspath = ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue();
    	String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
	 	ObjectInputStream stream = null;
    	try
    	{
    		// When the SERVER_HOST property is unset, the host defaults to this machine's own host
    		// name.
    		String serverHost = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_HOST.getValue(), InetAddress.getLocalHost().getHostName());
    		Log.info(this.getClass().getName(),"setConfigClasspath","Attempting to retreive "+configClasspath+" from server host : "+serverHost);
    		// The port comes from the system property whose name is LOGIN_PORT's value, with 443
    		// as the default. A non-numeric value throws NumberFormatException, which the catch
    		// below logs and rethrows.
    		int port = Integer.parseInt(System.getProperty(loginPort, "443"));
    		stream = ServletUtil.postObjects("https://"+serverHost+":"+port+"/aldavio/server_property", new RequestProperty(configClasspath));
		    Object responseObject = stream.readObject();
		    // The server reports failure by sending an ErrorObject in place of the string; its
		    // throwable becomes the cause of the thrown Exception.
		    if (responseObject instanceof ErrorObject)
		    {
	            ErrorObject error = (ErrorObject) responseObject;
	            throw new Exception(error.getThrowable());
		    }
		    // Any other non-String reply fails here with ClassCastException, which is then logged
		    // and rethrown.
		    String classpath = (String) responseObject;
		 	Log.info(this.getClass().getName(),"setConfigClasspath","Retreived "+configClasspath+ " successfully from  "+ serverHost);
		    System.setProperty(configClasspath, classpath);
    	}catch(Exception e)
    	{
    		Log.logException(5, e.getMessage(), e);
    		throw e;
    	}finally
    	{
    		if(stream != null)
    			stream.close();
    	}
    }
    /**
     * Empties the per-credential cache without closing those managers and closes only the default
     * one. The default is set to null even if close fails, so the next getConfigManager() rebuilds
     * it.
     */
    public synchronized void clearConfigManagerCache()
    {
    	registry.clear();
    	try
    	{
    	   if(defaultConfigManager != null)
        	   defaultConfigManager.close();
    	}catch(Exception e)
    	{
    		Log.error(this.getClass().getName(),"clearConfigManagerCache","Cannot close config manager : "+e.getMessage());
    	}
    	defaultConfigManager =  null;
    }
    /**
     * Drops the cache entry only; the manager is not closed, and a later call with the same
     * credentials builds a new one.
     */
    public synchronized void removeConfigManager(String dbURL, String dbUser, String dbPassword)
    {
    	registry.remove(getKey(dbURL,dbUser,dbPassword));
    }
    /**
     * Joins the three strings with no separator, e.g. "url", "u" and "pw" give "urlupw";
     * StringBuffer.append writes a null argument as "null".
     */
    private String getKey(String dbURL, String dbUser, String dbPassword)
    {
    	StringBuffer buff = new StringBuffer();
    	buff.append(dbURL).append(dbUser).append(dbPassword);
    	return buff.toString();
    }

    /**
     * Wraps a NonDBConfigManager in a dynamic IConfigManager proxy. Each call is forwarded through
     * reflection, and a call whose target throws UnsupportedOperationException returns null
     * instead of failing.
     */
    private  IConfigManager getNonDBConfigManager()
    {
        final IConfigManager configManager = new NonDBConfigManager();
        InvocationHandler proxy = new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				Object result = null;
				try
				{
					result =  method.invoke(configManager, args);
				}catch(Exception e)
				{
					// Reflection failures other than InvocationTargetException, such as
					// IllegalAccessException, pass through unchanged.
					if(!(e instanceof InvocationTargetException))
					{
						throw e;
					}
					InvocationTargetException ie = (InvocationTargetException)e;
					Throwable targetException = ie.getTargetException();
					if(!(targetException instanceof UnsupportedOperationException))
					{
					    // Unwrapping lets callers see the manager's own exception rather than the
					    // reflection wrapper.
					    throw targetException;
					}
				}
				// Still null when an UnsupportedOperationException was swallowed above.
				return result;
			}
		};

		return (IConfigManager)Proxy.newProxyInstance(proxy.getClass().getClassLoader(),
			new Class[]{IConfigManager.class},proxy);
    }

    /**
     * Manual check: it marks the process as a client so the client factory path is taken, reads
     * the password from the first argument (so at least one argument is required), loads a config
     * at a fixed path and prints each child.
     */
    public static void main(String[] args) throws Exception
    {
    	PropertyFile.getInstance().init(new Properties());
    	PropertyFile.getInstance().setIsClient(true);
    	String dbURL = "jdbc:oracle:thin:@localhost:1521:PTS";
        String dbUser = "app_user";
        String dbPassword = args[0];

        IConfigManager configmanager = ConfigManagerFactory.getInstance().getConfigManager(dbURL, dbUser, dbPassword);

        Config config = configmanager.loadConfig(new ConfigPath("/Destination","WOORI_CASH"));

        for(int i=0;i<config.getChildCount();i++)
        {
        	System.out.println("Index : "+i+", value : "+config.getChild(i));
        }
    }

}
