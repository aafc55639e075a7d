/*
 * Displays numeric cell values through a shared decimal format that drops a zero fraction and
 * keeps up to 17 fraction digits. For example, 5.0 shows as "5" and 0.25 as "0.25", while
 * non-numeric values keep the default label text.
 */
package com.aldavio.configuration.ui.table.renderer;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * ConfigDecimalFormatRenderer.java format the decimalFormat.
 * 
 */
public class ConfigDecimalFormatRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every instance shares it, and each constructor call sets its fraction limit
	 * again.
	 */
	private static final DecimalFormat formatter = new DecimalFormat("#0.#");

	public ConfigDecimalFormatRenderer() {
		super();
		init();
	}

	private void init() {
		formatter.setMaximumFractionDigits(17);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component comp = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
		if (!(value instanceof Number)) {
			return comp;
		}
		JLabel labelComp = null;

		if (comp instanceof JLabel) {
			labelComp = (JLabel) comp;
			labelComp.setText(formatter.format(value));
			return labelComp;
		}

		return comp;
	}
}
