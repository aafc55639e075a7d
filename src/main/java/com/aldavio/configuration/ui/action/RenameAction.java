/*
 * Context-menu action that renames one selected configuration through a text prompt.
 * actionPerformed chooses a node from the selection, records its Config in the config field, and
 * asks the user for a new name pre-filled with the node's current text. A confirmed answer goes to
 * renameConfig, which hands the trimmed name, the config's parent and the dialog parent to
 * ConfigEventController. Any failure there is logged and shown to the user, not propagated.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class RenameAction extends ConfigAction {

    public static final long serialVersionUID = 1L;

    protected Config config;

    /**
     * @param configMutableTreeNode
     */
    public RenameAction(ConfigMutableTreeNode configMutableTreeNode) {
        super(new ConfigMutableTreeNode[] { configMutableTreeNode }, ConfigActionUtils.ActionId.RENAME
                .toString(), "Rename", IconsFactory.getImageIcon(ConfigConstants.class,
                ConfigConstants.ICON_NAME.RENAME.toString()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // If the number of selected configs is 0, then throw a message
        // for the user to select at least one config
        if (this.nodes.isEmpty()) {
            UIUtils.showMessage("Please select a config to rename and proceed", parent);
            return;
        }

        ConfigMutableTreeNode configMutableTreeNode = null;
        // With several nodes selected, the last element of the collection's array order wins; the
        // earlier empty check makes iterator().next() safe for the single case.
        if (nodes.size() > 1) {
            // pick up the last selected
            ConfigMutableTreeNode[] nodess = nodes.toArray(new ConfigMutableTreeNode[0]);
            configMutableTreeNode = nodess[nodess.length - 1];
        } else {
            // just the first selection
            configMutableTreeNode = nodes.iterator().next();
        }

        if (configMutableTreeNode != null) {
            if (!(configMutableTreeNode.getUserObject() instanceof ConfigTreeNode)) {
                // Nodes whose user object is not a ConfigTreeNode are ignored silently, leaving
                // config unchanged.
                return;
            }
            ConfigTreeNode configTreeNode = (ConfigTreeNode) configMutableTreeNode.getUserObject();
            config = configTreeNode.getConfig();
            // Returns null when the user cancels; otherwise the typed text, which may still be
            // blank.
            Object result = JOptionPane.showInputDialog(parent, "Rename Config", "Rename Config",
                    JOptionPane.INFORMATION_MESSAGE, null, null, configTreeNode.toString());
            if (result != null) {

                // rename the Config
                renameConfig(result);

            } else {
                Log.debug(getClass().getName(), "actionPerformed", "Cancel Invoked on Rename");
            }
        }
    }

    protected void renameConfig(Object result) {

        try {
            // Surrounding whitespace is trimmed before the name is sent.
            ConfigEventController.getInstance().renameConfig(this.config,
                    this.config.getParent(), result.toString().trim(), true, parent);
        } catch (Exception e1) {
            Log.logException(5, e1);
            UIUtils.showError(e1.getMessage(), parent);
        }
    }
}
