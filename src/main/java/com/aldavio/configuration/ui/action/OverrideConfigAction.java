/*
 * Opens GlobalPropertyOverrideGUI so the properties of the config behind a selected tree node can
 * be overridden. actionPerformed runs the base action, then passes the inherited configTreeNode to
 * overrideConfigAction. That method picks one of two ways to build the dialog. The action is
 * hidden from toolbars.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.GlobalPropertyOverrideGUI;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;

/**
 * Override the selected global config node.
 * 
 * 
 */
public class OverrideConfigAction extends ConfigAction {

    private static final long serialVersionUID = 1L;

    public OverrideConfigAction(ConfigMutableTreeNode configTreeNode) {
        super(new ConfigMutableTreeNode[] { configTreeNode }, ConfigActionUtils.ActionId.OVERRIDE_PROPERTIES.toString(), "Override", IconsFactory.getImageIcon(
                ConfigConstants.class, ConfigConstants.ICON_NAME.OVERRIDE.toString()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        overrideConfigAction(configTreeNode);

    }

    @Override
    public boolean supportedInToolBar() {
        return false;
    }

    protected void overrideConfigAction(ConfigTreeNode configTreeNode) {
        try {
            // The first form is used for a node that is not an add-children node and whose
            // description is not multi-instance global, or whose config is a multi-instance user
            // or group config. It passes the config's parent, the config and true. Every other
            // case opens the dialog on the config alone.
            if (!configTreeNode.isAddChildren() && (!configTreeNode.getConfigDescription().isMultiInstanceGlobal()
                    || GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(configTreeNode.getConfig()))) {
                GlobalPropertyOverrideGUI overrideGUI = new GlobalPropertyOverrideGUI(configTreeNode.getConfigDescription(),
                        configTreeNode.getConfig().getParent(), parent, configTreeNode.getConfig(), true);
                overrideGUI.showInDialog();
            } else {
                GlobalPropertyOverrideGUI overrideGUI = new GlobalPropertyOverrideGUI(configTreeNode.getConfigDescription(), configTreeNode.getConfig(), parent);
                overrideGUI.showInDialog();
            }
        } catch (Exception e) {
            Log.error(this.getClass().getName(), "overrideConfigAction", e);
            UIUtils.showError(e.getMessage(), parent);
        }
    }

}
