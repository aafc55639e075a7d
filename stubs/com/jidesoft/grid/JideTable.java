/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.JideTable: a small working replacement built on Swing.
 *
 * - Context-sensitive cells: when the model is a ContextSensitiveTableModel (the filter and sort wrappers forward it
 *   through their row mapping), the renderer and editor of a cell come from CellRendererManager/CellEditorManager for
 *   the cell's class and editor context; otherwise the default cell renderer, then the JTable defaults, apply.
 * - Rows can follow their renderers' preferred heights (setRowAutoResizes), a fixed click count can start editing,
 *   the editor can take the focus, a double click on a header column border fits the column to its content, and
 *   header tooltips come from a ToolTipSupport model.
 * - Mouse presses are handed to handleMouseEvent for subclasses. Row index conversion is left to JTable (no RowSorter).
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.CellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JideTable extends JTable {

    private static final long serialVersionUID = 1L;

    private TableCellRenderer _defaultCellRenderer;

    private boolean _rowAutoResizes;

    private boolean _rowHeightsPending;

    private boolean _columnAutoResizable;

    private MouseAdapter _headerListener;

    /** Clicks needed to start editing; 0 lets each editor decide. */
    private int _clickCountToStart;

    private boolean _alwaysRequestFocusForEditor;

    public JideTable() {
        super();
    }

    public JideTable(TableModel model) {
        super(model);
    }

    public JideTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Renderer and editor lookup

    /** The JTable defaults, plus a swatch renderer for Color cells. */
    @Override
    protected void createDefaultRenderers() {
        super.createDefaultRenderers();
        setDefaultRenderer(java.awt.Color.class, new ColorCellRenderer());
    }

    /** The renderer used for cells that no registered renderer serves; null restores the JTable defaults. */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        _defaultCellRenderer = renderer;
        repaint();
    }

    public TableCellRenderer getDefaultCellRenderer() {
        return _defaultCellRenderer;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableColumn tableColumn = getColumnModel().getColumn(column);
        if (tableColumn.getCellRenderer() != null) {
            return tableColumn.getCellRenderer();
        }
        TableModel model = getModel();
        int modelColumn = convertColumnIndexToModel(column);
        Class<?> cellClass = null;
        if (model instanceof ContextSensitiveTableModel && row >= 0 && row < model.getRowCount()) {
            ContextSensitiveTableModel contextModel = (ContextSensitiveTableModel) model;
            cellClass = contextModel.getCellClassAt(row, modelColumn);
            TableCellRenderer renderer = CellRendererManager.getRenderer(cellClass, contextModel.getEditorContextAt(row, modelColumn));
            if (renderer != null) {
                return renderer;
            }
        }
        if (_defaultCellRenderer != null) {
            return _defaultCellRenderer;
        }
        if (cellClass != null && !CellEditorManager.wrap(cellClass).equals(getColumnClass(column))) {
            return getDefaultRenderer(CellEditorManager.wrap(cellClass));
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableColumn tableColumn = getColumnModel().getColumn(column);
        if (tableColumn.getCellEditor() != null) {
            return tableColumn.getCellEditor();
        }
        TableModel model = getModel();
        int modelColumn = convertColumnIndexToModel(column);
        if (model instanceof ContextSensitiveTableModel && row >= 0 && row < model.getRowCount()) {
            ContextSensitiveTableModel contextModel = (ContextSensitiveTableModel) model;
            Class<?> cellClass = contextModel.getCellClassAt(row, modelColumn);
            EditorContext context = contextModel.getEditorContextAt(row, modelColumn);
            CellEditor editor = CellEditorManager.getRegisteredEditor(cellClass, context);
            // The JTable defaults convert by column class, so a cell holding another type gets an editor of its own type.
            if (editor == null && cellClass != null
                    && !CellEditorManager.wrap(cellClass).equals(CellEditorManager.wrap(getColumnClass(column)))) {
                editor = CellEditorManager.getEditor(cellClass, context);
            }
            if (editor instanceof TableCellEditor) {
                return (TableCellEditor) editor;
            }
        }
        return super.getCellEditor(row, column);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Editing

    /** The number of clicks that starts editing any cell, whatever the editor would ask. */
    public void setClickCountToStart(int clickCountToStart) {
        _clickCountToStart = clickCountToStart;
    }

    /** When true, the editor component takes the keyboard focus as soon as editing starts. */
    public void setAlwaysRequestFocusForEditor(boolean alwaysRequestFocusForEditor) {
        _alwaysRequestFocusForEditor = alwaysRequestFocusForEditor;
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        EventObject event = e;
        if (_clickCountToStart > 0 && e instanceof MouseEvent) {
            if (((MouseEvent) e).getClickCount() < _clickCountToStart) {
                return false;
            }
            // Enough clicks: the editor's own click count is not asked again.
            event = null;
        }
        boolean editing = super.editCellAt(row, column, event);
        if (editing && _alwaysRequestFocusForEditor) {
            Component focusable = findFocusable(getEditorComponent());
            if (focusable != null) {
                focusable.requestFocusInWindow();
            }
        }
        return editing;
    }

    /** The component of the editor that should get the focus: its first text component, else its first other control. */
    private static Component findFocusable(Component component) {
        Component text = findFocusable(component, true);
        return text != null ? text : findFocusable(component, false);
    }

    private static Component findFocusable(Component component, boolean textOnly) {
        if (component == null || !component.isVisible() || !component.isEnabled()) {
            return null;
        }
        boolean holder = component instanceof javax.swing.JPanel || component instanceof javax.swing.JLabel
                || component instanceof javax.swing.JScrollPane || component instanceof javax.swing.JViewport;
        if (component.isFocusable() && !holder && (!textOnly || component instanceof javax.swing.text.JTextComponent)) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = findFocusable(child, textOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Mouse

    @Override
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            handleMouseEvent(e);
        }
    }

    /** Called for every mouse press on the table, after the table has handled it. */
    protected void handleMouseEvent(MouseEvent e) {
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Row heights

    /** When true, each row is as high as the tallest preferred height of its cells' renderers. */
    public void setRowAutoResizes(boolean rowAutoResizes) {
        _rowAutoResizes = rowAutoResizes;
        if (rowAutoResizes) {
            scheduleRowHeights();
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        if (_rowAutoResizes) {
            scheduleRowHeights();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (_rowAutoResizes) {
            scheduleRowHeights();
        }
    }

    private void scheduleRowHeights() {
        if (_rowHeightsPending) {
            return;
        }
        _rowHeightsPending = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _rowHeightsPending = false;
                updateRowHeights();
            }
        });
    }

    private void updateRowHeights() {
        // Renderers of subclasses may need state set up after construction; they run only once the table is shown.
        if (!_rowAutoResizes || !isDisplayable()) {
            return;
        }
        int minimum = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            int height = minimum;
            for (int column = 0; column < getColumnCount(); column++) {
                Component component = prepareRenderer(getCellRenderer(row, column), row, column);
                if (component != null) {
                    height = Math.max(height, component.getPreferredSize().height);
                }
            }
            if (row == getEditingRow() && getEditorComponent() != null) {
                height = Math.max(height, getEditorComponent().getPreferredSize().height);
            }
            if (getRowHeight(row) != height) {
                setRowHeight(row, height);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Columns and header

    /** When true, a double click on the right border of a header column fits the column to its content. */
    public void setColumnAutoResizable(boolean columnAutoResizable) {
        _columnAutoResizable = columnAutoResizable;
        if (columnAutoResizable && _headerListener == null) {
            _headerListener = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (_columnAutoResizable && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        fitColumnAtBorder((JTableHeader) e.getSource(), e.getX(), e.getY());
                    }
                }
            };
            if (getTableHeader() != null) {
                getTableHeader().addMouseListener(_headerListener);
            }
        }
    }

    @Override
    public void setTableHeader(JTableHeader tableHeader) {
        if (_headerListener != null && getTableHeader() != null) {
            getTableHeader().removeMouseListener(_headerListener);
        }
        super.setTableHeader(tableHeader);
        if (_headerListener != null && tableHeader != null) {
            tableHeader.addMouseListener(_headerListener);
        }
    }

    private void fitColumnAtBorder(JTableHeader header, int x, int y) {
        int column = header.columnAtPoint(new java.awt.Point(x, y));
        if (column < 0) {
            return;
        }
        Rectangle rect = header.getHeaderRect(column);
        if (x < rect.x + 4 && column > 0) {
            column--;
        }
        else if (x <= rect.x + rect.width - 5) {
            return;
        }
        TableColumn tableColumn = getColumnModel().getColumn(column);
        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer() != null ? tableColumn.getHeaderRenderer()
                : header.getDefaultRenderer();
        int width = headerRenderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false, false, -1, column)
                .getPreferredSize().width;
        for (int row = 0; row < getRowCount(); row++) {
            Component component = prepareRenderer(getCellRenderer(row, column), row, column);
            width = Math.max(width, component.getPreferredSize().width + getIntercellSpacing().width);
        }
        tableColumn.setPreferredWidth(width + 4);
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            private static final long serialVersionUID = 1L;

            @Override
            public String getToolTipText(MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                String tip = column < 0 ? null : getColumnToolTipText(column);
                return tip != null ? tip : super.getToolTipText(e);
            }
        };
    }

    /** The tooltip a ToolTipSupport model (found through the wrapper chain) gives for the view column, or null. */
    public String getColumnToolTipText(int column) {
        TableModel model = getModel();
        while (model != null && !(model instanceof ToolTipSupport) && model instanceof TableModelWrapper) {
            model = ((TableModelWrapper) model).getActualModel();
        }
        if (model instanceof ToolTipSupport) {
            return ((ToolTipSupport) model).getToolTipText(convertColumnIndexToModel(column));
        }
        return null;
    }

    /** Scrolls vertically so that the row is visible. */
    public void scrollRowToVisible(int row) {
        if (row < 0 || row >= getRowCount()) {
            return;
        }
        Rectangle rect = getCellRect(row, 0, true);
        Rectangle visible = getVisibleRect();
        rect.x = visible.x;
        rect.width = Math.max(1, visible.width);
        scrollRectToVisible(rect);
    }
}
