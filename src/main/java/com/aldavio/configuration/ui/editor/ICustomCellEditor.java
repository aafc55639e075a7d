package com.aldavio.configuration.ui.editor;

import javax.swing.CellEditor;

/**
 * Implementations receive a Swing CellEditor through this single setter.
 */
public interface ICustomCellEditor {
	
	/**
	 * Sets the cell editor used to draw a custom cell editor
	 * 
	 * @param cellEditor
	 */
	void setCellEditor(CellEditor cellEditor);
}
