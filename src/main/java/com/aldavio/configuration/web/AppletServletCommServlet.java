package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.indigo.utils.WireMethod;
import com.indigo.utils.properties.PropertyFile;
import com.indigo.web.servlet.config.AbstractConfigServlet;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ServletUtil;
import com.aldavio.library.util.TimeOutException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base Class to handle communication between AppletInvocationHandler and server-side Application
 * Objects
 */
public abstract class AppletServletCommServlet extends AbstractConfigServlet {
  private static final long serialVersionUID = 1L;

  /**
   * @see com.indigo.web.servlet.config.AbstractConfigServlet#processRequest(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  protected void processRequest( HttpServletRequest request, HttpServletResponse response ) throws Throwable {
    Object responseObject = null;
    Object requestObject = null;
    try {
      if (shouldValidateSessionUser(request) && (!validateUser(request, "indigo"))
          && (!validateUser(request, "aldavio"))) {
        throw new TimeOutException("Session Time out, Please login again.");
      }
      requestObject = ServletUtil.getRequestObject(request);
      if (!(requestObject instanceof WireMethod)) {
        String message = "Expecting RequestObject as WireMethod , input requestObject "
            + requestObject;
        throw new Exception(message);
      }
      WireMethod wireMethod = (WireMethod) requestObject;
      Log.info(getClass().getName(), "processRequest", "Got wire method: " + toString(wireMethod)
          + " from IP: " + request.getRemoteAddr());

      Object obj = getRemoteObject(wireMethod.name);
      // Only the methods of the remote interface run, and the ones a client's proxy of it
      // forwards from Object: equals, hashCode and toString, the public methods not final there.
      Method method;
      try {
        method = getRemoteInterface().getMethod(wireMethod.method, wireMethod.parmType);
      }
      catch (NoSuchMethodException e) {
        method = Object.class.getMethod(wireMethod.method, wireMethod.parmType);
        if (Modifier.isFinal(method.getModifiers())) {
          throw e;
        }
      }

      Log.info(getClass().getName(), "processRequest", "Executing the method: "
          + toString(wireMethod) + " on " + obj.getClass().getName());

      responseObject = method.invoke(obj, wireMethod.args);

      Log.info(getClass().getName(), "processRequest", "Sending the result: " + responseObject);

      ServletUtil.sendResponse(response, (Serializable) responseObject);
    }
    catch (Exception e) {
      if (e instanceof TimeOutException) {
        Log.notice(getClass().getName(), "processRequest", e.getMessage());
        responseObject = new ErrorObject(e.getMessage(), e);
      }
      else {
        Log.logException(5, e);
        responseObject = new ErrorObject("Failed proccessing Configoperation request, "
            + e.getMessage(), e);
      }
      try {
        ServletUtil.sendResponse(response, (Serializable) responseObject);
      }
      catch (Exception e1) {
        Log.logException(5, e1);
      }
    }
  }

  public abstract Object getRemoteObject( String name ) throws Exception;

  /** The interface the remote objects are served as; clients call only its methods. */
  protected abstract Class<?> getRemoteInterface();

  protected boolean shouldValidateSessionUser( HttpServletRequest request ) {
    String configured = PropertyFile.getInstance().getProperty(
        ConfigConstants.CONFIGURABLE_PROPERTY.VALIDATE_SESSION_USER.getValue());
    if (PropertyFile.isTrue(configured)) {
      return true;
    }
    // Only a client that asks to skip the check (Web Start, which has no web session) skips it.
    String value = request.getParameter(ConfigConstants.CONFIGURABLE_PROPERTY.VALIDATE_SESSION_USER.name());
    return value == null || PropertyFile.isTrue(value);
  }

  /**
   * Custom to string method to print the WireMethod
   * 
   * @param wireMethod
   * @return
   */
  private String toString( WireMethod wireMethod ) {
    return wireMethod.name + "." + wireMethod.method + ".(" + wireMethod.args + ")";
  }
}
