/* Stand-in for the commercial JIDE class com.jidesoft.grid.CellSpan: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

/**
 * A block of cells shown as one: it starts at (row, column) and covers rowSpan rows and columnSpan columns.
 */
public class CellSpan {
    private final int _row;
    private final int _column;
    private final int _rowSpan;
    private final int _columnSpan;

    public CellSpan(int row, int column, int rowSpan, int columnSpan) {
        _row = row;
        _column = column;
        _rowSpan = rowSpan;
        _columnSpan = columnSpan;
    }

    public int getRow() {
        return _row;
    }

    public int getColumn() {
        return _column;
    }

    public int getRowSpan() {
        return _rowSpan;
    }

    public int getColumnSpan() {
        return _columnSpan;
    }
}
