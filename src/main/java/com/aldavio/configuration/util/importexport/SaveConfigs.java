/*
 * Saves every imported config on a background worker, then assigns users to the saved config
 * paths. construct passes all configs to ConfigEventController.saveConfig in one call and waits on
 * a BlockingStatusListener. On success, the listener's succeeded callback looks up each config's
 * ConfigPath in configToUsersMap and assigns the listed users. Failures from the save, from each
 * assignment and from the call itself go into one ExceptionCollection, which finished turns into
 * error dialogs; with no errors it posts a success status message.
 */
package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.indigo.utils.gui.SwingWorker;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.BlockingStatusListener;
import com.aldavio.library.util.ExceptionCollection;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.Util;

import java.awt.Component;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public class SaveConfigs extends SwingWorker {

  private OneToManyMap<String, Config> allConfigsMap;
  /**
   * The succeeded callback looks up paths built from each saved config's key and id, so matches
   * depend on ConfigPath equality.
   */
  private OneToManyMap<ConfigPath, String> configToUsersMap;
  private BlockingDialog bd;
  private Component parent;
  private File importFile;

  public SaveConfigs(OneToManyMap<String, Config> allConfigsMap, OneToManyMap<ConfigPath, String> configToUsersMap,
      BlockingDialog bd, Component parent, File importFile) {
    this.allConfigsMap = allConfigsMap;
    this.configToUsersMap = configToUsersMap;
    this.bd = bd;
    this.parent = parent;
    this.importFile = importFile;
  }


  @Override
  public Object construct() {

    final ExceptionCollection exceptions = new ExceptionCollection();
    ConfigEventController eventContoller = ConfigEventController.getInstance();

    Set<Config> allConfigs = new HashSet<Config>();
    // The set removes configs that are equal under Config equals and hashCode, so each one is
    // saved once.
    allConfigs.addAll(allConfigsMap.values());
    try {
      BlockingStatusListener bs = new BlockingStatusListener(new Util.AbstractStatusListener() {
        @Override
        public void succeeded(@SuppressWarnings("unused") Object result) {
          // Once the configs are saved, assign users to the config paths.
          Set<ConfigPath> configUsersKeySet = configToUsersMap.keySet();
          // Runs only after a successful save; configs with a null id have no path and are
          // skipped.
          for (Config config : allConfigs) {
            if (config.getId() != null) {
              ConfigPath configPath = new ConfigPath(config.getKey(), config.getId());
              Set<ConfigPath> configPaths = new HashSet<ConfigPath>();
              configPaths.add(configPath);
              // Users are assigned only when the path has a non-empty user set, one path per call;
              // for example, ConfigPath("A","1") mapped to {u1,u2} leads to assignConfig({that
              // path}, {u1,u2}).
              if (configUsersKeySet.contains(configPath) && !configToUsersMap.get(configPath).isEmpty()) {
                try {
                  eventContoller.assignConfig(configPaths, configToUsersMap.get(configPath));
                } catch (Exception e) {
                  Log.error(this.getClass().getName(), "construct",
                      "Error occured while assigining the users to the ConfigPath: " + configPath, e);
                  // A failed assignment is collected, and the loop continues with the next config.
                  exceptions.addException(new ErrorObject(e.getMessage(), e));
                }
              }
            }
          }
        }


        @Override
        public void failed(Object message, Throwable e) {
          Log.error(this.getClass().getName(), "construct", e.getMessage(), e);
          exceptions.addException(new ErrorObject(message, e));
        }
      });
      eventContoller.saveConfig(allConfigs, bs, true);
      // Block till the above async save is finished
      bs.block();
    } catch (Exception e1) {
      // Catches exceptions thrown directly by saveConfig or block, as opposed to failures reported
      // to the listener.
      exceptions.addException(new ErrorObject(e1.getMessage(), e1));
    }

    if (exceptions.hasException()) {
      return exceptions;
    }
    return null;
  }


  @Override
  public void finished() {
    if (bd != null) {
      bd.setVisible(false);
      bd.dispose();
      bd = null;
    }

    // The success status line is set only when no errors are shown.
    Object obj = get();
    if (obj != null && obj instanceof ExceptionCollection) {
      ExceptionCollection exceptions = (ExceptionCollection) obj;
      for (ErrorObject e : exceptions.getExceptions()) {
        // Each error's message object gets its own dialog, and the method returns without touching
        // the status bar.
        UIUtils.showError((String) e.getObject(), parent);
      }
      return;
    }
    // Reached only when construct returned null, so the success message appears only when no
    // errors were collected.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ConfigStatusBar.getInstance().updateStatus("Imported Configs Successfully from: " + importFile.getAbsolutePath());
      }
    });
  }
}
