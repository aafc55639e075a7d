/*
 * Supplies the actions shown in a tree node's right-click popup menu.
 */
package com.aldavio.configuration.ui.popupproviders;

import javax.swing.AbstractAction;

public interface IPopupMenuProvider {
	public AbstractAction [] getPopupMenuActions();
}
