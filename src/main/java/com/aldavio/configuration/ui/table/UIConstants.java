/*
 * Holds the add and delete icons shared by the table editors, loaded once when the class is
 * initialized.
 */
package com.aldavio.configuration.ui.table;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;

import javax.swing.Icon;

/**
 * Icons shared by the attributes table editors.
 */
public final class UIConstants {

	/**
	 * Both icons resolve their names against this class, as ConfigUIUtil does.
	 */
	public static final Icon ADD_ICON = IconsFactory.getImageIcon(UIConstants.class,
			ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString());

	public static final Icon DELETE_ICON = IconsFactory.getImageIcon(UIConstants.class,
			ConfigConstants.ICON_NAME.DELETE_OPTION.toString());

	private UIConstants() {
	}
}
