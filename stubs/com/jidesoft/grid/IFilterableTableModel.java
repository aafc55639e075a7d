/* Stand-in for the commercial JIDE class com.jidesoft.grid.IFilterableTableModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.table.TableModel;

/**
 * A table model that hides the rows its filters reject.
 */
public interface IFilterableTableModel extends TableModel {
    /** Adds a filter for a column; {@link FilterableTableModel#ANY_COLUMN} keeps a row when any column passes. */
    void addFilter(int column, Filter<?> filter);

    void removeAllFilters();

    boolean isFiltersApplied();

    void setFiltersApplied(boolean applied);

    boolean isColumnAutoFilterable(int column);

    /** Applies the filters again. */
    void refresh();
}
