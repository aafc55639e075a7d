/* Part of the stand-in for the commercial JIDE grid package (com.jidesoft.grid): the sort wrapper that SortableTable installs
   while it is sortable. Values are compared with jide-oss ObjectComparatorManager. Rows of a tree table model are sorted
   within their parent. Built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.comparator.ObjectComparatorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * Keeps a single sort column, unlike JIDE's SortableTableModel, which can also sort by several
 * columns at once.
 */
public class SortableTableModel extends AbstractTableModelWrapper {
    private static final long serialVersionUID = 1L;

    private int _sortColumn = -1;
    private boolean _ascending = true;

    public SortableTableModel(TableModel model) {
        super(model);
    }

    public int getSortColumn() {
        return _sortColumn;
    }

    public boolean isAscending() {
        return _ascending;
    }

    public boolean isSorted() {
        return _sortColumn >= 0;
    }

    public boolean isColumnSortable(int column) {
        return true;
    }

    /** Sorts by the column (of this model); -1 restores the inner order. */
    public void sortColumn(int column, boolean ascending) {
        if (column >= 0 && !isColumnSortable(column)) {
            return;
        }
        _sortColumn = column;
        _ascending = ascending;
        refresh();
    }

    public void unsort() {
        sortColumn(-1, true);
    }

    /** Cycles the column through ascending, descending and unsorted. */
    public void toggleSortOrder(int column) {
        if (column != _sortColumn) {
            sortColumn(column, true);
        }
        else if (_ascending) {
            sortColumn(column, false);
        }
        else {
            unsort();
        }
    }

    /** Whether the children of tree rows at this level (0 = top level) are sorted too. */
    protected boolean isLevelSortable(int column, int level) {
        return true;
    }

    @Override
    protected int[] computeIndexes() {
        if (_sortColumn < 0 || _sortColumn >= _model.getColumnCount()) {
            return null;
        }
        int count = _model.getRowCount();
        Comparator<Integer> comparator = createComparator(_sortColumn);
        List<Integer> order = new ArrayList<Integer>(count);
        TableModel tree = TableModelWrapperUtils.getActualTableModel(_model, TreeTableModel.class);
        if (tree == null) {
            for (int i = 0; i < count; i++) {
                order.add(i);
            }
            Collections.sort(order, comparator);
        }
        else {
            sortTree((TreeTableModel<?>) tree, count, comparator, order);
        }
        int[] indexes = new int[order.size()];
        boolean identity = indexes.length == count;
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = order.get(i);
            identity = identity && indexes[i] == i;
        }
        return identity ? null : indexes;
    }

    /** Sorts the rows of each parent among themselves and lists every parent before its children. */
    private void sortTree(TreeTableModel<?> tree, int count, Comparator<Integer> comparator, List<Integer> order) {
        Map<Object, Integer> rowIndex = new IdentityHashMap<Object, Integer>();
        Row[] rows = new Row[count];
        for (int i = 0; i < count; i++) {
            rows[i] = tree.getRowAt(TableModelWrapperUtils.getActualRowAt(_model, i, tree));
            if (rows[i] != null) {
                rowIndex.put(rows[i], i);
            }
        }
        Map<Object, List<Integer>> children = new IdentityHashMap<Object, List<Integer>>();
        List<Integer> roots = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            Object parent = rows[i] == null ? null : rows[i].getParent();
            if (parent != null && rowIndex.containsKey(parent)) {
                List<Integer> list = children.get(parent);
                if (list == null) {
                    list = new ArrayList<Integer>();
                    children.put(parent, list);
                }
                list.add(i);
            }
            else {
                roots.add(i);
            }
        }
        addSorted(roots, 0, rows, children, comparator, order);
    }

    private void addSorted(List<Integer> siblings, int level, Row[] rows, Map<Object, List<Integer>> children,
            Comparator<Integer> comparator, List<Integer> order) {
        if (isLevelSortable(_sortColumn, level)) {
            Collections.sort(siblings, comparator);
        }
        for (Integer index : siblings) {
            order.add(index);
            List<Integer> list = rows[index] == null ? null : children.get(rows[index]);
            if (list != null) {
                addSorted(list, level + 1, rows, children, comparator, order);
            }
        }
    }

    private Comparator<Integer> createComparator(final int column) {
        @SuppressWarnings("unchecked")
        final Comparator<Object> values = ObjectComparatorManager.getComparator(_model.getColumnClass(column));
        final int sign = _ascending ? 1 : -1;
        return new Comparator<Integer>() {
            public int compare(Integer row1, Integer row2) {
                return sign * compareValues(values, _model.getValueAt(row1, column), _model.getValueAt(row2, column));
            }
        };
    }

    private static int compareValues(Comparator<Object> comparator, Object v1, Object v2) {
        if (v1 == v2) {
            return 0;
        }
        if (v1 == null) {
            return -1;
        }
        if (v2 == null) {
            return 1;
        }
        try {
            if (comparator != null) {
                return comparator.compare(v1, v2);
            }
        }
        catch (RuntimeException e) {
            // values of mixed types: fall back to their text
        }
        return String.valueOf(v1).compareToIgnoreCase(String.valueOf(v2));
    }
}
