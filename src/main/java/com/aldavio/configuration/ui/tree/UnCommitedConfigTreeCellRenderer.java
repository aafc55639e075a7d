/*
 * Decorates tree cells with an uncommitted-changes icon on top of whatever another renderer
 * produced. getTreeCellRendererComponent first delegates to the wrapped renderer, or to the
 * inherited default when none was given. It then inspects the ConfigTreeNode held as the node's
 * user object and replaces the label's icon when a change is pending. Pending changes are found in
 * one of three ways. A node without a Config, or an add-children node, is checked through
 * ConfigHelper's children-modified test. Any other node's Config is compared between the GUI
 * collection and the plain config collection.
 */
package com.aldavio.configuration.ui.tree;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.commons.collections.functors.InstanceofPredicate;

/**
 * Tree cell renderer that wraps another renderer and marks config nodes with
 * uncommitted changes by an icon.
 */
@SuppressWarnings("serial")
public class UnCommitedConfigTreeCellRenderer extends DefaultTreeCellRenderer
{

    /**
     * Loaded once per class through the icon factory and shared by every renderer instance and
     * every cell.
     */
    private static final Icon uncommitedIcon = IconsFactory.getImageIcon(
            UnCommitedConfigTreeCellRenderer.class,
            ConfigConstants.ICON_NAME.UN_COMMITED_CONFIG.toString());

    /**
     * Renderer whose output is decorated; it may be null, in which case the inherited
     * DefaultTreeCellRenderer behavior produces the base component.
     */
    private DefaultTreeCellRenderer treeCellRenderer;

    public UnCommitedConfigTreeCellRenderer(
            DefaultTreeCellRenderer treeCellRenderer)
    {
        this.treeCellRenderer = treeCellRenderer;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus)
    {

        // The delegate runs first so that its text, colors and icon are in place; any setIcon
        // below then overrides the delegate's icon, so this order matters.
        Component comp = (this.treeCellRenderer != null) ?
                this.treeCellRenderer.getTreeCellRendererComponent(tree, value,
                        sel, expanded, leaf, row, hasFocus)
                : super.getTreeCellRendererComponent(tree, value, sel,
                        expanded, leaf, row, hasFocus);
        // Only a JLabel can take the icon, so any other component is passed through untouched.
        if (!(comp instanceof JLabel))
        {
            return comp;
        }

        JLabel label = (JLabel) comp;

        // Tree nodes must be DefaultMutableTreeNode instances; any other node type makes this cast
        // throw ClassCastException.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
        Object obj = treeNode.getUserObject();
        ConfigTreeNode configNode = null;
        // User objects that are not ConfigTreeNode, including null, keep the delegate's icon.
        if (InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(obj))
        {
        	
            configNode = (ConfigTreeNode) obj;
            Config config = configNode.getConfig();
            if (config == null)
            {
                boolean isUncommited = false;
                // A Users or Groups node under a multi-instance global description is checked with
                // the parent Config's id as an extra argument; if the parent is missing, holds no
                // ConfigTreeNode or has no Config, the flag stays false and no icon is set.
                if (configNode.getConfigDescription().isMultiInstanceGlobal()
                        && ("Users".equals(configNode.getNodeName()) || "Groups"
                                .equals(configNode.getNodeName())))
                {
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
                            isUncommited = ConfigHelper.areChildsModified(
                                    configNode.getConfigDescription(),
                                    parentConfigNode.getConfig().getId(),
                                    configNode.getNodeName());
                        }
                    }
                } else
                {
                    // Every other Config-less node is checked by description and node name alone.
                    isUncommited = ConfigHelper.areChildsModified(configNode
                            .getConfigDescription(), configNode.getNodeName());
                }
                if (isUncommited)
                {
                    label.setIcon(UnCommitedConfigTreeCellRenderer.uncommitedIcon);
                }
                return label;
            } else if (configNode.isAddChildren())
            {
                // Add-children nodes carry a Config but are judged by whether children under their
                // description are modified, not by comparing the Config itself.
                boolean isUncommited = ConfigHelper.areChildsModified(
                        configNode.getConfigDescription(), configNode
                                .getNodeName());
                if (isUncommited)
                {
                    label.setIcon(UnCommitedConfigTreeCellRenderer.uncommitedIcon);
                }
                return label;
            } else
            {
                // compare the new and existing
                Config newConfig = (Config) ConfigCollectionManager
                        .getInstance().getConfigGUICollection().lookupByKey(
                                ConfigCollection.makeKey(config));
                // Both lookups use the same key made from the node's Config, so the GUI
                // collection's copy and the plain collection's copy of one config are compared.
                Config dbConfig = (Config) ConfigCollectionManager
                        .getInstance().getConfigCollection().lookupByKey(
                                ConfigCollection.makeKey(config));
                // A Config present only in the GUI collection counts as uncommitted without
                // comparing values.
                if ((newConfig != null && dbConfig == null))
                {
                    label.setIcon(UnCommitedConfigTreeCellRenderer.uncommitedIcon);
                    return label;
                }
                // Otherwise any difference reported by ConfigHelper.isEqual, called with its flag
                // set to true, marks the node; equal copies leave the delegate's icon.
                if (!ConfigHelper.isEqual(newConfig, dbConfig, true))
                {
                    label.setIcon(UnCommitedConfigTreeCellRenderer.uncommitedIcon);
                    return label;
                }
            }
        }

        return label;
    }
}
