/* Stand-in for the commercial JIDE class com.jidesoft.grid.DefaultGroupTableModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A tree-like wrapper that groups the rows of a table model by the values of its group columns. Each group is a
 * {@link DefaultGroupRow} (expanded at first) whose children are {@link IndexReferenceRow}s for the rows of the inner model. The
 * group columns are not shown as columns. The model regroups whenever the inner model changes.
 */
public class DefaultGroupTableModel extends TreeTableModel<Row> implements TableModelWrapper, TableModelListener {
    private static final long serialVersionUID = 1L;

    private final TableModel _model;
    private final List<Integer> _groupColumns = new ArrayList<Integer>();
    private int[] _visibleColumns = new int[0];
    private Map<List<Object>, DefaultGroupRow> _groups = new HashMap<List<Object>, DefaultGroupRow>();
    private ReferenceRow[] _references = new ReferenceRow[0];

    public DefaultGroupTableModel(TableModel model) {
        _model = model;
        model.addTableModelListener(this);
        updateColumns();
        regroup();
    }

    public void addGroupColumn(int column) {
        if (!_groupColumns.contains(column)) {
            _groupColumns.add(column);
        }
    }

    /** Groups the rows by the current group columns and tells the listeners that the columns changed. */
    public void groupAndRefresh() {
        updateColumns();
        regroup();
        fireTableStructureChanged();
    }

    public TableModel getActualModel() {
        return _model;
    }

    public int getActualRowAt(int visualRow) {
        Row row = getRowAt(visualRow);
        return row instanceof IndexReferenceRow ? ((IndexReferenceRow) row).getRowIndex() : -1;
    }

    public int getVisualRowAt(int actualRow) {
        if (actualRow < 0 || actualRow >= _references.length) {
            return -1;
        }
        return getRowIndex(_references[actualRow]);
    }

    public int getActualColumnAt(int visualColumn) {
        return visualColumn >= 0 && visualColumn < _visibleColumns.length ? _visibleColumns[visualColumn] : -1;
    }

    public int getColumnCount() {
        return _visibleColumns.length;
    }

    @Override
    public String getColumnName(int column) {
        return _model.getColumnName(getActualColumnAt(column));
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return _model.getColumnClass(getActualColumnAt(column));
    }

    public void tableChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            groupAndRefresh();
        }
        else {
            regroup();
        }
    }

    private void updateColumns() {
        List<Integer> visible = new ArrayList<Integer>();
        for (int i = 0; i < _model.getColumnCount(); i++) {
            if (!_groupColumns.contains(i)) {
                visible.add(i);
            }
        }
        _visibleColumns = new int[visible.size()];
        for (int i = 0; i < _visibleColumns.length; i++) {
            _visibleColumns[i] = visible.get(i);
        }
    }

    /** Rebuilds the groups, keeping the row objects of groups and rows that still exist, and refreshes once. */
    private void regroup() {
        boolean old = setAdjusting(true);
        try {
            int count = _model.getRowCount();
            ReferenceRow[] references = new ReferenceRow[count];
            for (int i = 0; i < count; i++) {
                references[i] = i < _references.length ? _references[i] : new ReferenceRow(i);
            }
            _references = references;
            List<Row> top = new ArrayList<Row>();
            if (_groupColumns.isEmpty()) {
                for (ReferenceRow reference : references) {
                    top.add(reference);
                }
                _groups = new HashMap<List<Object>, DefaultGroupRow>();
            }
            else {
                Map<List<Object>, DefaultGroupRow> groups = new LinkedHashMap<List<Object>, DefaultGroupRow>();
                for (int i = 0; i < count; i++) {
                    List<Object> key = new ArrayList<Object>();
                    for (int column : _groupColumns) {
                        key.add(_model.getValueAt(i, column));
                    }
                    DefaultGroupRow group = groups.get(key);
                    if (group == null) {
                        group = _groups.get(key);
                        if (group == null) {
                            group = new DefaultGroupRow();
                            for (Object value : key) {
                                group.addConditionValue(value);
                            }
                            group.setExpanded(true);
                        }
                        group.setChildren(new ArrayList<Object>());
                        groups.put(key, group);
                    }
                    group.addChild(references[i]);
                }
                _groups = groups;
                top.addAll(groups.values());
            }
            setOriginalRows(top);
        }
        finally {
            setAdjusting(old);
        }
    }

    /**
     * A row standing for one row of the inner model; its cells are those of the inner row.
     */
    private class ReferenceRow extends AbstractExpandableRow implements IndexReferenceRow {
        private final int _rowIndex;

        ReferenceRow(int rowIndex) {
            _rowIndex = rowIndex;
        }

        public int getRowIndex() {
            return _rowIndex;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            return _model.getValueAt(_rowIndex, getActualColumnAt(columnIndex));
        }

        @Override
        public void setValueAt(Object value, int columnIndex) {
            _model.setValueAt(value, _rowIndex, getActualColumnAt(columnIndex));
        }

        @Override
        public boolean isCellEditable(int columnIndex) {
            return _model.isCellEditable(_rowIndex, getActualColumnAt(columnIndex));
        }

        @Override
        public Class<?> getCellClassAt(int columnIndex) {
            if (_model instanceof ContextSensitiveTableModel) {
                return ((ContextSensitiveTableModel) _model).getCellClassAt(_rowIndex, getActualColumnAt(columnIndex));
            }
            return null;
        }

        @Override
        public EditorContext getEditorContextAt(int columnIndex) {
            if (_model instanceof ContextSensitiveTableModel) {
                return ((ContextSensitiveTableModel) _model).getEditorContextAt(_rowIndex, getActualColumnAt(columnIndex));
            }
            return null;
        }

        @Override
        public ConverterContext getConverterContextAt(int columnIndex) {
            if (_model instanceof ContextSensitiveTableModel) {
                return ((ContextSensitiveTableModel) _model).getConverterContextAt(_rowIndex, getActualColumnAt(columnIndex));
            }
            return null;
        }
    }
}
