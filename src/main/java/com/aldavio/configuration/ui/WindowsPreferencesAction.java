/*
 * Opens a non-modal Preferences dialog that shows a viewer for the system configuration and a tab
 * of description display paths. Each invocation closes any earlier viewer and dialog, keeps that
 * dialog's size and applies it to the new one. The config comes from the GUI collection, or
 * failing that from the config manager, or else a default is built. Loading and saving are skipped
 * under the dark theme. The viewer's confirm action asks the user, then saves through the event
 * controller and, once that succeeds, again through the config manager on a background thread.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.JideTabbedPane;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.SystemConfiguration;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.action.ConfigActionUtils;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.Util;
import com.aldavio.themes.ThemeFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.UnhandledException;

public class WindowsPreferencesAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private JDialog dialog;
    /**
     * Lookup key for the system configuration in the GUI collection.
     */
    private static ConfigPath preferencesPath = new ConfigPath("/System Configuration", "System Configuration");
    private ConfigViewer viewer;
    private JComponent parent;
    /**
     * Last size of a closed dialog, so reopening restores the size the user chose.
     */
    private Dimension size;

    public WindowsPreferencesAction(JComponent parent) {
        super("Preferences", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.PREFERENCES.toString()));
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Closing the previous viewer and dialog first keeps at most one Preferences dialog
            // open; its size is kept before disposal.
            if (viewer != null) {
                viewer.close();
                viewer = null;
            }
            if (dialog != null) {
                size = dialog.getSize();
                dialog.dispose();
                dialog = null;
            }
            IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
            // The first description that `SystemConfiguration` supplies describes the preferences
            // being edited.
            ConfigDescription cd = new SystemConfiguration().getConfigDescriptions().get(0);
            Config config = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigPath(preferencesPath);
            // Under the dark theme the stored config is not loaded, so a config missing from the
            // GUI collection falls back to a default.
            if (config==null && !ThemeFactory.isDark()) {
                config = configManager.loadConfig(new ConfigPath("/System Configuration", "System Configuration"));
            }
            if (config==null) {
                config = ConfigHelper.getDefaultConfig(null, cd);
                // The default is saved only outside the dark theme; under the dark theme it exists
                // only for this dialog.
                if (!ThemeFactory.isDark()) {
                    configManager.saveConfig(config);
                }
            }
            Action confirmAction = new ConfirmAction(cd, config, parent);
            List<Action> actions = new ArrayList<>();
            actions.add(confirmAction);
            viewer = new ConfigViewer(cd, config, actions, null, false);

            JideTabbedPane tabbedPane = new JideTabbedPane();
            tabbedPane.addTab("System Configuration", null, viewer.getViewer());
            tabbedPane.addTab("ConfigDescription Display Paths", null, new DisplayPathPanel());

            dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Preferences");
            // Closing is left to the listener below, so the viewer is closed and both fields are
            // cleared each time the dialog closes.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setModal(false);
            dialog.setLayout(new BorderLayout());
            dialog.add(tabbedPane, BorderLayout.CENTER);
            // Centering uses the default 600x450 size; a remembered size is applied only after
            // centering, so it keeps the top-left corner of the centered default.
            dialog.setSize(600, 450);
            MultiMonitorUtilities.centerComponent(dialog);
            if (size!=null) {
                dialog.setSize(size);
            }
            dialog.setVisible(true);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    size = dialog.getSize();
                    viewer.close();
                    viewer = null;
                    dialog.dispose();
                    dialog = null;
                }
            });
        } catch (Exception e1) {
            UIUtils.showError(e1.getMessage(), parent);
            Log.error(this.getClass().getName(), "preferencesAction", "Cannot save Window preferences : " + e1.getMessage());
        }
    }

    private ConfigViewer getViewer() {
        return viewer;
    }

    /**
     * Confirm button of the viewer. It chooses a confirmation step from the change info, then
     * starts the save.
     */
    private class ConfirmAction extends AbstractAction {
       private static final long serialVersionUID = 1L;
            private ConfigDescription cd;
            private Config config;
            private Component parent;

            public ConfirmAction(ConfigDescription cd, Config config, Component parent) {
                super("Confirm", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.CONFIRM.toString()));
                this.cd = cd;
                this.config = config;
                this.parent = parent;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Under the dark theme confirming does nothing, which matches the skipped saves in
                // `actionPerformed`.
                if (ThemeFactory.isDark()) {
                    return;
                }
                ConfigChangeInfo changeInfo = ConfigHelper.getConfigChangeInfo(config, cd);
                String confirmationMessage = "Are you sure you want to save the config? ";
                boolean isNewlyAddedConfig = changeInfo.isNewlyAddedConfig(config);
                // A newly added config gets a plain yes/no prompt. An existing config that changed
                // gets a panel listing its changes. An unchanged one gets only a message.
                if (isNewlyAddedConfig) {
                    int userChoice = JOptionPane.showConfirmDialog(JideSwingUtilities.getFrame((Component) e.getSource()), confirmationMessage, "Confirm",
                            JOptionPane.YES_NO_OPTION);
                    if (userChoice != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                if (isNewlyAddedConfig || changeInfo.isModified()) {
                    if (!isNewlyAddedConfig) {
                        JPanel confirmationPanel = ConfigActionUtils.getConfirmationPanel(config, changeInfo);
                        int userChoice = ConfigUIUtil.showConfirmationDialog(JideSwingUtilities.getFrame((Component) e.getSource()), confirmationPanel, null, "Confirm",
                                JOptionPane.YES_NO_OPTION);
                        if (userChoice != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    ConfigEventController.getInstance().saveConfig(config, cd, new Util.AbstractStatusListener() {
                        @Override
                        public void succeeded(Object result) {
                            // This shadows the field with the config the controller returns, which
                            // is the one written to the config manager.
                            final Config config = (Config) result;
                            // The manager save runs on its own thread so the event thread is not
                            // blocked. An error is shown back on the event thread through
                            // `invokeLater`.
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        ConfigManagerFactory.getInstance().getConfigManager().saveConfig(config);
                                    } catch (final Exception e) {
                                        Log.logException(5, e);
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                UIUtils.showError(e.getMessage(), ConfirmAction.this.parent);
                                            }
                                        });
                                    }
                                }
                            });
                            t.start();
                        }

                        // Called if there was an error saving the config
                        @Override
                        public void failed(Object message, Throwable e) {
                            // Failures that are `UnhandledException` instances are neither logged
                            // nor shown here; every other failure is logged and shown with no
                            // parent component.
                            if (!InstanceofPredicate.getInstance(UnhandledException.class).evaluate(e)) {
                                Log.logException(5, e);
                                UIUtils.showError(e.getMessage(), null);
                            }
                        }

                    });
                } else {
                    UIUtils.showMessage("Config not modified, please update the config.", parent);
                }
            }
    }
}
