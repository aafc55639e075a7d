/* Stand-in for the commercial JIDE class com.jidesoft.grid.FilterableTableModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * A wrapper that shows only the rows of the inner model that its filters keep. A row is hidden when a column filter rejects the
 * value in its column, when every column is rejected by an {@link #ANY_COLUMN} filter, or when a row filter rejects it. The row
 * mapping is available through {@link TableModelWrapperUtils}.
 */
public class FilterableTableModel extends AbstractTableModelWrapper implements IFilterableTableModel {
    private static final long serialVersionUID = 1L;

    /** Column key of filters that keep a row when the value of any column passes. */
    public static final int ANY_COLUMN = -1;

    private final Map<Integer, List<Filter<?>>> _filters = new LinkedHashMap<Integer, List<Filter<?>>>();
    private final List<RowFilter> _rowFilters = new ArrayList<RowFilter>();
    private boolean _filtersApplied = true;

    /** Decides for a whole row of the inner model; true hides the row. */
    interface RowFilter {
        boolean isRowFiltered(TableModel model, int row);
    }

    public FilterableTableModel(TableModel model) {
        super(model);
    }

    public void addFilter(int column, Filter<?> filter) {
        List<Filter<?>> list = _filters.get(column);
        if (list == null) {
            list = new ArrayList<Filter<?>>();
            _filters.put(column, list);
        }
        list.add(filter);
    }

    public void removeAllFilters() {
        _filters.clear();
    }

    void addRowFilter(RowFilter filter) {
        _rowFilters.add(filter);
    }

    public boolean isFiltersApplied() {
        return _filtersApplied;
    }

    public void setFiltersApplied(boolean applied) {
        _filtersApplied = applied;
    }

    /** Whether the column offers an auto-filter drop-down in an AutoFilterTableHeader. */
    public boolean isColumnAutoFilterable(int column) {
        return true;
    }

    @Override
    protected int[] computeIndexes() {
        if (!_filtersApplied || (_filters.isEmpty() && _rowFilters.isEmpty())) {
            return null;
        }
        int count = _model.getRowCount();
        boolean[] keep = new boolean[count];
        for (int row = 0; row < count; row++) {
            keep[row] = !isRowFiltered(row);
        }
        keepMoreRows(keep);
        int kept = 0;
        for (boolean k : keep) {
            if (k) {
                kept++;
            }
        }
        if (kept == count) {
            return null;
        }
        int[] indexes = new int[kept];
        int i = 0;
        for (int row = 0; row < count; row++) {
            if (keep[row]) {
                indexes[i++] = row;
            }
        }
        return indexes;
    }

    /** Hook for subclasses that keep rows the filters rejected (for example the parents of matching rows). */
    protected void keepMoreRows(boolean[] keep) {
    }

    /** @return true when the row of the inner model is hidden. */
    protected boolean isRowFiltered(int row) {
        for (Map.Entry<Integer, List<Filter<?>>> entry : _filters.entrySet()) {
            int column = entry.getKey();
            for (Filter<?> filter : entry.getValue()) {
                if (column == ANY_COLUMN ? isFilteredInAllColumns(filter, row) : isValueFiltered(filter, row, column)) {
                    return true;
                }
            }
        }
        for (RowFilter filter : _rowFilters) {
            if (filter.isRowFiltered(_model, row)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFilteredInAllColumns(Filter<?> filter, int row) {
        for (int column = 0; column < _model.getColumnCount(); column++) {
            if (!isValueFiltered(filter, row, column)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean isValueFiltered(Filter filter, int row, int column) {
        if (filter instanceof AbstractTableFilter) {
            AbstractTableFilter tableFilter = (AbstractTableFilter) filter;
            tableFilter.setTableModel(_model);
            tableFilter.setRowIndex(row);
            tableFilter.setColumnIndex(column);
        }
        try {
            return filter.isValueFiltered(_model.getValueAt(row, column));
        }
        catch (ClassCastException e) {
            return false;
        }
    }
}
