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

/**
 * Decorates another tree cell renderer, or its own default rendering when none is given, by
 * showing a single-instance icon. The icon goes to page user objects (IConfigTreePage) and to
 * config nodes that hold a config whose description does not allow multiple instances.
 * Multi-instance descriptions, nodes without a config and non-label components keep their original
 * icon.
 */
public class SingleInstanceConfigTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;
	private static final Icon singleInstanceIcon = ConfigUIUtil.getSingleInstanceIcon();
	/**
	 * This is the renderer being decorated; when it is null, the superclass rendering is used.
	 */
	private DefaultTreeCellRenderer treeCellRenderer;

	public SingleInstanceConfigTreeCellRenderer(DefaultTreeCellRenderer treeCellRenderer) {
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
		ConfigDescription configDescription = null;

		if (InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(obj)) {
			ConfigTreeNode configNode = (ConfigTreeNode) obj;
			configDescription = configNode.getConfigDescription();
			config = configNode.getConfig();
		} else if (InstanceofPredicate.getInstance(IConfigTreePage.class).evaluate(obj)) {
			// Pages get the icon without any further test; config stays null, so the method
			// returns right after.
			label.setIcon(singleInstanceIcon);
		}

		// Folder nodes, built with a null config, return here unchanged even when their
		// description is single-instance.
		if (config == null) {
			return label;
		}
		if ((configDescription != null) && (! (configDescription.hasMultipleInstances()))) {

			label.setIcon(singleInstanceIcon);
		}

		return label;
	}
}
