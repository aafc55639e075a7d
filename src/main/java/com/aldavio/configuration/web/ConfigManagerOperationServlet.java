/*
 * Answers applet calls on config managers: the wire method's name is looked up in AppletRegistry,
 * where ConfigAppletServlet registers managers, and only IConfigManager methods may be invoked on
 * the result.
 */
package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.aldavio.configuration.IConfigManager;

import java.rmi.Remote;

public class ConfigManagerOperationServlet extends AppletServletCommServlet {
  private static final long serialVersionUID = 1L;

  /**
   * @see com.aldavio.configuration.web.AppletServletCommServlet#getRemoteObject(java.lang.String)
   */
  public Object getRemoteObject( String name ) throws Exception {
    // With a null URL the lookup only reads the registry and never builds a proxy, so an
    // unregistered name comes back null and is rejected here.
    Remote remote = AppletRegistry.lookup(name, null);
    if (remote == null) {
      throw new Exception("Failed Retreiving remote Object on Appserver, Remote object not registered, name = "
          + name);
    }
    Log.info(getClass().getName(), "lookupRemoteObject", "Found " + name + " obejct with the AppletRegistry");
    return remote;
  }

  @Override
  protected Class<?> getRemoteInterface() {
    return IConfigManager.class;
  }
}
