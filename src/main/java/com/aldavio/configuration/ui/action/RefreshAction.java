package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.preferences.ConfigPreferencesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Context menu action that refreshes the selected configuration.
 * 
 */
public class RefreshAction extends ConfigAction {

    /**
     * Only needed because the action classes are Swing Actions and therefore Serializable.
     */
    public static final long serialVersionUID = 1L;

    protected ConfigDescription configDescription;
    protected Config config;

    /**
     * @param configTreeNode
     */
    public RefreshAction(ConfigMutableTreeNode configTreeNode) {
        // The single node becomes the selection; the label and icon are fixed for the refresh
        // entry.
        super(new ConfigMutableTreeNode[] { configTreeNode },
                ConfigActionUtils.ActionId.REFRESH.toString(), "Refresh",
                IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.REFRESH.toString()));
        this.putValue(SHORT_DESCRIPTION, "Refresh Configuration");
        this.putValue(MNEMONIC_KEY, KeyEvent.VK_R);
    }

    
    /**
     * Refresh the selected configuration
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        ConfigMutableTreeNode node = null;

        // With several nodes, the last one in the collection's iteration order wins. The
        // collection must not be empty, since next() on an empty iterator throws
        // NoSuchElementException.
        if (nodes.size() > 1) {
            ConfigMutableTreeNode[] nodess = nodes.toArray(new ConfigMutableTreeNode[0]);
            node = nodess[nodess.length - 1];
        } else {
            node = nodes.iterator().next();
        }

        // For any other user object the fields are not cleared, so they keep what an earlier run
        // set. On a first run they stay null and the checks below stop the action.
        if (node.getUserObject() instanceof ConfigTreeNode) {

            ConfigTreeNode confTreeNode = (ConfigTreeNode) node.getUserObject();

            this.config = confTreeNode.getConfig();
            this.configDescription = confTreeNode.getConfigDescription();
        }

        // Both checks only log and return, so the user gets no message when nothing is refreshed.
        if (this.config == null) {
            Log.error(getClass().getName(), "actionPerformed", "Config is null");
            return;
        }

        if (this.configDescription == null) {
            Log.error(getClass().getName(), "actionPerformed", "ConfigDescription is null");
            return;
        }

        // make refresh request to ConfigServer for the configs
        refreshConfig();
    }

    /*
     * @inheritdoc
     */
    @Override
    public boolean supportedInToolBar() {
        return false;
    };

    /**
     * method invoked to start the refresh process
     */
    protected void refreshConfig() {
        // Configurations from the configurations folder are refreshed on the calling thread.
        // Server configurations are refreshed on a new thread, so the UI thread never waits on the
        // server.
        try {
            // first check if Config is a configuration from configurations folder
            if (GlobalPropertiesManager.isEffectiveConfig(this.config)) {
                // re-load the configuration and publish load and read events as usual
                ConfigPreferencesManager.refreshConfig(this.config);
            } else {
                // Config is server configuration, hence create anonymous thread and start
                // asynchronous thread to refresh the Config from Config Server.
                new Thread(new Runnable() {

                    // The thread reads the config and configDescription fields when it runs, not
                    // when it is started.
                    @Override
                    public void run() {

                        // A description with multiple instances is refreshed as a whole; otherwise
                        // only this one config is refreshed.
                        try {

                            // check if ConfigDescription has multiple instances
                            if (configDescription.hasMultipleInstances()) {
                                ConfigEventController.getInstance().refreshConfig(configDescription);
                            }
                            else {

                                ConfigEventController.getInstance().refreshConfig(config);
                            }
                        } catch (Exception e) {

                            // getClass() here is the anonymous Runnable's class. Failures on this
                            // thread are only logged and never reach the error dialog below.
                            Log.error(getClass().getName(), "actionPerformed", e);
                        }

                    }
                }).start();
            }
        } catch (Exception e1) {

            // show error
            UIUtils.showError("Cannot refresh Config : " + e1.getMessage(), parent);
        }
    }
}
