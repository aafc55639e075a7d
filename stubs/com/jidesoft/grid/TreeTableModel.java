/* Stand-in for the commercial JIDE class com.jidesoft.grid.TreeTableModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a tree of {@link Row}s. The top-level rows hang below a hidden root that the model owns; the table shows the
 * flattened list of visible rows, which follows each row's expanded flag. Rows are live: changing their children or expanded flag
 * re-flattens the model and fires the matching table events.
 */
public abstract class TreeTableModel<T extends Row> extends AbstractTableModel implements ContextSensitiveTableModel {
    private static final long serialVersionUID = 1L;

    private final RootRow _root = new RootRow(this);
    private List<T> _rows = new ArrayList<T>();
    private boolean _adjusting;

    public TreeTableModel() {
    }

    /** Appends top-level rows. */
    public void addRows(List<? extends T> rows) {
        if (rows == null) {
            return;
        }
        for (T row : rows) {
            row.setParent(_root);
            _root.children().add(row);
        }
        reflatten();
    }

    /** Replaces all top-level rows. */
    public void setOriginalRows(List<? extends T> rows) {
        _root.children().clear();
        if (rows != null) {
            for (T row : rows) {
                row.setParent(_root);
                _root.children().add(row);
            }
        }
        reflatten();
    }

    public int getRowCount() {
        return _rows.size();
    }

    public T getRowAt(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= _rows.size()) {
            return null;
        }
        return _rows.get(rowIndex);
    }

    /** @return the index of the row among the visible rows, or -1. */
    public int getRowIndex(Row row) {
        for (int i = 0; i < _rows.size(); i++) {
            if (_rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        return row == null ? null : row.getValueAt(columnIndex);
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        if (row != null) {
            row.setValueAt(value, columnIndex);
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        return row != null && row.isCellEditable(columnIndex);
    }

    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        Class<?> type = row == null ? null : row.getCellClassAt(columnIndex);
        return type != null ? type : getColumnClass(columnIndex);
    }

    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        return row == null ? null : row.getEditorContextAt(columnIndex);
    }

    public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        return row == null ? null : row.getConverterContextAt(columnIndex);
    }

    public void expandRow(int rowIndex, boolean expand) {
        T row = getRowAt(rowIndex);
        if (row instanceof Expandable) {
            ((Expandable) row).setExpanded(expand);
        }
    }

    public void expandAll() {
        setExpanded(_root, true, Integer.MAX_VALUE);
    }

    public void collapseAll() {
        setExpanded(_root, false, Integer.MAX_VALUE);
    }

    /** Expands the top-level rows only. */
    public void expandFirstLevel() {
        setExpanded(_root, true, 1);
    }

    private void setExpanded(Expandable parent, boolean expand, int depth) {
        boolean old = _adjusting;
        _adjusting = true;
        try {
            setExpandedRecursive(parent, expand, depth);
        }
        finally {
            _adjusting = old;
        }
        if (!old) {
            reflatten();
        }
    }

    private void setExpandedRecursive(Expandable parent, boolean expand, int depth) {
        List<?> children = parent.getChildren();
        if (children == null || depth <= 0) {
            return;
        }
        for (Object child : children) {
            if (child instanceof Expandable) {
                Expandable row = (Expandable) child;
                if (row.hasChildren() || !expand) {
                    row.setExpanded(expand);
                }
                setExpandedRecursive(row, expand, depth - 1);
            }
        }
    }

    /**
     * Rebuilds the visible rows and fires an insert or delete event for a single changed range, otherwise a data-changed event.
     * With no structural change it fires an update of all rows so that the table repaints.
     */
    public void refresh() {
        reflatten();
    }

    /** What refresh() does; the model's own changes call this directly, so an overridden refresh() is not re-entered. */
    private void reflatten() {
        List<T> old = _rows;
        List<T> now = new ArrayList<T>(old.size());
        flatten(_root, now);
        _rows = now;
        int prefix = 0;
        int max = Math.min(old.size(), now.size());
        while (prefix < max && old.get(prefix) == now.get(prefix)) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < old.size() - prefix && suffix < now.size() - prefix
                && old.get(old.size() - 1 - suffix) == now.get(now.size() - 1 - suffix)) {
            suffix++;
        }
        int removed = old.size() - prefix - suffix;
        int added = now.size() - prefix - suffix;
        if (removed == 0 && added == 0) {
            if (!now.isEmpty()) {
                fireTableRowsUpdated(0, now.size() - 1);
            }
        }
        else if (removed == 0) {
            fireTableRowsInserted(prefix, prefix + added - 1);
        }
        else if (added == 0) {
            fireTableRowsDeleted(prefix, prefix + removed - 1);
        }
        else {
            fireTableDataChanged();
        }
    }

    @SuppressWarnings("unchecked")
    private void flatten(Expandable parent, List<T> out) {
        List<?> children = parent.getChildren();
        if (children == null) {
            return;
        }
        for (Object child : children) {
            if (!(child instanceof Row)) {
                continue;
            }
            T row = (T) child;
            if (row.getParent() == null) {
                row.setParent(parent);
            }
            out.add(row);
            if (row instanceof Expandable && ((Expandable) row).isExpanded()) {
                flatten((Expandable) row, out);
            }
        }
    }

    /** While adjusting, changes of the rows do not refresh the model; returns the previous state. */
    boolean setAdjusting(boolean adjusting) {
        boolean old = _adjusting;
        _adjusting = adjusting;
        return old;
    }

    void rowsChanged() {
        if (!_adjusting) {
            reflatten();
        }
    }

    /** Number of ancestors of the row below the hidden root: 0 for a top-level row. */
    static int getLevel(Row row) {
        int level = 0;
        Expandable parent = row.getParent();
        int guard = 0;
        while (parent != null && !(parent instanceof RootRow) && guard++ < 10000) {
            level++;
            parent = parent.getParent();
        }
        return level;
    }

    /**
     * The hidden root that owns the top-level rows.
     */
    static final class RootRow extends AbstractExpandableRow {
        private final TreeTableModel<?> _model;
        private final List<Object> _children = new ArrayList<Object>();

        RootRow(TreeTableModel<?> model) {
            _model = model;
        }

        @Override
        public boolean isExpanded() {
            return true;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            return null;
        }

        @Override
        public boolean isCellEditable(int columnIndex) {
            return false;
        }

        @Override
        public List<?> getChildren() {
            return _children;
        }

        @Override
        public void setChildren(List<?> children) {
            if (children != _children) {
                _children.clear();
                if (children != null) {
                    _children.addAll(children);
                }
            }
            super.setChildren(_children);
        }

        List<Object> children() {
            return _children;
        }

        TreeTableModel<?> getModel() {
            return _model;
        }

        void rowsChanged() {
            _model.rowsChanged();
        }
    }
}
