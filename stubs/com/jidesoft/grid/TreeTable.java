/* Stand-in for the commercial JIDE class com.jidesoft.grid.TreeTable: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table over a {@link TreeTableModel} (possibly wrapped by filter and sort models). The tree column shows each row indented by
 * its level with a +/- icon for rows that have children; pressing the icon expands or collapses the row. All row operations
 * unwrap the model chain down to the TreeTableModel.
 */
public class TreeTable extends SortableTable {
    private static final long serialVersionUID = 1L;

    private static final int INDENT = 16;

    private boolean _showTreeLines = true;
    private boolean _showLeafNodeTreeLines = true;
    private boolean _selectRowWhenToggling = true;
    private transient TreeCellPanel _treeCellPanel;

    public TreeTable() {
        super();
    }

    public TreeTable(TableModel model) {
        super(model);
    }

    public TreeTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
    }

    /** The TreeTableModel at the bottom of the model chain, or null. */
    public TreeTableModel<?> getTreeTableModel() {
        return (TreeTableModel<?>) TableModelWrapperUtils.getActualTableModel(getModel(), TreeTableModel.class);
    }

    /** @return the row shown at the view row, or null when the row is out of range. */
    public Row getRowAt(int viewRow) {
        TreeTableModel<?> model = getTreeTableModel();
        if (model == null || viewRow < 0 || viewRow >= getRowCount()) {
            return null;
        }
        return model.getRowAt(TableModelWrapperUtils.getActualRowAt(getModel(), viewRow, model));
    }

    /** @return the view row that shows the row, or -1. */
    public int getRowIndex(Row row) {
        TreeTableModel<?> model = getTreeTableModel();
        if (model == null) {
            return -1;
        }
        int index = model.getRowIndex(row);
        return index < 0 ? -1 : TableModelWrapperUtils.getRowAt(getModel(), model, index);
    }

    /** Selects the row, expanding its ancestors when needed, and scrolls it into view. */
    public void setSelectedRow(Row row) {
        if (row == null) {
            clearSelection();
            return;
        }
        int viewRow = getRowIndex(row);
        if (viewRow < 0) {
            for (Expandable parent = row.getParent(); parent != null; parent = parent.getParent()) {
                if (!(parent instanceof TreeTableModel.RootRow)) {
                    parent.setExpanded(true);
                }
            }
            viewRow = getRowIndex(row);
        }
        if (viewRow >= 0) {
            setRowSelectionInterval(viewRow, viewRow);
            scrollRectToVisible(getCellRect(viewRow, 0, true));
        }
    }

    public void expandAll() {
        final TreeTableModel<?> model = getTreeTableModel();
        if (model != null) {
            keepSelection(new Runnable() {
                public void run() {
                    model.expandAll();
                }
            });
        }
    }

    public void collapseAll() {
        final TreeTableModel<?> model = getTreeTableModel();
        if (model != null) {
            keepSelection(new Runnable() {
                public void run() {
                    model.collapseAll();
                }
            });
        }
    }

    public void expandFirstLevel() {
        final TreeTableModel<?> model = getTreeTableModel();
        if (model != null) {
            keepSelection(new Runnable() {
                public void run() {
                    model.expandFirstLevel();
                }
            });
        }
    }

    /** Expands or collapses the row shown at the view row. */
    public void expandRow(int viewRow, final boolean expand) {
        final Row row = getRowAt(viewRow);
        if (row instanceof Expandable && ((Expandable) row).isExpanded() != expand) {
            keepSelection(new Runnable() {
                public void run() {
                    ((Expandable) row).setExpanded(expand);
                }
            });
        }
    }

    public void toggleRow(int viewRow) {
        Row row = getRowAt(viewRow);
        if (row instanceof Expandable) {
            expandRow(viewRow, !((Expandable) row).isExpanded());
        }
    }

    /** Kept for the callers; the stand-in draws no tree lines. */
    public void setShowTreeLines(boolean showTreeLines) {
        _showTreeLines = showTreeLines;
    }

    /**
     * The flag is only stored and never read in this stub, so no lines are drawn for leaf rows
     * either, unlike JIDE's TreeTable, which draws tree lines.
     */
    public void setShowLeafNodeTreeLines(boolean showLeafNodeTreeLines) {
        _showLeafNodeTreeLines = showLeafNodeTreeLines;
    }

    /** Whether pressing the +/- icon also selects the row. */
    public void setSelectRowWhenToggling(boolean selectRowWhenToggling) {
        _selectRowWhenToggling = selectRowWhenToggling;
    }

    @Override
    protected Object getRowKey(int viewRow) {
        return getRowAt(viewRow);
    }

    @Override
    protected int getViewRowOfKey(Object key) {
        return key instanceof Row ? getRowIndex((Row) key) : -1;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Tree column

    /** The model column that shows the tree (indent and +/- icon); -1 turns the tree column off. */
    protected int getTreeColumnIndex() {
        return 0;
    }

    private boolean isTreeColumn(int viewColumn) {
        return getTreeColumnIndex() >= 0 && viewColumn >= 0 && convertColumnIndexToModel(viewColumn) == getTreeColumnIndex();
    }

    private static int getLevel(Row row) {
        return row instanceof Expandable ? ((Expandable) row).getLevel() : TreeTableModel.getLevel(row);
    }

    private static int getToggleWidth() {
        Icon icon = getExpandIcon(false);
        return Math.max(INDENT, icon.getIconWidth() + 4);
    }

    /** The x offset of the cell content in the tree column, relative to the cell. */
    private int getContentOffset(Row row) {
        return getLevel(row) * INDENT + getToggleWidth();
    }

    private boolean isOnToggle(Point point) {
        int viewRow = rowAtPoint(point);
        int viewColumn = columnAtPoint(point);
        if (viewRow < 0 || !isTreeColumn(viewColumn)) {
            return false;
        }
        Row row = getRowAt(viewRow);
        if (!(row instanceof Expandable) || !((Expandable) row).hasChildren()) {
            return false;
        }
        int x = point.x - getCellRect(viewRow, viewColumn, false).x;
        int start = getLevel(row) * INDENT;
        return x >= start && x < start + getToggleWidth();
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && isOnToggle(e.getPoint())) {
            int viewRow = rowAtPoint(e.getPoint());
            if (isEditing() && !getCellEditor().stopCellEditing()) {
                getCellEditor().cancelCellEditing();
            }
            toggleRow(viewRow);
            if (_selectRowWhenToggling && viewRow < getRowCount()) {
                setRowSelectionInterval(viewRow, viewRow);
            }
            requestFocusInWindow();
            e.consume();
        }
        super.processMouseEvent(e);
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        if (e instanceof MouseEvent && isOnToggle(((MouseEvent) e).getPoint())) {
            return false;
        }
        boolean editing = super.editCellAt(row, column, e);
        if (editing && isTreeColumn(column) && getEditorComponent() != null) {
            Row treeRow = getRowAt(row);
            if (treeRow != null) {
                int offset = getContentOffset(treeRow);
                Rectangle bounds = getEditorComponent().getBounds();
                getEditorComponent().setBounds(bounds.x + offset, bounds.y, Math.max(0, bounds.width - offset), bounds.height);
            }
        }
        return editing;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (component == null || !isTreeColumn(column)) {
            return component;
        }
        Row treeRow = getRowAt(row);
        if (treeRow == null) {
            return component;
        }
        Icon icon = null;
        if (treeRow instanceof Expandable && ((Expandable) treeRow).hasChildren()) {
            icon = getExpandIcon(((Expandable) treeRow).isExpanded());
        }
        if (_treeCellPanel == null) {
            _treeCellPanel = new TreeCellPanel();
        }
        _treeCellPanel.set(component, icon, getLevel(treeRow) * INDENT, getToggleWidth());
        return _treeCellPanel;
    }

    private static Icon getExpandIcon(boolean expanded) {
        Icon icon = UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon");
        return icon != null ? icon : (expanded ? PlusMinusIcon.MINUS : PlusMinusIcon.PLUS);
    }

    /**
     * Holds the renderer component of a tree-column cell behind the indent and the +/- icon.
     */
    private static class TreeCellPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        private Component _content;
        private Icon _icon;
        private int _indent;
        private int _toggleWidth;

        TreeCellPanel() {
            super(null);
        }

        void set(Component content, Icon icon, int indent, int toggleWidth) {
            // The renderer component may have been moved into a CellRendererPane since the last call.
            if (_content != content || content.getParent() != this) {
                removeAll();
                add(content);
                _content = content;
            }
            _icon = icon;
            _indent = indent;
            _toggleWidth = toggleWidth;
            setBackground(content.getBackground());
            setOpaque(true);
            doLayout();
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            doLayout();
        }

        @Override
        public void doLayout() {
            if (_content != null) {
                int x = _indent + _toggleWidth;
                _content.setBounds(x, 0, Math.max(0, getWidth() - x), getHeight());
            }
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = _content == null ? new Dimension() : _content.getPreferredSize();
            return new Dimension(size.width + _indent + _toggleWidth, size.height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (_icon != null) {
                int x = _indent + (_toggleWidth - _icon.getIconWidth()) / 2;
                int y = (getHeight() - _icon.getIconHeight()) / 2;
                _icon.paintIcon(this, g, x, y);
            }
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            if (_content instanceof JComponent) {
                int x = _indent + _toggleWidth;
                MouseEvent inner = new MouseEvent(_content, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX() - x, e.getY(),
                        e.getClickCount(), e.isPopupTrigger());
                return ((JComponent) _content).getToolTipText(inner);
            }
            return null;
        }
    }

    private static final class PlusMinusIcon implements Icon {
        static final PlusMinusIcon PLUS = new PlusMinusIcon(true);
        static final PlusMinusIcon MINUS = new PlusMinusIcon(false);
        private final boolean _plus;

        private PlusMinusIcon(boolean plus) {
            _plus = plus;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(Color.WHITE);
            g.fillRect(x, y, 8, 8);
            g.setColor(Color.GRAY);
            g.drawRect(x, y, 8, 8);
            g.setColor(Color.BLACK);
            g.drawLine(x + 2, y + 4, x + 6, y + 4);
            if (_plus) {
                g.drawLine(x + 4, y + 2, x + 4, y + 6);
            }
        }

        public int getIconWidth() {
            return 9;
        }

        public int getIconHeight() {
            return 9;
        }
    }
}
