/*
 * One type that serves as both the Swing table cell renderer and the cell editor.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public interface IEditorCumRenderer extends TableCellRenderer,TableCellEditor
{
	
}
