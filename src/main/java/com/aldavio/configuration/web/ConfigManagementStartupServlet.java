package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.aldavio.configuration.services.ConfigManagementService;
import com.aldavio.configuration.services.LoadSharedObjectCollectionService;

import javax.servlet.http.HttpServlet;

/**
 * Starts the config services of the /aldavio web application (the RMI registry and the exported config, admin and
 * remote services) and stops them with it. Loaded on start-up after ConfigManagerFactoryServlet, so that the
 * services load the config descriptions from the config class path that servlet builds.
 */
public class ConfigManagementStartupServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private transient ConfigManagementService configManagementService;

  @Override
  public void init() {
    try {
      configManagementService = new ConfigManagementService(getServletContext());
      configManagementService.start();
      new LoadSharedObjectCollectionService().start();
    }
    catch (Exception e) {
      Log.error(ConfigManagementStartupServlet.class.getName(), "init", "Config services failed to start", e);
    }
  }

  @Override
  public void destroy() {
    try {
      if (configManagementService != null) {
        configManagementService.stop();
      }
    }
    catch (Exception e) {
      Log.error(ConfigManagementStartupServlet.class.getName(), "destroy", "Config services failed to stop", e);
    }
  }
}
