package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.data.ConfigConstants;

import javax.swing.Icon;

/**
 * Registry of icons for config keys. Controls register icons using <tt>setIcon(EditorProperties)</tt> or <tt>setIcon(String, String)</tt>.
 * 
 * GUI designer should use <tt>getIcon(String key)</tt> to create GUI associated with ConfigDescription.
 */
public interface IConfigIconRegistry {
	/**
	 * @param key
	 * @return <tt>null</tt> if no icon is associated with this key
	 */
	Icon getIcon(String key);

	/**
	 * set the icon for a key. The icon will be asked by <tt>getIcon(String)</tt>
	 * 
	 * @param key
	 * @param iconPath
	 */
	void setIcon(String key, String iconPath);

	/**
	 * Set the icon for a editor property.
	 * 
	 * This method is a convenient method for {@link #setIcon(String, String)}
	 * 
	 * @param property
	 */
	void setIcon(ConfigConstants.EditorProperties property);
}
