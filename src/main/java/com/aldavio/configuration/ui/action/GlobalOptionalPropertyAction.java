/*
 * Opens the global-properties editing dialog in add or remove mode. The constructor sets the mode,
 * and actionPerformed takes one selected node and loads its ConfigTreeNode's description and
 * config into inherited fields. It then calls addPropertyAction, which opens the dialog only for
 * the global config whose id is GLOBAL. The action is hidden from toolbars and menus.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.ModifyGlobalPropertiesGUI;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Adds/Removes All the keys to the selected Global Config Node
 * 
 */
public class GlobalOptionalPropertyAction extends ConfigAction {
    private static final long serialVersionUID = 1L;
    /**
     * Set once at construction and passed unchanged to ModifyGlobalPropertiesGUI; true opens the
     * dialog in add mode, false in remove mode.
     */
    protected boolean addProperty;

    public GlobalOptionalPropertyAction(ConfigMutableTreeNode configMutableTreeNode, boolean addProperty) {
        super(new ConfigMutableTreeNode[] { configMutableTreeNode }, ConfigActionUtils.ActionId.ADD_PROPERTY.toString(), "Add Properties", IconsFactory
                .getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString()));
        // The superclass call always configures add mode, so remove mode is produced by
        // overwriting the name, icon and action id afterwards.
        if (!addProperty) {
            putValue(Action.NAME, "Remove Properties");
            putValue(Action.SMALL_ICON, IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.REMOVE_PROPERTY.toString()));
            this.setActionId(ConfigActionUtils.ActionId.REMOVE_PROPERTY.toString());
        }
        this.addProperty = addProperty;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (nodes.isEmpty()) {
            UIUtils.showMessage("No node selected", parent);
            return;
        }

        ConfigMutableTreeNode configMutableTreeNode = null;
        // With several nodes selected, the node taken is the last one in the collection's
        // iteration order; with one node, that node is used.
        if (nodes.size() > 1) {// if multiple selection, we are taking last node
            ConfigMutableTreeNode[] nodess = nodes.toArray(new ConfigMutableTreeNode[0]);
            configMutableTreeNode = nodess[nodess.length - 1];
        } else {
            configMutableTreeNode = nodes.iterator().next();
        }

        if (configMutableTreeNode != null) {
            // A node whose user object is not a ConfigTreeNode is ignored without any message to
            // the user.
            if (!(configMutableTreeNode.getUserObject() instanceof ConfigTreeNode)) {
                return;
            }
            ConfigTreeNode configTreeNode = (ConfigTreeNode) configMutableTreeNode.getUserObject();
            // addPropertyAction reads these inherited fields rather than its argument, so they
            // must be set before it is called.
            configDescription = configTreeNode.getConfigDescription();
            config = configTreeNode.getConfig();
            addPropertyAction(configTreeNode);
        }
    }

    @Override
    public boolean supportedInToolBar() {
        return false;
    }

    @Override
    public boolean supportedInMenu() {
        return false;
    }

    protected void addPropertyAction(ConfigTreeNode configTreeNode) {
        try {
            // All conditions must hold: the node is not an add-children node, the description and
            // config are both global, and the config id is exactly GLOBAL; otherwise nothing is
            // shown.
            if (!configTreeNode.isAddChildren() && configDescription.isGlobal() && config != null && config.isGlobal() && "GLOBAL".equals(config.getId())) {
                ModifyGlobalPropertiesGUI gui = new ModifyGlobalPropertiesGUI(configDescription, config, addProperty, parent);
                if (gui.isInitialized()) {
                    gui.showInDialog();
                }
            }
        } catch (Exception e) {
            Log.error(this.getClass().getName(), "addPropertyAction", e);
            UIUtils.showError(e.getMessage(), parent);
        }
    }

}
