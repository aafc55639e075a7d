/*
 * Caches one config manager per login and runs reflective calls against it. login looks up a
 * manager by the concatenated URL, user and password. On a miss it creates one through the factory
 * and stores it under that key and under the database user alone. execute finds the manager by
 * user name, resolves and invokes the requested method, audits when asked, and unwraps failures
 * from the invoked method before they reach the caller.
 */
package com.aldavio.configuration.webstart;

import com.indigo.utils.Log;
import com.indigo.utils.WireMethod;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.audit.AuditLogger;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ExceptionCollection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigServiceImpl implements ConfigService
{
    private Map<String, IConfigManager> registry = new ConcurrentHashMap<String, IConfigManager>();
    /**
     * Only execute reads this map, so execute fails for a user until login has run with that same
     * dbUser.
     */
    private Map<String, IConfigManager> userNameRegistry = new ConcurrentHashMap<String, IConfigManager>();
    
    

    @Override
    public void login(String dbURL,String dbUser,String dbPassword) throws Exception
    {
       IConfigManager configManager = registry.get(dbURL+dbUser+dbPassword);
       String dbuser= System.getProperty("DB_User");
       String dbPwd = System.getProperty("DB_Password") ;
       Log.notice(ConfigServiceImpl.class.getName(), "login", "Reteriving ConfigManager With Credentials:" + "Db URL::-"+dbURL +"DB User::-"+dbuser );
       if (configManager == null)
       {
    	   configManager =  ConfigManagerFactory.getInstance().getConfigManager(dbURL,dbuser,dbPwd);
           registry.put(dbURL + dbUser + dbPassword,configManager);
           userNameRegistry.put(dbUser, configManager);
       
       }
      
    }
    
    @Override
    public Object execute(String userName, WireMethod wireMethod) throws Throwable
    {
        IConfigManager configManager = userNameRegistry.get(userName);
        if (configManager == null)
        {
            throw new Exception("Failed Retreiving ConfigManager from the registry for userName : " + userName);
        }
        
        String currentUser = wireMethod.getCurrentUser();
        
        //Use the configManager to execute the method requested
        Method m = configManager.getClass().getMethod(wireMethod.method, wireMethod.parmType);
        
        Object obj = null;
        try {
        	
        	AuditLogger logger = new AuditLogger();
        	// The audit decision is made before the call, but the record is written only after
        	// invoke returns normally, so failed calls are never audited.
        	boolean isAuditingRequired = logger.isAuditRequired(m, wireMethod.args);
        	obj = m.invoke(configManager, wireMethod.args);
        	if(isAuditingRequired)
        	logger.auditData(m, wireMethod.args, currentUser);
        	
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ie = (InvocationTargetException) e;
				Throwable targetException = ie.getTargetException();
				// Each collected error is logged here in full, while the caller gets only a short
				// message with the method name.
				if (targetException instanceof ExceptionCollection) {
					ExceptionCollection exceptionCollection = (ExceptionCollection) targetException;
					/**
					 * log into webstart server only
					 */
					for (ErrorObject error : exceptionCollection.getExceptions()) {
						Log.error(getClass().getName(),"invoke",error.getThrowable());
					}
					/**
					 * throw exception to client with details
					 */
					throw new Exception("Cannot perform : " + m.getName()
							+ " . Please check logs for more details \n");
				} else {
					// Any other failure from the invoked method is rethrown as is, so the caller
					// sees the manager's own exception type.
					throw targetException;
				}
			} else {
				throw e;
			}
		}

        return obj;
    }
}
