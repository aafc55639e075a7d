/*
 * Decorates tree cells with a validation-error icon over the output of another renderer, taking
 * the session user's permissions into account. getTreeCellRendererComponent delegates first, then
 * reads the ConfigTreeNode in the node's user object. It resolves the session user's permissions
 * from the Config or, when there is none, from the description, and then decides whether to
 * replace the icon. Nodes with a Config that are not add-children nodes are checked through
 * ConfigEventController; all others go through ConfigHelper, with Users and Groups nodes under a
 * multi-instance global description scoped by their parent Config's id. In both paths a permission
 * set containing READ suppresses the icon.
 */
package com.aldavio.configuration.ui.tree;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.commons.collections.functors.InstanceofPredicate;

/**
 * ValidationErrorConfigTreeCellRenderer updates the tree node display with
 * validation error icon based on the validation results. The node will be
 * modified when a particular tree node fails validation.
 */
@SuppressWarnings("serial")
public class ValidationErrorConfigTreeCellRenderer extends
        DefaultTreeCellRenderer
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Fetched once from ConfigUIUtil and shared by all instances.
	 */
	private static final Icon validationErrorIcon = ConfigUIUtil.getValidationErrorIcon();
	
    /**
     * Wrapped renderer; when null, the inherited default rendering is used instead.
     */
    private DefaultTreeCellRenderer treeCellRenderer;

    public ValidationErrorConfigTreeCellRenderer(
            DefaultTreeCellRenderer treeCellRenderer)
    {
        this.treeCellRenderer = treeCellRenderer;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus)
    {

        // Delegation happens before any icon change so the error icon overrides the icon chosen by
        // the wrapped renderer.
        Component comp = (this.treeCellRenderer != null) ?
                this.treeCellRenderer.getTreeCellRendererComponent(tree, value,
                        sel, expanded, leaf, row, hasFocus)
                : super.getTreeCellRendererComponent(tree, value, sel,
                        expanded, leaf, row, hasFocus);
        // Non-label components cannot carry the icon and are returned as produced.
        if (!(comp instanceof JLabel))
        {
            return comp;
        }

        // Requires DefaultMutableTreeNode values; other node types fail this cast.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
        Object obj = treeNode.getUserObject();

        ConfigTreeNode configNode = null;
        Config config = null;
        JLabel label = (JLabel) comp;
        if (InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(obj))
        {
            configNode = (ConfigTreeNode) obj;
            config = configNode.getConfig();
            // Permissions are looked up for the user name held by the startup singleton, so the
            // same node can render differently for different session users.
            String user = ConfigManagerStartup.getInstance().getSessionUser();

            // The empty set is replaced in both branches below; if a lookup yields null, the
            // checks further down treat that the same as lacking READ.
            Set<Permissions.PERMISSION> userPermissions = new HashSet<Permissions.PERMISSION>();
            if (config == null)
            {
                userPermissions = configNode.getConfigDescription()
                        .getPermissions(user, false);
            } else
            {
                userPermissions = config.getPermissions(user);
            }
            
            // A node holding its own Config is validated directly unless it is an add-children
            // node, which goes to the description-based check instead.
            if(config != null && !configNode.isAddChildren())
            {                
                boolean hasValidationErrors = ConfigEventController.getInstance().hasValidationErrors(config,
                        true);
                // Example: a user whose set contains READ returns here with the delegate's icon
                // even when errors exist, while a user with other permissions only and errors
                // reaches the else branch and gets the error icon.
                if ((userPermissions != null && userPermissions
                        .contains(Permissions.PERMISSION.READ)) || !hasValidationErrors)
                {
                    return label;
                } else
                {
                    label
                            .setIcon(ValidationErrorConfigTreeCellRenderer.validationErrorIcon);
                }
            }
            else
            {
                boolean hasValidationErrors = false;
                // verify whether all the required attributes are set with
                // values, if not show the validation error icon;
                // Users & Groups nodes are checked against their parent config
                if (configNode.getConfigDescription().isMultiInstanceGlobal()
                        && ("Users".equals(configNode.getNodeName()) || "Groups"
                                .equals(configNode.getNodeName())))
                {
                    // If the parent is missing, holds no ConfigTreeNode or has no Config,
                    // hasValidationErrors stays false and no icon is shown.
                    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeNode
                            .getParent();
                    if (parentNode != null
                            && InstanceofPredicate.getInstance(
                                    ConfigTreeNode.class).evaluate(
                                    parentNode.getUserObject()))
                    {
                        ConfigTreeNode parentConfigNode = (ConfigTreeNode) parentNode
                                .getUserObject();
                        if (parentConfigNode != null
                                && parentConfigNode.getConfig() != null)
                        {
                            hasValidationErrors = ConfigHelper
                                    .hasValidationErrors(configNode
                                            .getConfigDescription(),
                                            parentConfigNode.getConfig()
                                                    .getId(), configNode
                                                    .getNodeName());
                        }
                    }
                } else
                {
                    // Other Config-less and add-children nodes are checked by description and node
                    // name alone.
                    hasValidationErrors = ConfigHelper.hasValidationErrors(
                            configNode.getConfigDescription(),
                            configNode.getNodeName());
                }
                // icon will not be shown for Read permission user
                // he can't make modifications so no need to highlight
                // validation errors
                if ((userPermissions == null || !userPermissions
                        .contains(Permissions.PERMISSION.READ))
                        && hasValidationErrors)
                {
                    label
                            .setIcon(ValidationErrorConfigTreeCellRenderer.validationErrorIcon);
                }
                return label;
            }

        }
        // Reached for user objects that are not ConfigTreeNode, and after the error icon was set
        // in the direct-Config path.
        return label;
    }
    
   
}
