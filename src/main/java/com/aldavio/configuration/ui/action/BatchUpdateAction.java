/*
 * Opens a batch-update dialog for the configs behind the selected tree nodes, after filtering them
 * by the user's permissions. The base actionPerformed first takes the last selected node as
 * configTreeNode, and its config description is used for the dialog and the confirmation text. The
 * selected configs go through ConfigPermissionManager; if any are refused, the user must confirm
 * before the dialog opens with the permitted ones only. The overridden flags let the action run on
 * several nodes, keep it out of the tree popup, and drop it when the selection spans more than one
 * config description.
 */
package com.aldavio.configuration.ui.action;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.ConfigBatchUpdateGUI;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * Action for batch updating multiple configs together 
 */
public class BatchUpdateAction extends ConfigAction {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param configMutableTreeNode
     *            the tree node on which this action is performed
     */
    public BatchUpdateAction(ConfigMutableTreeNode configMutableTreeNode) {
        // Wraps the single node in a one-element array so both constructors share the base
        // constructor, which copies nodes into an ordered set.
        this(new ConfigMutableTreeNode[] { configMutableTreeNode });
    }
    
    /**
     * Constructor for array of tree node
     * 
     * @param configMutableTreeNodes
     *            the array of tree node on which this action is performed
     */
    public BatchUpdateAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
        super(configMutableTreeNodes, ConfigActionUtils.ActionId.BATCH_UPDATE
                .toString(), "BatchUpdate",
                IconsFactory.getImageIcon(ConfigUIUtil.class,
                        ConfigConstants.ICON_NAME.BATCH_UPDATE.toString()));
        // "ShortDescription" is the key behind Action.SHORT_DESCRIPTION, which Swing buttons use
        // as tooltip text.
        putValue("ShortDescription", "Batch Update");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {        
        // Sets configTreeNode from the last node in selection order; configDesc below depends on
        // it.
        super.actionPerformed(e);
        
        if (nodes == null || nodes.isEmpty()) {
            UIUtils.showMessage("No node selected.", parent);
            return;
        }
        // get selected configs from selected nodes
        final Set<Config> configs = getSelectedConfigs();
        // Handed to the permission check below; a non-empty set afterwards triggers the
        // confirmation prompt.
        Set<String> inValidConfigs = new HashSet<String>();
        
        ConfigDescription configDesc = configTreeNode.getConfigDescription();
        
        if (configs == null || configs.isEmpty()) {
            UIUtils.showMessage("Please select Config(s) for batch update and proceed", parent);
            return;
        }
        
        //Compute eligible Config list from user permissions
        final Set<Config> validConfigs = ConfigPermissionManager
                .getUserPermissionedConfigs(configs, inValidConfigs);

        if (!inValidConfigs.isEmpty()) {
            // The prompt gets both the full selection and the refused entries; a false result
            // means the user cancelled.
            if (!ConfigHelper.userConfirmsAction(configs, inValidConfigs,
                    ConfigNodeUtil.getDisplayName(configDesc), "Batch Update", parent)) {
                // User has decided to cancel the batch update action.
                return;
            }
        }
        
        // If every config was refused, there is nothing to update even after the user confirms, so
        // the action ends without a message.
        if(validConfigs == null || validConfigs.isEmpty())
            return;
        
        ConfigBatchUpdateGUI batchUpdateGUI = new ConfigBatchUpdateGUI(validConfigs, configDesc, parent);
        batchUpdateGUI.showInDialog();
    }

        
    @Override
    public boolean supportMultipleNodes() {
        // createAvailableActionArray drops actions for multi-node selections unless this returns
        // true.
        return true;
    }
    
    @Override
    public boolean supportedInTree() {
        // False keeps the action out of the tree popup menu built by createPopupMenuForTree.
        return false;
    }

    @Override
    public boolean supportMultipleConfigDescriptions() {
        // False removes the action when the selected nodes belong to configs of different
        // description keys.
        return false;
    }
}
