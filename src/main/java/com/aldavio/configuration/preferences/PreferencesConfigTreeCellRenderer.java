/*
 * Renders tree cells by calling a wrapped renderer, or its own DefaultTreeCellRenderer behaviour
 * when none was given. It then gives the root node the preferences icon and the text
 * "Preferences", and leaves other cells as rendered.
 */
package com.aldavio.configuration.preferences;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class PreferencesConfigTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Loaded once and shared by every instance.
	 */
	private static final Icon preferencesConfigDescriptionIcon = IconsFactory.getImageIcon(ConfigUIUtil.class,
			ConfigConstants.ICON_NAME.PREFERENCES.toString());
	
	private DefaultTreeCellRenderer treeCellRenderer;
	
	public PreferencesConfigTreeCellRenderer(DefaultTreeCellRenderer treeCellRenderer) {
		this.treeCellRenderer = treeCellRenderer;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				
		// A null delegate, as ConfigPreferencesNavigationTree passes, uses the inherited
		// rendering.
		Component comp = treeCellRenderer != null ? treeCellRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus) : super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		// Results that are not labels cannot take an icon or text, so they are returned unchanged.
		if(!(comp instanceof JLabel)) 
			return comp;
		
		JLabel label = (JLabel) comp;

		// The cast assumes the tree's nodes are DefaultMutableTreeNode instances. Any other node
		// type throws ClassCastException.
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
		
		if(treeNode.isRoot()){
			label.setIcon(preferencesConfigDescriptionIcon);
			label.setText("Preferences");
			return label;
		}
		
		return label;
	}

}
