package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.indigo.utils.WireMethod;
import com.aldavio.configuration.event.ConfigNotifier;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ExceptionCollection;
import com.aldavio.library.util.ServletUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppletInvocationHandler implements InvocationHandler {

  private String                      name;
  private String                      servletBaseUrl;
  private ConfigNotifier              notifier = new ConfigNotifier();

  public AppletInvocationHandler( String name, String servletBaseUrl ) {
    assert name != null;
    assert servletBaseUrl != null;

    this.name = name;
    this.servletBaseUrl = servletBaseUrl;
  }

  /**
   * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method,
   *      java.lang.Object[])
   */
  public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
    // equals is answered locally: the proxy it is given can't be sent to the servlet.
    if (method.getDeclaringClass() == Object.class && "equals".equals(method.getName())) return proxy == args[0];
    // Check if this is a config notifier add or remove listener call.
    // This has to invoked locally on the Applet.
    if (method.getName().equalsIgnoreCase("addConfigListener")
        || method.getName().equalsIgnoreCase("removeConfigListener")) {
      return method.invoke(notifier, args);
    }
    else if (method.getName().equalsIgnoreCase("close")) {
      notifier.close();
      return null;
    }
    else {
      // Construct WireMethod remote call
      WireMethod wireMethod = new WireMethod(name, method.getName(), method.getParameterTypes(),
          args);

      // Execute on server
      return executeWireMethod(wireMethod);
    }
  }

  /**
   * This method sends a WireMethod into the servlet indicated by the servletBaseURL and causes the
   * corresponding method to be executed on the server.
   * 
   * @param wireMethod
   * @return
   * @throws Throwable
   */
  private Serializable executeWireMethod( WireMethod wireMethod ) throws Throwable {
    Log.info(getClass().getName(), "executeWireMethod",
        "Invoking the wire method: " + toString(wireMethod));
    try {
      Log.info(getClass().getName(), "executeWireMethod", "Invoking Wired Method, URL "
          + servletBaseUrl);
      Serializable retObject = ServletUtil.postAndRetrieveObjects(servletBaseUrl,
          wireMethod);
      Log.info(getClass().getName(), "executeWireMethod", "WireMethod result: " + retObject);
      if (retObject instanceof ErrorObject) {
        ErrorObject errorObject = (ErrorObject) retObject;
        throw errorObject.getThrowable();
      }
      return retObject;
    }
    catch (Throwable e) {
      Log.error(getClass().getName(), "executeWireMethod", e.getMessage(), e);
      if (e instanceof InvocationTargetException) {
        InvocationTargetException ie = (InvocationTargetException) e;
        if (ie.getTargetException() instanceof ExceptionCollection) {
          throw new Exception("Cannot perform : " + wireMethod.method
              + " . Please check logs for details");
        }
        // Propagate the actual target exception without wrapping it.
        throw ie.getTargetException();
      }
      throw e;
    }
  }

  /**
   * Custom to string method to print the WireMethod
   * 
   * @param wireMethod
   * @return
   */
  private String toString( WireMethod wireMethod ) {
    return wireMethod.name + "." + wireMethod.method + "(" + wireMethod.args + ")";
  }

}
