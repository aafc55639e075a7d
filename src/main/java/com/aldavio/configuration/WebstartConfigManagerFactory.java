/*
 * Creates IConfigManager instances for the webstart client that forward calls over RMI to a remote
 * ConfigService. The service is looked up once when the factory is built; getConfigManager logs in
 * with the given credentials and returns a dynamic proxy that sends each call to the service as a
 * WireMethod, except listener registration and close, which stay with a local ConfigNotifier.
 */
package com.aldavio.configuration;

import com.indigo.utils.WireMethod;
import com.aldavio.configuration.event.ConfigNotifier;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.webstart.ConfigService;
import com.aldavio.configuration.webstart.ConfigWebstartProcessUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;

/**
 * Factory class used to produce the IConfigManager Webstart instance
 */
public class WebstartConfigManagerFactory implements IConfigManagerFactory {
  private ConfigNotifier notifier = new ConfigNotifier();
  private ConfigService remoteConfigService;
  private static WebstartConfigManagerFactory instance;

  /**
   * Lazily creates one shared factory; synchronized so concurrent first calls build only one.
   */
  public synchronized static WebstartConfigManagerFactory getInstance() throws Exception{
    if(instance == null) {
      instance = new WebstartConfigManagerFactory();
    }

    return instance;
  }

  public WebstartConfigManagerFactory() throws Exception {
    remoteConfigService = lookupConfigService();
  }

  private ConfigService lookupConfigService() throws Exception{
    Remote remote = ConfigWebstartProcessUtil.lookupRemoteObject("CONFIG_SERVICE");

    // A null lookup result also fails this test, so the exception then reports null.
    if(remote instanceof ConfigService) {
      return (ConfigService)remote;
    }else {
      throw new Exception("Failed retreiving Config Service, returned object : " + remote);
    }
  }

  /**
   * Cannot be called in the webstart RP configuration manager scenario ... Hence throws
   * UnsupportedOperationException when called.
   */
  public IConfigManager getConfigManager() throws Exception {
    throw new UnsupportedOperationException();
  }


  public IConfigManager getConfigManager(String dbURL, String dbUser, String dbPassword) throws Exception {
    if(remoteConfigService == null) {
      throw new Exception("Failed retreiving remoteConfigService");
    }
    // Logs in on the remote service before creating the proxy; the proxy captures dbUser and
    // passes it with every forwarded call.
    remoteConfigService.login(dbURL, dbUser, dbPassword);
    InvocationHandler proxy = getProxy(dbUser);
    return (IConfigManager) Proxy.newProxyInstance(proxy.getClass().getClassLoader(), new Class[]{IConfigManager.class}, proxy);
  }

  private InvocationHandler getProxy(final String dbUser) {
    InvocationHandler proxy = new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Runs on every call, before any routing.
        ConfigHelper.logEDTViolationOnRMI();
        WireMethod wireMethod = new WireMethod(method.getName(), method.getName(), method.getParameterTypes(), args);
        // The wire method carries the session user, while execute below receives the login user
        // captured from getConfigManager.
        wireMethod.setCurrentUser(ConfigManagerStartup.getInstance().getSessionUser());
        // Listener calls are handled locally by the notifier, everything else goes to the remote service
        if (method.getName().equalsIgnoreCase("addConfigListener") || method.getName().equalsIgnoreCase("removeConfigListener")) {
          // Names match ignoring case; Method.invoke needs notifier to be an instance of the
          // method's declaring class.
          return method.invoke(notifier, args);
        }
        if (method.getName().equalsIgnoreCase("close")) {
          // Closes only the local notifier and returns null; close is not forwarded to the remote
          // service.
          notifier.close();
          return null;
        }
        return remoteConfigService.execute(dbUser, wireMethod);
      }
    };
    return proxy;
  }
}
