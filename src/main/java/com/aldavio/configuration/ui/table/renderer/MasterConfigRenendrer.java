package com.aldavio.configuration.ui.table.renderer;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.reference.ConfigLinkDependencyManager;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.collections.CollectionUtils;

/**
 * Shows an anchor icon beside the cell text when the config description has dependent links.
 */
public class MasterConfigRenendrer extends DefaultTableCellRenderer
		implements TableCellRenderer {

	private static final long serialVersionUID = 1L;
	private ConfigDescription configDescription;
	private Icon anchorIcon = IconsFactory.getImageIcon(ConfigUIUtil.class,
			ConfigConstants.ICON_NAME.HAVE_DEPENDENTS.toString());

	/**
	 * Leaves configDescription unset, so rendering shows the plain cell without an icon.
	 */
	public MasterConfigRenendrer() {
	}
	
	/**
	 * Creates the renderer for the given config description.
	 * @param cd config description whose dependent links are checked.
	 */
	public MasterConfigRenendrer(ConfigDescription cd) {
		configDescription = cd;
	}

	/*
	 * Adds an anchor icon to the cell if the config description has dependent links.
	 * 
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
	 *      java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component component = null;
		component = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		// Links are looked up by the parent's key and this description's key. A null or empty
		// result keeps the plain cell.
		if (configDescription == null
				|| CollectionUtils.isEmpty(ConfigLinkDependencyManager.getInstance()
				.getDependantLinks(
						configDescription.getParent().getKey(),
						configDescription.getKey()))) {
			return component;
		}

		// The text is placed left of the icon. Components that are not labels get no icon.
		if (component instanceof JLabel) {
			((JLabel) component).setHorizontalTextPosition(SwingConstants.LEFT);
			((JLabel) component).setIcon(anchorIcon);
		}
		return component;
	}
}
