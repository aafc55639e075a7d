package com.aldavio.configuration.ui.tree;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.commons.collections.functors.InstanceofPredicate;

public class ReadOnlyConfigTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Decorates another tree cell renderer, or its own default rendering when none is given, by
	 * showing a read-only icon for any node whose ConfigTreeNode holds a config that reports
	 * read-only. Non-label components, other user objects and nodes without a config keep the icon
	 * they came with.
	 */
	private static final Icon readOnlyIcon = ConfigUIUtil.getReadOnlyIcon();

	/**
	 * This is the renderer being decorated; when it is null, the superclass rendering is used.
	 */
	private DefaultTreeCellRenderer treeCellRenderer;

	public ReadOnlyConfigTreeCellRenderer(DefaultTreeCellRenderer treeCellRenderer) {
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

		JLabel label = (JLabel) comp;
		// The value is cast without a check, so the tree's nodes must be DefaultMutableTreeNode
		// instances.
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
		Object obj = treeNode.getUserObject();
		Config config = null;

		if (InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(obj)) {
			ConfigTreeNode configNode = (ConfigTreeNode) obj;
			config = configNode.getConfig();
		}

		// Folder nodes carry a null config and so never get the read-only icon.
		if (config == null) {
			return label;
		}

		if (config.isReadOnly()) {
			label.setIcon(readOnlyIcon);
		}

		return label;
	}
}
