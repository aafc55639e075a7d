/*
 * Sets the config class path through ConfigHelper when the servlet starts; failures are only
 * logged, so servlet start-up itself never fails from this step.
 */
package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.aldavio.configuration.util.ConfigHelper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ConfigManagerFactoryServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  public void init() throws ServletException {
    try {
      Log.notice(ConfigManagerFactoryServlet.class.getName(), "init", "Attempting to set the config classpath");
      ConfigHelper.setConfigClasspath();
    }
    catch (Exception e) {
      Log.logException(5, e);
    }
  }
}
