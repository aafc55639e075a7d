package com.aldavio.configuration.ui.table.renderer;

import com.jidesoft.grid.Property;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Paints the left margin of a property table's name column: category rows and rows with children
 * get the panel background, like their name cells, and plain property rows continue the row's own
 * background (the selection colour when selected), so the margin does not show as a grey stripe.
 * The table paints the expand/collapse icon on top.
 */
public class PropertyTableMarginRenderer extends JPanel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public PropertyTableMarginRenderer() {
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Property property = value instanceof Property ? (Property) value : null;
		if (property != null && (property.isCategoryRow() || property.hasChildren())) {
			Color panelBackground = UIManager.getColor("Panel.background");
			setBackground(panelBackground != null ? panelBackground : table.getBackground());
		} else {
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		}
		return this;
	}
}
