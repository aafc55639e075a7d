/*
 * Pushes the selected configs of one config description to global through PushToGlobalManager.
 * actionPerformed runs the base action, reads the selected configs and stops with a prompt if
 * there are none. pushToGlobalAction builds the manager from the inherited configTreeNode's
 * description, the configs and the parent, then calls pushToGlobal. The action accepts several
 * nodes and is kept out of toolbars and menus.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.PushToGlobalManager;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.util.Set;

/**
 * Action allows to push one or more config properties to Global.
 * 
 * 
 */
public class PushToGlobalAction extends ConfigAction {

    private static final long serialVersionUID = 7208534134589133624L;

    public PushToGlobalAction(ConfigMutableTreeNode configTreeNode) {
        super(new ConfigMutableTreeNode[] { configTreeNode }, ConfigActionUtils.ActionId.PUSH_TO_GLOBAL.toString(), "Push To Global", IconsFactory.getImageIcon(ConfigUIUtil.class,
                ConfigConstants.ICON_NAME.PUSH_TO_GLOBAL.toString()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // A null selection and an empty one are treated the same: the user is asked to select
        // configs, and nothing is pushed.
        Set<Config> configs = getSelectedConfigs();
        if (configs == null || configs.isEmpty()) {
            UIUtils.showMessage("Please select config(s) you want to push to global and proceed.", parent);
            return;
        }

        pushToGlobalAction(configs);
    }

    @Override
    public boolean supportMultipleNodes() {
        return true;
    }

    @Override
    public boolean supportedInToolBar() {
        return false;
    }

    @Override
    public boolean supportedInMenu() {
        return false;
    }

    @Override
    public boolean supportedOnlyForAllConfigsOfCD() {
        return true;
    }

    @Override
    public boolean supportMultipleConfigDescriptions() {
        return false;
    }

    protected void pushToGlobalAction(Set<Config> configs) {
        try {
            // Every config in the set is pushed under this one description, which fits
            // supportMultipleConfigDescriptions returning false.
            ConfigDescription cd = configTreeNode.getConfigDescription();
            PushToGlobalManager manager = new PushToGlobalManager(cd, configs, parent);
            manager.pushToGlobal();
        } catch (Exception e1) {
            // Any exception from building the manager or pushing is logged and shown to the user;
            // nothing is rethrown.
            Log.logException(5, e1);
            UIUtils.showError(e1.getMessage(), parent);
        }
    }
}
