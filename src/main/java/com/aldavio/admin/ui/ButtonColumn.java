package com.aldavio.admin.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a column of a table as buttons named after the column (e.g. "Details"). Pressing the
 * button of a row shows the text of that cell in a dialog titled with the row's first cell.
 * Constructing it installs it as the column's renderer and editor; the cell values stay as they
 * are.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

	private static final long serialVersionUID = 1L;

	private final JTable table;
	private final JButton renderButton = new JButton();
	private final JButton editButton = new JButton();
	private Object editorValue;

	public ButtonColumn(JTable table, int column) {
		this.table = table;
		editButton.setFocusPainted(false);
		editButton.addActionListener(this);
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setCellRenderer(this);
		tableColumn.setCellEditor(this);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		renderButton.setText(table.getColumnName(column));
		if (isSelected) {
			renderButton.setForeground(table.getSelectionForeground());
			renderButton.setBackground(table.getSelectionBackground());
		} else {
			renderButton.setForeground(table.getForeground());
			renderButton.setBackground(UIManager.getColor("Button.background"));
		}
		return renderButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editButton.setText(table.getColumnName(column));
		editorValue = value;
		return editButton;
	}

	@Override
	public Object getCellEditorValue() {
		return editorValue;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int row = table.getEditingRow();
		fireEditingStopped();
		if (row < 0) {
			return;
		}
		Object title = table.getValueAt(row, 0);
		JTextArea text = new JTextArea(editorValue == null ? "" : editorValue.toString(), 15, 50);
		text.setEditable(false);
		text.setCaretPosition(0);
		JOptionPane.showMessageDialog(table, new JScrollPane(text), title == null ? "" : title.toString(), JOptionPane.PLAIN_MESSAGE);
	}
}
