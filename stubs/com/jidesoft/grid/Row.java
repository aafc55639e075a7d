/* Stand-in for the commercial JIDE class com.jidesoft.grid.Row: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

/**
 * One row of a {@link TreeTableModel}. The model asks the row for its cells.
 */
public interface Row {
    Object getValueAt(int columnIndex);

    void setValueAt(Object value, int columnIndex);

    boolean isCellEditable(int columnIndex);

    /** The class used to look up the renderer and editor of a cell; null means the column class. */
    Class<?> getCellClassAt(int columnIndex);

    EditorContext getEditorContextAt(int columnIndex);

    ConverterContext getConverterContextAt(int columnIndex);

    Expandable getParent();

    void setParent(Expandable parent);
}
