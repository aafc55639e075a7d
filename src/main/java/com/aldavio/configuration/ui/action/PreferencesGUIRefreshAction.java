/*
 * Handles the Refresh button of a preferences screen by reloading the config it was built with.
 * After null checks on the config and its description, an effective config is refreshed through
 * ConfigPreferencesManager on the calling thread. Any other config is refreshed through
 * ConfigEventController on a new thread.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.preferences.ConfigPreferencesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * This class handles the refresh button click in the PreferencesGUI
 * 
 * 
 */
public class PreferencesGUIRefreshAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private JComponent parent;
    private ConfigDescription configDescription;
    private Config config;

    public PreferencesGUIRefreshAction(ConfigDescription cd, Config config, JComponent parent) {
        super("Refresh", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.REFRESH.toString()));
        configDescription = cd;
        this.config = config;
        this.parent = parent;
        putValue(Action.SHORT_DESCRIPTION, "Refresh config");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A missing config or description is only logged, and the user sees no message.
        if (config == null) {
            Log.error(this.getClass().getName(), "actionPerformed", "Config is null");
            return;
        }

        if (configDescription == null) {
            Log.error(this.getClass().getName(), "actionPerformed", "ConfigDescription is null");
            return;
        }
        try {
            if (GlobalPropertiesManager.isEffectiveConfig(config)) {
                ConfigPreferencesManager.refreshConfig(config);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A description with multiple instances is refreshed as a whole;
                            // otherwise only this single config is refreshed.
                            if (configDescription.hasMultipleInstances()) {
                                ConfigEventController.getInstance().refreshConfig(configDescription);
                            } else {
                                ConfigEventController.getInstance().refreshConfig(config);
                            }
                        } catch (Exception e) {
                            Log.error(this.getClass().getName(), "actionPerformed", e);
                        }
                    }
                }).start();
            }
        } catch (Exception e1) {
            // Only exceptions from the effective-config refresh, or from starting the thread,
            // reach this error dialog.
            UIUtils.showError("Cannot refresh Config : " + e1.getMessage(), parent);
        }
    }
}
