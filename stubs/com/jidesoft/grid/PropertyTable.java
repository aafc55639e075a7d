/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.PropertyTable: a small working replacement built on Swing
 * and jide-oss. The table of a property sheet over a PropertyTableModel (possibly wrapped by a filter model):
 * - the name column is drawn by the property cell renderer (createPropertyCellRenderer), with indentation, a +/- icon
 *   for category rows (a press on it, or a double click on the name, expands or collapses the row) and an optional
 *   margin renderer; category rows are emphasised and not editable;
 * - a value cell gets its renderer and editor from the property's own hooks, then from CellRendererManager /
 *   CellEditorManager for the property's type and editor context (see JideTable);
 * - non-editable values can be greyed (setShowNonEditable); one click starts editing. Header clicks do not sort:
 *   PropertyPane sets the order.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.CellEditor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PropertyTable extends TreeTable {

    private static final long serialVersionUID = 1L;

    private TableCellRenderer _propertyCellRenderer;

    private TableCellRenderer _marginRenderer;

    /** Bit 1: grey foreground, bit 2: grey background for the values of non-editable properties. */
    private int _showNonEditable;

    public PropertyTable() {
        super();
        initTable();
    }

    @SuppressWarnings("rawtypes")
    public PropertyTable(PropertyTableModel model) {
        super(model);
        initTable();
    }

    private void initTable() {
        setSortable(false);
        setClickCountToStart(1);
    }

    /** The PropertyTableModel below the filter and sort wrappers of the table's model, or null. */
    @SuppressWarnings("rawtypes")
    public PropertyTableModel getPropertyTableModel() {
        return (PropertyTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), PropertyTableModel.class);
    }

    /** The tree column is drawn by the property cell renderer, not by TreeTable. */
    @Override
    protected int getTreeColumnIndex() {
        return -1;
    }

    /**
     * The renderer of the left margin of the name column, or null for none. It is called with the row's Property as
     * value; its component fills the margin (16 px plus 16 px per level) behind the +/- icon that
     * PropertyTableCellRenderer paints, so it should draw neither text nor an expand icon.
     */
    public void setMarginRenderer(TableCellRenderer marginRenderer) {
        _marginRenderer = marginRenderer;
        repaint();
    }

    public TableCellRenderer getMarginRenderer() {
        return _marginRenderer;
    }

    public void setShowNonEditable(int showNonEditable) {
        _showNonEditable = showNonEditable;
        repaint();
    }

    /** The renderer of the name column. */
    protected TableCellRenderer createPropertyCellRenderer() {
        return new PropertyTableCellRenderer();
    }

    private TableCellRenderer getPropertyCellRenderer() {
        if (_propertyCellRenderer == null) {
            _propertyCellRenderer = createPropertyCellRenderer();
        }
        return _propertyCellRenderer;
    }

    /** The property shown at the view row, or null. */
    Property getPropertyAtRow(int row) {
        Row treeRow = getRowAt(row);
        return treeRow instanceof Property ? (Property) treeRow : null;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        int modelColumn = convertColumnIndexToModel(column);
        if (modelColumn == 0) {
            return getPropertyCellRenderer();
        }
        Property property = getPropertyAtRow(row);
        if (property != null && !property.isCategoryRow()) {
            TableCellRenderer renderer = property.getTableCellRenderer(modelColumn);
            if (renderer != null) {
                return renderer;
            }
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        if (convertColumnIndexToModel(column) == 1) {
            Property property = getPropertyAtRow(row);
            if (property != null && !property.isCategoryRow()) {
                CellEditor editor = property.getCellEditor();
                if (editor instanceof TableCellEditor) {
                    return (TableCellEditor) editor;
                }
            }
        }
        return super.getCellEditor(row, column);
    }

    /**
     * Greys category value cells and (per setShowNonEditable) the values of non-editable properties. Renderers keep
     * colours set on them (DefaultTableCellRenderer remembers them), so the colours of the tinted component are put
     * back before the next cell is prepared.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        untint();
        Component component = super.prepareRenderer(renderer, row, column);
        if (component != null && convertColumnIndexToModel(column) >= 1 && !isCellSelected(row, column)) {
            Property property = getPropertyAtRow(row);
            if (property != null && property.isCategoryRow()) {
                tint(component, null, PropertyTableCellRenderer.getCategoryBackground());
            }
            else if (property != null && _showNonEditable != 0 && !property.isEditable()) {
                Color foreground = UIManager.getColor("Label.disabledForeground");
                Color background = UIManager.getColor("Panel.background");
                tint(component, (_showNonEditable & 1) == 0 ? null : foreground != null ? foreground : Color.GRAY,
                        (_showNonEditable & 2) == 0 ? null : background != null ? background : Color.LIGHT_GRAY);
            }
        }
        return component;
    }

    private Component _tinted;

    private Color _tintedForeground;

    private Color _tintedBackground;

    private void tint(Component component, Color foreground, Color background) {
        _tinted = component;
        _tintedForeground = component.getForeground();
        _tintedBackground = component.getBackground();
        if (foreground != null) {
            component.setForeground(foreground);
        }
        if (background != null) {
            component.setBackground(background);
        }
    }

    private void untint() {
        if (_tinted != null) {
            _tinted.setForeground(_tintedForeground);
            _tinted.setBackground(_tintedBackground);
            _tinted = null;
        }
    }

    /** Expands or collapses a category row when its +/- icon is pressed or its name double-clicked. */
    @Override
    protected void handleMouseEvent(MouseEvent e) {
        super.handleMouseEvent(e);
        if (e.getID() != MouseEvent.MOUSE_PRESSED || !SwingUtilities.isLeftMouseButton(e) || e.isConsumed()) {
            return;
        }
        int row = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());
        if (row < 0 || column < 0 || convertColumnIndexToModel(column) != 0) {
            return;
        }
        Property property = getPropertyAtRow(row);
        if (property == null || !property.hasChildren()) {
            return;
        }
        Rectangle cell = getCellRect(row, column, false);
        if (e.getX() < cell.x + PropertyTableCellRenderer.getMarginWidth(property) || e.getClickCount() == 2) {
            if (isEditing() && !getCellEditor().stopCellEditing()) {
                getCellEditor().cancelCellEditing();
            }
            expandRow(row, !property.isExpanded());
        }
    }
}
