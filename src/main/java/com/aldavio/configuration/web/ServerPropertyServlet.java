/*
 * Returns one server-side property string to a client that posts a RequestProperty. Type SYSTEM
 * reads a JVM system property and type CONTEXT reads a servlet context init parameter. Any
 * failure, whether a wrong request object, an unknown type or a missing value, is sent back to the
 * client as an ErrorObject rather than as an HTTP error.
 */
package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.indigo.web.servlet.config.AbstractConfigServlet;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ServletUtil;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerPropertyServlet extends AbstractConfigServlet {

  private static final long serialVersionUID = 1L;

  /**
   * @see com.indigo.web.servlet.config.AbstractConfigServlet#processRequest(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  protected void processRequest( HttpServletRequest request, HttpServletResponse response ) throws Throwable {
    String responseObject = null;
    Object requestObject = null;
    try {
      requestObject = ServletUtil.getRequestObject(request);
      if (!(requestObject instanceof RequestProperty)) {
        String message = "Expecting RequestObject as RequestProperty , input requestObject "
            + requestObject;
        throw new Exception(message);
      }
      RequestProperty requestedProperty = (RequestProperty) requestObject;
      Log.info(getClass().getName(), "processRequest",
          "Attempting to retrieve Server " + requestedProperty.getType() + "Property, "
              + requestedProperty.getProperty());
      // The type is matched ignoring case, so "system" and "SYSTEM" both read system properties; a
      // null type throws here and ends up in the catch below.
      if (requestedProperty.getType().equalsIgnoreCase(RequestProperty.TYPE.SYSTEM.name())) {
        responseObject = System.getProperty(requestedProperty.getProperty());
      }
      else if (requestedProperty.getType().equalsIgnoreCase(RequestProperty.TYPE.CONTEXT.name())) {
        ServletContext servletContext = getServletContext();
        responseObject = servletContext.getInitParameter(requestedProperty.getProperty());
      }
      else {
        throw new Exception("Unknown type" + requestedProperty.getType() + "requested.");
      }
      // A missing property is treated as an error, so the client never receives a null value.
      if (responseObject == null) {
        throw new Exception("Failed retreving the property, requestedProperty : "
            + requestedProperty.getProperty());
      }
      ServletUtil.sendResponse(response, responseObject);
      Log.info(getClass().getName(), "processRequest", "Retrieved system property successfully : "
          + responseObject);
    }
    catch (Exception e) {
      Log.logException(5, e);
      ErrorObject error = new ErrorObject("Failed to fetch the requsted property. Reason : "
          + e.getMessage(), e);
      // If sending the error fails too, that exception leaves processRequest, which is declared to
      // throw Throwable.
      ServletUtil.sendResponse(response, error);
    }
  }
}
