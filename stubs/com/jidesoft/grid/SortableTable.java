/* Stand-in for the commercial JIDE class com.jidesoft.grid.SortableTable: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose rows can be sorted by clicking a column header (ascending, descending, unsorted). While it is sortable, setModel
 * wraps the model in a {@link SortableTableModel} unless the model already is one; getModel() then returns the wrapper, and
 * callers map rows with {@link TableModelWrapperUtils}. JTable's own row conversion is left alone (no RowSorter).
 */
public class SortableTable extends JideTable {
    private static final long serialVersionUID = 1L;

    /** False while JTable's constructor runs, before the fields below are set up. */
    private boolean _initialized;
    private boolean _notSortable;
    /** The sort wrapper this table put around the model, if any. */
    private SortableTableModel _ownSortModel;
    private TableStyleProvider _tableStyleProvider;
    private CellStyleProvider _cellStyleProvider;
    private MouseAdapter _sortListener;
    private transient CellRendererPane _spanRendererPane;

    public SortableTable() {
        super();
        initTable();
    }

    public SortableTable(TableModel model) {
        super(model);
        initTable();
    }

    public SortableTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
        initTable();
    }

    private void initTable() {
        _initialized = true;
        _sortListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                headerClicked(e);
            }
        };
        installHeaderSupport(getTableHeader());
        if (getModel() != null) {
            setModel(getModel());
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Model and sorting

    @Override
    public void setModel(TableModel model) {
        if (_initialized && isSortable() && model != null && !(model instanceof SortableTableModel)) {
            _ownSortModel = new SortableTableModel(model);
            model = _ownSortModel;
        }
        else if (model != _ownSortModel) {
            _ownSortModel = null;
        }
        super.setModel(model);
    }

    public boolean isSortable() {
        return !_notSortable;
    }

    /** Turns header sorting on or off; turning it off removes the sort wrapper this table installed. */
    public void setSortable(boolean sortable) {
        if (sortable == isSortable()) {
            return;
        }
        _notSortable = !sortable;
        if (!sortable && _ownSortModel != null && getModel() == _ownSortModel) {
            TableModel inner = _ownSortModel.getActualModel();
            _ownSortModel = null;
            super.setModel(inner);
        }
        else if (sortable && getModel() != null) {
            setModel(getModel());
        }
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    /** The sort wrapper of the table's model, or null. */
    public SortableTableModel getSortableTableModel() {
        return getModel() instanceof SortableTableModel ? (SortableTableModel) getModel() : null;
    }

    /** Sorts ascending by the column (a column of the table's model). */
    public void sortColumn(int column) {
        sortColumn(column, true);
    }

    public void sortColumn(int column, boolean ascending) {
        final SortableTableModel model = getSortableTableModel();
        if (model == null) {
            return;
        }
        final int sortColumn = column;
        final boolean sortAscending = ascending;
        keepSelection(new Runnable() {
            public void run() {
                model.sortColumn(sortColumn, sortAscending);
            }
        });
    }

    private void headerClicked(MouseEvent e) {
        JTableHeader header = getTableHeader();
        if (!isSortable() || !SwingUtilities.isLeftMouseButton(e) || header == null || !header.isEnabled()
                || header.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
            return;
        }
        if (header instanceof AutoFilterTableHeader && ((AutoFilterTableHeader) header).isFilterButtonAt(e.getPoint())) {
            return;
        }
        int viewColumn = header.columnAtPoint(e.getPoint());
        final SortableTableModel model = getSortableTableModel();
        if (viewColumn < 0 || model == null) {
            return;
        }
        final int column = convertColumnIndexToModel(viewColumn);
        if (!model.isColumnSortable(column)) {
            return;
        }
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        keepSelection(new Runnable() {
            public void run() {
                model.toggleSortOrder(column);
            }
        });
        header.repaint();
    }

    /** Runs the change and selects the same rows again afterwards. */
    protected void keepSelection(Runnable change) {
        List<Object> keys = new ArrayList<Object>();
        for (int row : getSelectedRows()) {
            Object key = getRowKey(row);
            if (key != null) {
                keys.add(key);
            }
        }
        change.run();
        if (keys.isEmpty()) {
            return;
        }
        clearSelection();
        for (Object key : keys) {
            int row = getViewRowOfKey(key);
            if (row >= 0 && row < getRowCount()) {
                addRowSelectionInterval(row, row);
            }
        }
    }

    /** A value that identifies the row across sorting and filtering: here the row of the innermost model. */
    protected Object getRowKey(int viewRow) {
        int row = TableModelWrapperUtils.getActualRowAt(getModel(), viewRow, (TableModel) null);
        return row < 0 ? null : Integer.valueOf(row);
    }

    protected int getViewRowOfKey(Object key) {
        return TableModelWrapperUtils.getRowAt(getModel(), TableModelWrapperUtils.getActualTableModel(getModel()), (Integer) key);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Header

    @Override
    public void setTableHeader(JTableHeader tableHeader) {
        if (_initialized && getTableHeader() != null) {
            getTableHeader().removeMouseListener(_sortListener);
        }
        super.setTableHeader(tableHeader);
        if (_initialized) {
            installHeaderSupport(tableHeader);
        }
    }

    private void installHeaderSupport(JTableHeader header) {
        if (header == null) {
            return;
        }
        header.addMouseListener(_sortListener);
        if (!(header.getDefaultRenderer() instanceof SortArrowRenderer)) {
            header.setDefaultRenderer(new SortArrowRenderer(header.getDefaultRenderer()));
        }
    }

    /** Adds an arrow to the header of the sorted column. */
    private static class SortArrowRenderer implements TableCellRenderer {
        private final TableCellRenderer _delegate;

        SortArrowRenderer(TableCellRenderer delegate) {
            _delegate = delegate;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component component = _delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (!(component instanceof JLabel)) {
                return component;
            }
            JLabel label = (JLabel) component;
            Icon icon = null;
            if (table instanceof SortableTable && table.getModel() instanceof SortableTableModel) {
                SortableTableModel model = (SortableTableModel) table.getModel();
                JTableHeader header = table.getTableHeader();
                boolean show = !(header instanceof AutoFilterTableHeader) || ((AutoFilterTableHeader) header).isShowSortArrow();
                if (show && column >= 0 && model.getSortColumn() == table.convertColumnIndexToModel(column)) {
                    icon = model.isAscending() ? ArrowIcon.UP : ArrowIcon.DOWN;
                }
            }
            if (icon != null) {
                label.setIcon(icon);
                label.setHorizontalTextPosition(JLabel.LEADING);
            }
            else if (label.getIcon() instanceof ArrowIcon) {
                label.setIcon(null);
            }
            return label;
        }
    }

    private static final class ArrowIcon implements Icon {
        static final ArrowIcon UP = new ArrowIcon(true);
        static final ArrowIcon DOWN = new ArrowIcon(false);
        private final boolean _up;

        private ArrowIcon(boolean up) {
            _up = up;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(c == null ? Color.DARK_GRAY : c.getForeground());
            int[] xs = { x, x + 8, x + 4 };
            int[] ys = _up ? new int[] { y + 6, y + 6, y + 2 } : new int[] { y + 2, y + 2, y + 6 };
            g.fillPolygon(xs, ys, 3);
        }

        public int getIconWidth() {
            return 9;
        }

        public int getIconHeight() {
            return 8;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Styles, spans and editor customisation

    public void setTableStyleProvider(TableStyleProvider provider) {
        _tableStyleProvider = provider;
        repaint();
    }

    public void setCellStyleProvider(CellStyleProvider provider) {
        _cellStyleProvider = provider;
        repaint();
    }

    /** The span of the cell, or null when the cell stands alone. */
    public CellSpan getCellSpanAt(int row, int column) {
        // Always null in this stub, so the span painting and editor sizing below only take effect
        // in a subclass that overrides this; in JIDE the span is read from the table's model when
        // that model is a SpanModel.
        return null;
    }

    /**
     * Paints the cells of each visible span once more over the whole span, with the renderer of the span's first cell, after the
     * table UI has painted the single cells.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle clip = g.getClipBounds();
        if (clip == null || getRowCount() == 0 || getColumnCount() == 0) {
            return;
        }
        int firstRow = rowAtPoint(new Point(0, clip.y));
        int lastRow = rowAtPoint(new Point(0, clip.y + clip.height - 1));
        firstRow = firstRow < 0 ? 0 : firstRow;
        lastRow = lastRow < 0 ? getRowCount() - 1 : lastRow;
        if (_spanRendererPane == null) {
            _spanRendererPane = new CellRendererPane();
            add(_spanRendererPane);
        }
        Set<Point> painted = new HashSet<Point>();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < getColumnCount(); column++) {
                CellSpan span = getCellSpanAt(row, column);
                if (span == null || (span.getRowSpan() <= 1 && span.getColumnSpan() <= 1)
                        || !painted.add(new Point(span.getColumn(), span.getRow())) || isEditingInSpan(span)) {
                    continue;
                }
                Rectangle rect = getCellSpanRect(span);
                if (rect == null || !rect.intersects(clip)) {
                    continue;
                }
                Component component = prepareRenderer(getCellRenderer(span.getRow(), span.getColumn()), span.getRow(), span.getColumn());
                _spanRendererPane.paintComponent(g, component, this, rect.x, rect.y, rect.width, rect.height, true);
            }
        }
        _spanRendererPane.removeAll();
    }

    private boolean isEditingInSpan(CellSpan span) {
        return isEditing() && getEditingRow() >= span.getRow() && getEditingRow() < span.getRow() + span.getRowSpan()
                && getEditingColumn() >= span.getColumn() && getEditingColumn() < span.getColumn() + span.getColumnSpan();
    }

    /** The bounds of all cells of the span (without the outer spacing), or null when the span lies outside the table. */
    private Rectangle getCellSpanRect(CellSpan span) {
        int lastRow = Math.min(getRowCount(), span.getRow() + Math.max(1, span.getRowSpan())) - 1;
        int lastColumn = Math.min(getColumnCount(), span.getColumn() + Math.max(1, span.getColumnSpan())) - 1;
        if (span.getRow() < 0 || span.getColumn() < 0 || lastRow < span.getRow() || lastColumn < span.getColumn()) {
            return null;
        }
        return getCellRect(span.getRow(), span.getColumn(), false).union(getCellRect(lastRow, lastColumn, false));
    }

    /** An editor of a spanned cell covers the whole span. */
    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        boolean editing = super.editCellAt(row, column, e);
        if (editing && getEditorComponent() != null) {
            CellSpan span = getCellSpanAt(row, column);
            Rectangle rect = span == null ? null : getCellSpanRect(span);
            if (rect != null && (span.getRowSpan() > 1 || span.getColumnSpan() > 1)) {
                getEditorComponent().setBounds(rect);
                getEditorComponent().validate();
            }
        }
        return editing;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (component != null && (isPaintingForPrint() || !isCellSelected(row, column))) {
            if (_tableStyleProvider != null) {
                applyStyle(component, _tableStyleProvider.getCellStyleAt(this, row, column));
            }
            if (_cellStyleProvider != null) {
                applyStyle(component, _cellStyleProvider.getCellStyleAt(getModel(), row, column));
            }
        }
        return component;
    }

    private static void applyStyle(Component component, CellStyle style) {
        if (style == null) {
            return;
        }
        if (style.getBackground() != null) {
            component.setBackground(style.getBackground());
        }
        if (style.getForeground() != null) {
            component.setForeground(style.getForeground());
        }
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Component component = super.prepareEditor(editor, row, column);
        CellStyle style = _cellStyleProvider == null ? null : _cellStyleProvider.getCellStyleAt(getModel(), row, column);
        customizeEditorComponent(row, column, component, style);
        return component;
    }

    /** Hook called with the editor component each time editing starts. */
    protected void customizeEditorComponent(int row, int column, Component component, CellStyle cellStyle) {
    }
}
