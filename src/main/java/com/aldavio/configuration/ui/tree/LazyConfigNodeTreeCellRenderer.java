/*
 * Decorates the output of another tree cell renderer, or its own default rendering when none is
 * given. While config lazy loading is on, it swaps in an unloaded icon for config nodes whose
 * description key LazyConfigNavigationTree has not yet recorded as loaded. Nodes that already hold
 * a config and are not marked to take children keep the wrapped renderer's icon, as do non-label
 * components and user objects that are not config nodes.
 */
package com.aldavio.configuration.ui.tree;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.commons.collections.functors.InstanceofPredicate;

public class LazyConfigNodeTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final Icon unLoadedTreeNodeIcon = ConfigUIUtil.getUnLoadedTreeNodeIcon();

	/**
	 * This is the renderer being decorated; when it is null, the superclass rendering is used.
	 */
	private DefaultTreeCellRenderer treeCellRenderer;

	public LazyConfigNodeTreeCellRenderer(DefaultTreeCellRenderer treeCellRenderer) {
		this.treeCellRenderer = treeCellRenderer;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		Component comp;
		if (this.treeCellRenderer != null) {
			comp = this.treeCellRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		} else {
			comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		}
		if (! (comp instanceof JLabel)) {
			return comp;
		}

		boolean lazyLoad = ConfigHelper.isConfigLazyLoadingOn();
		if (!lazyLoad) {
			return comp;
		}

		// The value is cast without a check, so the tree's nodes must be DefaultMutableTreeNode
		// instances.
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
		Object obj = treeNode.getUserObject();
		ConfigTreeNode configNode = null;
		Config config = null;

		JLabel label = (JLabel) comp;
		if (InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(obj)) {
			configNode = (ConfigTreeNode) obj;
			config = configNode.getConfig();
			if ((config != null) && (! (configNode.isAddChildren()))) {
				return label;
			}

			ConfigDescription cd = configNode.getConfigDescription();

			if (cd != null) {
				boolean isNodeLoaded = LazyConfigNavigationTree.isConfigDescriptionLoaded(cd.getKey());
				if (! (isNodeLoaded)) {
					label.setIcon(unLoadedTreeNodeIcon);
				}
			}

			return label;

		}

		return label;
	}
}
