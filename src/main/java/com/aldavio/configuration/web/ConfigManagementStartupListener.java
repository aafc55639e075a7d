package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.aldavio.configuration.services.ConfigManagementService;
import com.aldavio.configuration.services.LoadSharedObjectCollectionService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the config services of the /aldavio web application with its servlet context (the RMI registry and the
 * exported config, admin and remote services) and stops them with it.
 */
public class ConfigManagementStartupListener implements ServletContextListener {

  private ConfigManagementService configManagementService;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    try {
      configManagementService = new ConfigManagementService(event.getServletContext());
      configManagementService.start();
      new LoadSharedObjectCollectionService().start();
    }
    catch (Exception e) {
      Log.error(ConfigManagementStartupListener.class.getName(), "contextInitialized", "Config services failed to start", e);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    try {
      if (configManagementService != null) {
        configManagementService.stop();
      }
    }
    catch (Exception e) {
      Log.error(ConfigManagementStartupListener.class.getName(), "contextDestroyed", "Config services failed to stop", e);
    }
  }
}
