/* Stand-in for the commercial JIDE class com.jidesoft.grid.AbstractTableFilter: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.table.TableModel;

/**
 * A filter that also knows which cell it is testing: the filtering model sets the model, row and column before each call to
 * {@link #isValueFiltered(Object)} (true hides the row).
 */
public abstract class AbstractTableFilter<T> implements Filter<T> {
    private TableModel _tableModel;
    private int _rowIndex = -1;
    private int _columnIndex = -1;

    public TableModel getTableModel() {
        return _tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        _tableModel = tableModel;
    }

    public int getRowIndex() {
        return _rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        _rowIndex = rowIndex;
    }

    public int getColumnIndex() {
        return _columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        _columnIndex = columnIndex;
    }
}
