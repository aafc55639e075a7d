package com.aldavio.configuration.ui.table;

import com.indigo.utils.Log;
import com.aldavio.library.ui.editor.Editor;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a cell with the component of an inline custom editor, showing the cell's value in it,
 * so the cell looks the same whether or not it is being edited. Without an editor, or when the
 * editor cannot show the value, the value is rendered as text.
 */
public class TableInlineEditorRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final Editor editor;

	public TableInlineEditorRenderer(Editor editor) {
		this.editor = editor;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (editor != null) {
			try {
				editor.set(value);
				JComponent component = editor.getEditorComponent();
				component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
				return component;
			} catch (RuntimeException e) {
				Log.debug(TableInlineEditorRenderer.class.getName(), "getTableCellRendererComponent",
						"Editor cannot show value " + value + " : " + e.getMessage());
			}
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
