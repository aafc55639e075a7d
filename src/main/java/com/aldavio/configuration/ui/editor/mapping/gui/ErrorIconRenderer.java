/*
 * Wraps another cell renderer: it lets the wrapped one build the component, then, if the error
 * text is not blank, gives it a red line border and the error as tooltip.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ErrorIconRenderer extends DefaultTableCellRenderer {

	String error;
	TableCellRenderer  originalComponent;
	public ErrorIconRenderer(String error,TableCellRenderer originalComponent) {
		this.originalComponent = originalComponent;
		this.error = error;
	}
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// The wrapped renderer has to return a JComponent so that a border and tooltip can be set.
		JComponent actual  = ((JComponent)this.originalComponent.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column));
		// A null or whitespace-only error leaves the wrapped component as it is.
		if(error != null && !error.trim().isEmpty()){
			actual.setBorder(BorderFactory.createLineBorder(Color.red));
			actual.setToolTipText(error);
		}
		return actual;
	}


}
