package com.aldavio.configuration.web;

import com.indigo.utils.Log;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class maintains a registry of all applet side rmi remote objects. Typically hosts a proxy to
 * the actual server side remote object
 */
public class AppletRegistry {
  private static Map<String, Remote> registry = new ConcurrentHashMap<String, Remote>();

  /**
   * Register the Remote Interface name with a Remote Object
   * 
   * @param name name of the Remote Object
   * @param remote
   */
  public static synchronized void register( String name, Remote remote ) {
    if (registry.containsKey(name)) {
      return;
    }
    Log.info(AppletRegistry.class.getName(), "register", "Registering " + name
        + " with the object: " + remote.getClass());
    registry.put(name, remote);
  }

  /**
   * Looks up the remote object in the local registry.
   * 
   * @param name Remote Interface Name
   * @return remote Remote Application Object Name, typically a proxy
   * @throws Exception Exception thrown in any case of failures
   */
  public static synchronized Remote lookup( String name ) throws Exception {
    return lookup(name, null, null);
  }

  /**
   * Looks up the remote object in the local registry.
   * 
   * @param name Remote Interface Name
   * @param servletBaseUrl The url of the corresponding servlet on the appserver
   * @return remote Remote Application Object Name, typically a proxy
   * @throws Exception
   */
  public static synchronized Remote lookup( String name, String servletBaseUrl ) throws Exception {
    return lookup(name, servletBaseUrl, null);
  }

  /**
   * Looks up the remote object in the local registry; if absent, creates a proxy and stores the
   * remote interface --> proxy entry in the local registry
   * 
   * @param name Remote Interface Name
   * @param servletBaseUrl The url of the corresponding servlet on the appserver
   * @param remoteClass remoteClass
   * @return remote Remote Application Object Name, typically a proxy
   * @throws Exception
   */
  public static synchronized Remote lookup( String name, String servletBaseUrl, Class<?> remoteClass ) throws Exception {
    Log.notice(AppletRegistry.class.getName(), "lookup", "servletBaseUrl : " + servletBaseUrl);
    Log.info(AppletRegistry.class.getName(), "lookup", name + " |  registry : " + registry);

    // If we already have a remote object with that corresponding name in the registry, return that
    Remote remote = registry.get(name);
    if (remote != null) {
      Log.info(AppletRegistry.class.getName(), "lookup", "Found Remote Object in Local registry, "
          + name);
      return remote;
    }
    Log.info(AppletRegistry.class.getName(), "lookup", "Finding Remote Object with Name : " + name);
    // On the contrary if we don't have a remote object corresponding to that name , we have to
    // contact the Appserver to perform this operation.
    if (null == servletBaseUrl) {
      Log.info(AppletRegistry.class.getName(), "lookup", "look up failed, servletBaseUrl is null: "
          + name);
      return null;
    }
    if (null == remoteClass) {
      Log.info(AppletRegistry.class.getName(), "lookup", "look up failed, remoteClass is null : "
          + name);
      return null;
    }
    // Call the client-side remote stub
    remote = (Remote) Proxy.newProxyInstance(AppletRegistry.class.getClassLoader(),
        new Class[] { remoteClass }, new AppletInvocationHandler(name, servletBaseUrl));

    Log.info(AppletRegistry.class.getName(), "lookup", "Registering name in Applet Registry, "
        + name);
    register(name, remote);
    return remote;
  }

  public static synchronized void remove( String name ) {
    if (registry.containsKey(name)) {
      registry.remove(name);
      Log.info(AppletRegistry.class.getName(), "remove", "Removed " + name + " from Applet registry");
    }
  }

  public static synchronized void clear() {
    Log.info(AppletRegistry.class.getName(), "clear", "Clearing Applet Registry");
    registry.clear();
  }

  public static String getCompositeKey( String[] raKeys ) {
    if (raKeys == null || raKeys.length == 0) {
      return null;
    }

    StringBuilder buff = new StringBuilder();
    for (String key : raKeys) {
      buff.append(key).append(':');
    }
    return buff.toString();
  }

  public static boolean contains( String name ) {
    return registry.containsKey(name);
  }

}
