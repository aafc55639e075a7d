package com.aldavio.admin.ui;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer showing a check box. A click on the header of its column toggles the box, and
 * the item listener given to the constructor hears every change (also those made with
 * setSelected), so it can tick or clear all rows.
 */
public class CheckBoxHeader extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * The header the click listener is installed on; it is installed once per header.
	 */
	private JTableHeader header;

	/**
	 * Model index of the column this box renders the header of.
	 */
	private int column = -1;

	public CheckBoxHeader(ItemListener itemListener) {
		addItemListener(itemListener);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		if (table != null) {
			JTableHeader tableHeader = table.getTableHeader();
			if (tableHeader != null) {
				if (tableHeader != header) {
					header = tableHeader;
					header.addMouseListener(new HeaderClickListener());
				}
				setForeground(tableHeader.getForeground());
				setBackground(tableHeader.getBackground());
				setFont(tableHeader.getFont());
			}
			column = table.convertColumnIndexToModel(col);
		}
		setText(value == null ? "" : value.toString());
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}

	/**
	 * Toggles the box when its own column header is clicked.
	 */
	private class HeaderClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			JTableHeader source = (JTableHeader) e.getSource();
			JTable table = source.getTable();
			int viewColumn = source.columnAtPoint(e.getPoint());
			if (table == null || viewColumn < 0 || table.convertColumnIndexToModel(viewColumn) != column) {
				return;
			}
			doClick();
			source.repaint();
		}
	}
}
