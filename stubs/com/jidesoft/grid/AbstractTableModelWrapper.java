/* Part of the stand-in for the commercial JIDE grid package (com.jidesoft.grid): the common base of the filter and sort
   wrappers. It maps rows through an index array, forwards the context-sensitive and tooltip queries of the inner model and
   re-fires its events. Built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public abstract class AbstractTableModelWrapper extends AbstractTableModel
        implements TableModelWrapper, ContextSensitiveTableModel, ToolTipSupport, TableModelListener {
    private static final long serialVersionUID = 1L;

    protected TableModel _model;
    /** Visual row to inner row; null while the mapping is the identity. */
    private int[] _indexes;
    /** Inner row to visual row, built when first needed. */
    private int[] _reverse;

    protected AbstractTableModelWrapper(TableModel model) {
        _model = model;
        if (model != null) {
            model.addTableModelListener(this);
        }
    }

    public TableModel getActualModel() {
        return _model;
    }

    /** Wraps another model and rebuilds the mapping. */
    public void setActualModel(TableModel model) {
        if (_model != null) {
            _model.removeTableModelListener(this);
        }
        _model = model;
        if (model != null) {
            model.addTableModelListener(this);
        }
        updateIndexes();
        fireTableStructureChanged();
    }

    /**
     * Computes the visual-to-inner row mapping for the current inner model; null means the identity.
     */
    protected abstract int[] computeIndexes();

    /** Recomputes the mapping and tells the listeners. */
    public void refresh() {
        updateIndexes();
        fireTableDataChanged();
    }

    protected void updateIndexes() {
        _indexes = _model == null ? null : computeIndexes();
        _reverse = null;
    }

    public int getActualRowAt(int visualRow) {
        if (visualRow < 0 || visualRow >= getRowCount()) {
            return -1;
        }
        return _indexes == null ? visualRow : _indexes[visualRow];
    }

    public int getVisualRowAt(int actualRow) {
        if (_model == null || actualRow < 0) {
            return -1;
        }
        if (_indexes == null) {
            return actualRow < _model.getRowCount() ? actualRow : -1;
        }
        if (_reverse == null) {
            int size = 0;
            for (int index : _indexes) {
                size = Math.max(size, index + 1);
            }
            int[] reverse = new int[Math.max(size, _model.getRowCount())];
            Arrays.fill(reverse, -1);
            for (int i = 0; i < _indexes.length; i++) {
                reverse[_indexes[i]] = i;
            }
            _reverse = reverse;
        }
        return actualRow < _reverse.length ? _reverse[actualRow] : -1;
    }

    public int getActualColumnAt(int visualColumn) {
        return visualColumn;
    }

    public int getRowCount() {
        if (_model == null) {
            return 0;
        }
        return _indexes == null ? _model.getRowCount() : _indexes.length;
    }

    public int getColumnCount() {
        return _model == null ? 0 : _model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return _model == null ? super.getColumnName(column) : _model.getColumnName(getActualColumnAt(column));
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return _model == null ? Object.class : _model.getColumnClass(getActualColumnAt(column));
    }

    public Object getValueAt(int row, int column) {
        int actualRow = getActualRowAt(row);
        return actualRow < 0 ? null : _model.getValueAt(actualRow, getActualColumnAt(column));
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        int actualRow = getActualRowAt(row);
        if (actualRow >= 0) {
            _model.setValueAt(value, actualRow, getActualColumnAt(column));
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        int actualRow = getActualRowAt(row);
        return actualRow >= 0 && _model.isCellEditable(actualRow, getActualColumnAt(column));
    }

    public Class<?> getCellClassAt(int row, int column) {
        int actualRow = getActualRowAt(row);
        if (actualRow >= 0 && _model instanceof ContextSensitiveTableModel) {
            Class<?> type = ((ContextSensitiveTableModel) _model).getCellClassAt(actualRow, getActualColumnAt(column));
            if (type != null) {
                return type;
            }
        }
        return getColumnClass(column);
    }

    public EditorContext getEditorContextAt(int row, int column) {
        int actualRow = getActualRowAt(row);
        if (actualRow >= 0 && _model instanceof ContextSensitiveTableModel) {
            return ((ContextSensitiveTableModel) _model).getEditorContextAt(actualRow, getActualColumnAt(column));
        }
        return null;
    }

    public ConverterContext getConverterContextAt(int row, int column) {
        int actualRow = getActualRowAt(row);
        if (actualRow >= 0 && _model instanceof ContextSensitiveTableModel) {
            return ((ContextSensitiveTableModel) _model).getConverterContextAt(actualRow, getActualColumnAt(column));
        }
        return null;
    }

    public String getToolTipText(int column) {
        if (_model instanceof ToolTipSupport) {
            return ((ToolTipSupport) _model).getToolTipText(getActualColumnAt(column));
        }
        return null;
    }

    /**
     * Re-fires an inner event. The event keeps its rows while the mapping stays the identity, and an update of rows whose
     * mapping did not change is passed on row by row; anything else becomes a data-changed event.
     */
    public void tableChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            updateIndexes();
            fireTableStructureChanged();
            return;
        }
        int[] old = _indexes;
        updateIndexes();
        int column = e.getColumn() == TableModelEvent.ALL_COLUMNS ? TableModelEvent.ALL_COLUMNS : visualColumnOf(e.getColumn());
        if (old == null && _indexes == null) {
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), column, e.getType()));
            return;
        }
        if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE && Arrays.equals(old, _indexes)
                && e.getLastRow() - e.getFirstRow() < 1000) {
            for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
                int visual = getVisualRowAt(row);
                if (visual >= 0) {
                    fireTableChanged(new TableModelEvent(this, visual, visual, column, TableModelEvent.UPDATE));
                }
            }
            return;
        }
        fireTableDataChanged();
    }

    private int visualColumnOf(int actualColumn) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (getActualColumnAt(i) == actualColumn) {
                return i;
            }
        }
        return TableModelEvent.ALL_COLUMNS;
    }
}
