package com.aldavio.configuration.ui.table.editor;

import com.aldavio.configuration.ui.common.IStatusBar;

/**
 * An editor that asks its host (popup or inline panel) for a status bar to show its messages in.
 */
public interface CustomCellEditorCustomizer {

	/**
	 * @return the kind of status bar wanted, or null for none
	 */
	public IStatusBar.StatusBarType needStatusBar();

	/**
	 * Hands the editor the status bar the host has placed for it.
	 */
	public void setStatusBar(IStatusBar statusBar);
}
