/*
 * Saves imported configs on a background worker, splitting them by whether their description is
 * global. construct skips configs without an id. It writes configs with a global description one
 * by one through ConfigPreferencesManager. All remaining configs are saved together through
 * ConfigEventController, and the worker waits on a BlockingStatusListener until that save reports
 * back. Errors from both paths and from the listener's failed callback are gathered into one
 * ExceptionCollection, which construct returns. finished then closes the blocking dialog and
 * either shows each error or posts a success message to the status bar.
 */
package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.indigo.utils.gui.SwingWorker;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.preferences.ConfigPreferencesManager;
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

import org.apache.commons.collections.CollectionUtils;

public class PreferencesSaveConfigs extends SwingWorker {
  private OneToManyMap<String, Config> allConfigsMap;
  private OneToManyMap<ConfigPath, String> configToUsersMap;

  private BlockingDialog bd;
  private Component parent;
  /**
   * Used only to build the path shown in the success message.
   */
  private File importFile;


  public PreferencesSaveConfigs(OneToManyMap<String, Config> allConfigsMap,
      OneToManyMap<ConfigPath, String> configToUsersMap, BlockingDialog bd, Component parent, File importFile) {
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
    // Flattening the values into a set means a config held under more than one key, as judged by
    // Config equals and hashCode, is saved once.
    allConfigs.addAll(allConfigsMap.values());
    Set<Config> nonGlobalConfigs = new HashSet<Config>();
    try {
      BlockingStatusListener bs = new BlockingStatusListener(new Util.AbstractStatusListener() {
        @Override
        public void succeeded(Object result) {
          // do nothing
        }


        @Override
        public void failed(Object message, Throwable e) {
          // This is the route by which the batched save reports failure; each failure is logged
          // and collected so finished can show it.
          Log.error(this.getClass().getName(), "construct", e.getMessage(), e);
          exceptions.addException(new ErrorObject(message, e));
        }
      });

      for (Config config : allConfigs) {
        // Configs without an id are neither saved nor reported.
        if (config.getId() != null) {
          ConfigDescription cd =
              ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
                  .lookupByConfigKey(config.getKey());
          // A missing description is only logged; that config is not saved and no error reaches
          // the user.
          if (cd == null) {
            Log.error(this.getClass().getName(), "importConfigs",
                "Failed fetching configDescription from collection : " + config.getKey());
          } else if (cd.isGlobal()) {
            try {
              // Global configs are saved one at a time; a failure is collected and the loop goes
              // on with the remaining configs.
              ConfigPreferencesManager.saveUserConfig(config);
            } catch (Exception e) {
              exceptions.addException(new ErrorObject(e.getMessage(), e));
            }
          } else {
            nonGlobalConfigs.add(config);
          }
        }
      }
      // The controller call and the wait are skipped when no config went into the non-global set.
      if (CollectionUtils.isNotEmpty(nonGlobalConfigs)) {
        eventContoller.saveConfig(nonGlobalConfigs, bs, true);
        // Block till the above async update is finished
        bs.block();
      }

    } catch (Exception e1) {
      exceptions.addException(new ErrorObject(e1.getMessage(), e1));
    }

    if (exceptions.hasException()) {
      // A non-null result tells finished to show errors instead of the success message.
      return exceptions;
    }
    return null;
  }


  /**
   * Closes the dialog first, then shows each collected error. The success status line is set only
   * when no errors were shown.
   */
  @Override
  public void finished() {
    if (bd != null) {
      bd.setVisible(false);
      bd.dispose();
      bd = null;
    }
    // get yields what construct returned: null on success, or the ExceptionCollection.
    Object obj = get();
    if (obj != null && obj instanceof ExceptionCollection) {
      ExceptionCollection exceptions = (ExceptionCollection) obj;
      for (ErrorObject e : exceptions.getExceptions()) {
        UIUtils.showError((String) e.getObject(), parent);
      }
      return;
    }

    // The status update is queued on the event thread after the error check has passed.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ConfigStatusBar.getInstance().updateStatus("Imported Configs Successfully from: " + importFile.getAbsolutePath());
      }
    });
  }
}
