/*
 * Compares the configs behind the selected tree nodes with the global config by handing them and
 * the config description to PushToGlobalManager. It is allowed on multi-node selections within one
 * config description, and is excluded from the toolbar and menu bar lists. Any exception from the
 * comparison is logged and shown as an error dialog.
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
 * Action to open a compare global to selected node(s) dialog
 */
public class CompareSelectedToGlobalAction extends ConfigAction {
    private static final long serialVersionUID = 1L;

    public CompareSelectedToGlobalAction(ConfigMutableTreeNode configTreeNode) {
        // The single node is wrapped in an array for the base constructor, which also rejects a
        // blank action key.
        super(new ConfigMutableTreeNode[] { configTreeNode }, 
                ConfigActionUtils.ActionId.COMPARE_SELECTED_TO_GLOBAL.toString(), 
                "Compare Selected To Global", 
                 IconsFactory.getImageIcon(ConfigUIUtil.class, 
                        ConfigConstants.ICON_NAME.COMPARE_SELECTED_TO_GLOBAL.toString()));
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
    public boolean supportMultipleConfigDescriptions() {
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {        
        super.actionPerformed(e);
        Set<Config> configs = getSelectedConfigs();
        // getSelectedConfigs returns an empty set rather than null when no nodes are held, so this
        // check covers that case too.
        if (configs == null || configs.isEmpty()) {
            // Show an error and exit
            UIUtils.showMessage("Please select config(s) you want " 
                    + "to compare to global and proceed.", parent);
            return;
        }
        compareSelectedToGlobalAction(configs);
    }
    
    private void compareSelectedToGlobalAction(Set<Config> configs) {
        try {
            // configTreeNode was set by super.actionPerformed from the last selected node.
            ConfigDescription cd = configTreeNode.getConfigDescription();
            PushToGlobalManager manager = new PushToGlobalManager(cd, configs, parent);
            manager.compareSelectedToGlobal(false);
        } catch (Exception e1) {
            Log.error(getClass().getName(), "compareSelectedToGlobalAction",
                    e1.getMessage());
            UIUtils.showError(e1.getMessage(), parent);
        }
    }

}
