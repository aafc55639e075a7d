/*
 * Serves the applet page to logged-in users. A request that fails both user checks is redirected
 * to login; otherwise the config manager for the session's user database is registered in
 * AppletRegistry and the request is forwarded to configApplet.jsp. Registration runs before the
 * forward so that the operation servlet can later find the manager by its key.
 */
package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.web.servlet.config.AbstractConfigServlet;
import com.indigo.web.servlet.config.LoginServlet;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.data.ConfigConstants;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigAppletServlet extends AbstractConfigServlet {

  private static final long serialVersionUID = 1L;

  private static final String FORWARD_URL    = "configApplet.jsp";
  
  private void initialize(HttpServletRequest request) throws ServletException {

    ConfigUtil configutil = getConfigUtil(request);
    try {
      // Register the config manager to the applet registry
      Log.notice(ConfigAppletServlet.class.getName(), "initialize", "Attempting to register Config Manager");
            // getCompositeKey joins the parts with a trailing colon, giving
            // "CONFIG_MANAGER:<db>:<user>:", so each database and user pair gets its own entry,
            // and the contains check skips building a manager already registered.
            String key = AppletRegistry.getCompositeKey(new String[] {ConfigConstants.APPLET_REGISTRY.CONFIG_MANAGER.name(),
                configutil.getUserDB(), configutil.getUserDBUsr() });
      if (!AppletRegistry.contains(key)) {
        AppletRegistry.register(key, ConfigManagerFactory.getInstance().getConfigManager(
                        configutil.getUserDB(), configutil.getUserDBUsr(), configutil.getUserDBPwd()));
        Log.info(getClass().getName(), "initialize", "ConfigManager Registedred to Applet Registry successfuly");
      }
    }
    catch (Exception e) {
      Log.logException(5, e);
      // Any failure, including getting the manager, is rethrown as ServletException, so the
      // forward below never runs.
      throw new ServletException(e);
    }
  }

  /**
   * @see com.indigo.web.servlet.config.AbstractConfigServlet#processRequest(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  protected void processRequest( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    // The user passes if either of the two realms validates the session.
    if (!validateUser(request, "indigo") && !validateUser(request, "aldavio")) {
      try {
        LoginServlet.redirectToLogin(request, response);
      }
      catch (Throwable t) {
        Log.logException(5, t);
        // If the redirect itself fails, an error page is written instead; the return keeps an
        // unvalidated request from being initialized or forwarded.
        LoginServlet.createErrorHTML(t, response.getWriter());
      }
      return;
    }
    // Initialize the applet
    initialize(request);
    // Direct to the specified url.
    request.getRequestDispatcher(FORWARD_URL).forward(request, response);
  }
}
