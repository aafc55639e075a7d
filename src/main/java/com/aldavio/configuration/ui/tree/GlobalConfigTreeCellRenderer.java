/*
 * Renders config tree cells and puts a global-config icon on qualifying nodes, using the wrapped
 * renderer when one is given and the inherited one otherwise. A node gets the icon in two cases:
 * its description is global and its config is global with id "GLOBAL", or its description is
 * multi-instance global, the node is not an add-children node, and one of its direct children is
 * named "Users" or "Groups".
 */
package com.aldavio.configuration.ui.tree;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.commons.collections.functors.InstanceofPredicate;

public class GlobalConfigTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 1L;
    /**
     * Loaded once when the class is initialized and shared by all renderers.
     */
    private static final Icon globalConfigIcon = ConfigUIUtil.getGlobalConfigIcon();
    /**
     * May be null, in which case the inherited DefaultTreeCellRenderer behaviour draws the cell.
     */
    private DefaultTreeCellRenderer treeCellRenderer;

    public GlobalConfigTreeCellRenderer(DefaultTreeCellRenderer treeCellRenderer) {
        this.treeCellRenderer = treeCellRenderer;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Component comp = (treeCellRenderer != null) ? treeCellRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus) :
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Only a JLabel can take an icon, so any other component is returned unchanged.
        if (!(comp instanceof JLabel)) return comp;
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
        Object obj = treeNode.getUserObject();
        ConfigTreeNode configNode = null;
        Config config = null;
        ConfigDescription configDescription = null;

        if(InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(obj)) {
            configNode = (ConfigTreeNode) obj;
            configDescription = configNode.getConfigDescription();
            config = configNode.getConfig();
        }
        
        // Nodes without a config, including those whose user object is not a ConfigTreeNode, keep
        // the base rendering.
        if (config == null) return comp;
        if(configDescription.isGlobal()) {
            String id = config.getId();
            if(id == null) return comp;
            // Both conditions must hold: the id must be exactly "GLOBAL" and the config must
            // report itself as global.
            if(!(id.equals("GLOBAL") && config.isGlobal())) return comp;
            JLabel label = (JLabel)comp;
            label.setIcon(globalConfigIcon);
            return label;
        } else if (configDescription.isMultiInstanceGlobal() && configNode != null && !configNode.isAddChildren()) {
            if (treeNode.getChildCount() <= 0) return comp;
            // Returns on the first direct child named "Users" or "Groups"; child nodes that do not
            // hold a ConfigTreeNode are skipped.
            for(int index = 0; index < treeNode.getChildCount(); index++) {
               DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) treeNode.getChildAt(index);
               if(childNode == null) continue;
               if(!(childNode.getUserObject() instanceof ConfigTreeNode)) continue;
               ConfigTreeNode childConfigNode = (ConfigTreeNode) childNode.getUserObject();
               if(childConfigNode.getNodeName().equals("Users") || childConfigNode.getNodeName().equals("Groups")) {
                   JLabel label = (JLabel)comp;
                   label.setIcon(globalConfigIcon);
                   return label;
               }
            }
        }
        return comp;
    }
}
