/*
 * Swing tree node that carries, besides its user object, a popup menu provider that callers set
 * and read back. The provider stays null until setPopupMenuProvider is called.
 */
package com.aldavio.configuration.data;

import com.aldavio.configuration.ui.popupproviders.IPopupMenuProvider;

import javax.swing.tree.DefaultMutableTreeNode;

public class ConfigMutableTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;
	private IPopupMenuProvider popupMenuProvider;

	/**
	 * @param configTreeNode the user object of this node
	 */
	public ConfigMutableTreeNode(Object configTreeNode)
	{
		super(configTreeNode);
	}

	public void setPopupMenuProvider(IPopupMenuProvider popupMenuProvider)
	{
		this.popupMenuProvider = popupMenuProvider;
	}

	public IPopupMenuProvider getPopupMenuProvider()
	{
		return this.popupMenuProvider;
	}
}
