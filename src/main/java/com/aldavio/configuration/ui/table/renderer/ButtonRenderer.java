package com.aldavio.configuration.ui.table.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders cells whose value is itself a component, such as the remove or override buttons that
 * some property table models return: the component is shown as is, on the row's background.
 * Any other value is rendered as text.
 */
public class ButtonRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (value instanceof Component) {
			Component component = (Component) value;
			component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return component;
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
