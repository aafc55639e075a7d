/*
 * Declares what a config viewer exposes: its tree viewer, description editor, current config and
 * description, the panel to display, an action panel, a call to refresh it with a new description
 * and config, and a call to close it.
 */
package com.aldavio.configuration.ui;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ui.tree.AbstractTreeViewer;
import com.aldavio.library.ui.editor.Editor;

import javax.swing.JPanel;

/**
 * Defines the base properties required by a config viewer.
 */
public interface IConfigViewer
{
	public AbstractTreeViewer getTreeViewer();
	
	public Editor getConfigDescriptionEditor();
	
	public Config getConfig();
	
	public ConfigDescription getConfigDescription();
	
	public JPanel getViewer();
	
	public ConfigActionPanel getConfigActionPanel();
	
	public void updateViewer(ConfigDescription configDescription, Config config);
	
	public void close();

}
