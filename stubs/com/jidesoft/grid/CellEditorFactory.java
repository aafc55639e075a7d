/*
 * Stand-in for the commercial JIDE interface com.jidesoft.grid.CellEditorFactory: creates the cell editor that
 * CellEditorManager registers for a type and editor context.
 */
package com.jidesoft.grid;

import javax.swing.CellEditor;

public interface CellEditorFactory {

    CellEditor create();
}
