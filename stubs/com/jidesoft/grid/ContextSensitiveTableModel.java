/*
 * Stand-in for the commercial JIDE interface com.jidesoft.grid.ContextSensitiveTableModel: a table model that says,
 * cell by cell, which type the cell holds and which editor/converter context applies. JideTable uses it to ask
 * CellRendererManager and CellEditorManager for the cell's renderer and editor.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

import com.jidesoft.converter.ConverterContext;

public interface ContextSensitiveTableModel extends TableModel {

    /** The type of the value in the cell (may differ from the column class). */
    Class<?> getCellClassAt(int row, int column);

    /** The editor context of the cell, or null for the default one. */
    EditorContext getEditorContextAt(int row, int column);

    /** The converter context of the cell, or null for the default one. */
    ConverterContext getConverterContextAt(int row, int column);
}
