/* Stand-in for the commercial JIDE class com.jidesoft.grid.SortableTreeTableModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * A sort wrapper with a sortable option per column. Rows of a tree table model are sorted within their parent; a flat inner
 * model is sorted as a whole.
 */
public class SortableTreeTableModel extends SortableTableModel {
    private static final long serialVersionUID = 1L;

    /** The column cannot be sorted. */
    public static final int SORTABLE_NONE = 0;
    /** Only the top-level rows are sorted. */
    public static final int SORTABLE_ROOT_LEVEL = 1;
    /** The rows of every level are sorted. */
    public static final int SORTABLE_ALL_LEVELS = 2;

    private int _defaultSortableOption = SORTABLE_ALL_LEVELS;
    private final Map<Integer, Integer> _sortableOptions = new HashMap<Integer, Integer>();

    public SortableTreeTableModel(TableModel model) {
        super(model);
    }

    public void setDefaultSortableOption(int option) {
        _defaultSortableOption = option;
    }

    public void setSortableOption(int column, int option) {
        _sortableOptions.put(column, option);
    }

    public int getSortableOption(int column) {
        Integer option = _sortableOptions.get(column);
        return option == null ? _defaultSortableOption : option;
    }

    @Override
    public boolean isColumnSortable(int column) {
        return getSortableOption(column) != SORTABLE_NONE;
    }

    @Override
    protected boolean isLevelSortable(int column, int level) {
        return level == 0 || getSortableOption(column) == SORTABLE_ALL_LEVELS;
    }
}
