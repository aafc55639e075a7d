/*
 * Shows a table cell as a borderless, non-focusable combo box whose selection is the string form
 * of the cell value. One instance serves every cell it renders, so a null value keeps whatever
 * selection the previous cell left.
 */
package com.aldavio.configuration.ui.table.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a table cell as a combo box with the cell value selected.
 * 
 */
public class ComboBoxRenderer extends JComboBox implements TableCellRenderer {

	/**
	   * The serialVersionUID
	   */
	private static final long serialVersionUID = 0L;

	protected JTable table;

	public ComboBoxRenderer() {
		this(new Object[0]);
	}

	public ComboBoxRenderer(final Object[] items) {
		super(items);
		setBorder(BorderFactory.createEmptyBorder());
		setFocusable(false);
		setMaximumRowCount(8);

	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		this.table = table;

		if (value != null) {
			// JComboBox keeps its current selection when it is uneditable and this string is not
			// among its items.
			setSelectedItem(value.toString());
		}

		return this;
	}
}
