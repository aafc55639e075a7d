/*
 * Handles the Confirm button of a preferences screen. It checks that a config and its description
 * are present, works out what changed, asks the user to confirm and saves. A new config gets a
 * plain yes/no question. An unmodified existing config is refused, and a modified one gets a panel
 * that summarises the changes. saveUserConfig hands the save to ConfigEventController with a
 * status listener. On success, a background thread announces the save and persists the config
 * through one of two managers. On failure, the error is shown unless it is an UnhandledException.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.preferences.ConfigPreferencesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.UnhandledException;

/**
 * Action that handles the confirm button click of the PreferencesGUI
 * 
 * 
 */
public class PreferencesGUIConfirmAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private JComponent parent;
    private ConfigDescription configDescription;
    private Config config;

    public PreferencesGUIConfirmAction(ConfigDescription cd, Config config, JComponent parent) {
        super("Confirm", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.CONFIRM.toString()));
        configDescription = cd;
        this.config = config;
        this.parent = parent;
        putValue(Action.SHORT_DESCRIPTION, "Save Preference");
        putValue("Mnemonic", KeyEvent.VK_C);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (config == null) {
            Log.error(this.getClass().getName(), "getConfigViewerActions", "Config is null");
            return;
        }

        if (configDescription == null) {
            Log.error(this.getClass().getName(), "getConfigViewerActions", "ConfigDescription is null");
            return;
        }

        // The change info drives every branch below: whether the config is newly added, and
        // whether an existing one was modified.
        ConfigChangeInfo changeInfo = ConfigHelper.getConfigChangeInfo(config);

        String confirmationMessage = "Are you sure you want to save the config? ";

        boolean isNewlyAddedConfig = changeInfo.isNewlyAddedConfig(config);
        if (isNewlyAddedConfig) {
            int userChoice = JOptionPane.showConfirmDialog(parent, confirmationMessage, "Confirm", JOptionPane.YES_NO_OPTION);
            // In JOptionPane, OK_OPTION and YES_OPTION have the same value, so answering Yes
            // passes this check.
            if (userChoice != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // An existing config with no changes is not saved; its validation errors go to the
        // controller first, then the user is asked to edit the config.
        if (!isNewlyAddedConfig && !changeInfo.isModified()) {
            ConfigEventController.getInstance().handleValidationErrors(config, configDescription);
            UIUtils.showMessage("Config not modified, please update the config.", parent);
            return;
        }

        // An existing, modified config is confirmed with a panel listing its changes; a new config
        // was already asked the plain question, so each path asks only once.
        if (!isNewlyAddedConfig) {
            JPanel confirmationPanel = ConfigActionUtils.getConfirmationPanel(config, changeInfo);
            int userChoice = ConfigUIUtil.showConfirmationDialog(parent, confirmationPanel, null, "Confirm", JOptionPane.YES_NO_OPTION);
            if (userChoice != JOptionPane.OK_OPTION) {
                return;
            }
        }
        saveUserConfig(configDescription, config, changeInfo, parent);
    }

    public void saveUserConfig(ConfigDescription cd, final Config config, ConfigChangeInfo changeInfo, final JComponent parent) {
        try {
            // The controller receives the value returned by config.copy(), while the success
            // callback below works with the original config passed to this method.
            ConfigEventController.getInstance().saveConfig(config.copy(), cd, new Util.AbstractStatusListener() {
                @Override
                public void succeeded(Object result) {
                    // The work done on success runs on a new thread, and any error it raises is
                    // passed back to the Swing event thread with invokeLater before it is shown.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SaveConfigEvent saveConfigEvent = new SaveConfigEvent(config.getId(), config);
                                ConfigEventController.getInstance().notifyConfigSaved(saveConfigEvent);
                                // The saved event is sent before persisting. Effective configs are
                                // saved through ConfigPreferencesManager, and all others through
                                // the config manager from ConfigManagerFactory.
                                if (GlobalPropertiesManager.isEffectiveConfig(config)) {
                                    ConfigPreferencesManager.saveUserConfig(config);
                                } else {
                                    ConfigManagerFactory.getInstance().getConfigManager().saveConfig(config);
                                }
                            } catch (Exception e) {
                                Log.logException(5, e);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(e.getMessage(), parent);
                                    }
                                });

                            }
                        }
                    });
                    t.start();
                }

                @Override
                public void failed(Object message, Throwable e) {
                    // An UnhandledException is neither logged nor shown here; any other failure is
                    // logged and displayed.
                    if (!InstanceofPredicate.getInstance(UnhandledException.class).evaluate(e)) {
                        Log.logException(5, e);
                        UIUtils.showError(e.getMessage(), parent);
                    }
                }
            });
        } catch (Exception e) {
            Log.logException(5, e);
            UIUtils.showError(e.getMessage(), parent);
        }
    }
}
