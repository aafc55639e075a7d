/* Stand-in for the commercial JIDE class com.jidesoft.grid.AbstractMultiTableModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose columns are grouped as header, regular or footer columns and may come from several tables. The cell class
 * defaults to the column class and the contexts to null.
 */
public abstract class AbstractMultiTableModel extends AbstractTableModel implements ContextSensitiveTableModel {
    private static final long serialVersionUID = 1L;

    public static final int REGULAR_COLUMN = 0;
    public static final int HEADER_COLUMN = 1;
    public static final int FOOTER_COLUMN = 2;

    /** @return REGULAR_COLUMN, HEADER_COLUMN or FOOTER_COLUMN for the column */
    public abstract int getColumnType(int column);

    /** @return the index of the table the column belongs to */
    public abstract int getTableIndex(int column);

    public Class<?> getCellClassAt(int row, int column) {
        return getColumnClass(column);
    }

    public EditorContext getEditorContextAt(int row, int column) {
        return null;
    }

    public ConverterContext getConverterContextAt(int row, int column) {
        return null;
    }
}
