/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.PropertyTableCellRenderer: a small working replacement
 * built on Swing. Renders the name column of a PropertyTable: a left margin (indentation by level, the +/- icon of
 * rows with children, and whatever the table's margin renderer draws behind them) followed by the property's display
 * name, drawn by getActualCellRenderer(). Category names are shown in bold on the panel background.
 * The margin panel is created once per table by createMarginExpandablePanel and kept in _cellRenderer.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PropertyTableCellRenderer implements TableCellRenderer {

    private static final int INDENT = 16;

    /** The panel returned for the cell: margin plus the actual renderer's component. */
    protected JComponent _cellRenderer;

    private final TableCellRenderer _defaultRenderer = new DefaultTableCellRenderer();

    private JLabel _categoryLabel;

    public PropertyTableCellRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Property property = value instanceof Property ? (Property) value : null;
        if (property == null && table instanceof PropertyTable) {
            property = ((PropertyTable) table).getPropertyAtRow(row);
        }
        Component content;
        if (property != null && property.isCategoryRow()) {
            content = getCategoryLabel(table, property, isSelected);
        }
        else {
            Object text = property != null ? property.getDisplayName() : value;
            content = getActualCellRenderer().getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        }
        if (_cellRenderer == null && table instanceof PropertyTable) {
            _cellRenderer = createMarginExpandablePanel((PropertyTable) table);
        }
        if (_cellRenderer instanceof MarginExpandablePanel) {
            return ((MarginExpandablePanel) _cellRenderer).configure(content, property, isSelected, hasFocus, row, column);
        }
        return content;
    }

    private JLabel getCategoryLabel(JTable table, Property property, boolean isSelected) {
        if (_categoryLabel == null) {
            _categoryLabel = new JLabel();
            _categoryLabel.setOpaque(true);
            _categoryLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }
        _categoryLabel.setText(property.getDisplayName());
        _categoryLabel.setFont(table.getFont().deriveFont(Font.BOLD));
        _categoryLabel.setBackground(isSelected ? table.getSelectionBackground() : getCategoryBackground());
        _categoryLabel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return _categoryLabel;
    }

    /** The renderer that draws the name of a (non-category) property; receives the display name as value. */
    public TableCellRenderer getActualCellRenderer() {
        return _defaultRenderer;
    }

    /** Creates the panel that puts the margin of the table in front of the name. */
    protected JComponent createMarginExpandablePanel(PropertyTable table) {
        return new MarginExpandablePanel(table);
    }

    /** Width of the margin in front of the name: one step per level (unless the row is not indented) plus the icon slot. */
    static int getMarginWidth(Property property) {
        if (property == null) {
            return INDENT;
        }
        boolean indent = property.isCategoryRow() || property.hasChildren() || property.isIndentNonCategoryRow();
        return INDENT + (indent ? property.getLevel() * INDENT : 0);
    }

    static Color getCategoryBackground() {
        Color color = UIManager.getColor("Panel.background");
        return color != null ? color : Color.LIGHT_GRAY;
    }

    /**
     * The name cell: the margin on the left (with the table's margin renderer's component behind the +/- icon), the
     * actual renderer's component in the centre (first child, so wrapping renderers find the name label at index 0).
     */
    static class MarginExpandablePanel extends JPanel {

        private static final long serialVersionUID = 1L;

        private final PropertyTable _table;

        private final Margin _margin = new Margin();

        MarginExpandablePanel(PropertyTable table) {
            super(new BorderLayout());
            _table = table;
            setOpaque(true);
        }

        Component configure(Component content, Property property, boolean isSelected, boolean hasFocus, int row, int column) {
            removeAll();
            add(content, BorderLayout.CENTER);
            _margin.removeAll();
            TableCellRenderer marginRenderer = _table.getMarginRenderer();
            if (marginRenderer != null) {
                _margin.add(marginRenderer.getTableCellRendererComponent(_table, property, isSelected, false, row, column),
                        BorderLayout.CENTER);
            }
            _margin.set(property, getMarginWidth(property));
            add(_margin, BorderLayout.WEST);
            setBackground(content.getBackground());
            return this;
        }

        /** Lays the children out as soon as the cell bounds are known (the panel is not validated when off screen). */
        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            doLayout();
        }

        @Override
        public String getToolTipText() {
            Component content = getComponentCount() > 0 ? getComponent(0) : null;
            return content instanceof JComponent ? ((JComponent) content).getToolTipText() : null;
        }
    }

    /** The margin: background from the margin renderer (if any), +/- icon of rows with children. */
    static class Margin extends JPanel {

        private static final long serialVersionUID = 1L;

        private Property _property;

        private int _width;

        Margin() {
            super(new BorderLayout());
            setOpaque(true);
            setBackground(getCategoryBackground());
        }

        void set(Property property, int width) {
            _property = property;
            _width = width;
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(_width, 1);
        }

        @Override
        protected void paintChildren(Graphics g) {
            super.paintChildren(g);
            if (_property != null && _property.hasChildren()) {
                Icon icon = UIManager.getIcon(_property.isExpanded() ? "Tree.expandedIcon" : "Tree.collapsedIcon");
                if (icon != null) {
                    int x = _width - INDENT + (INDENT - icon.getIconWidth()) / 2;
                    icon.paintIcon(this, g, Math.max(0, x), (getHeight() - icon.getIconHeight()) / 2);
                }
                else {
                    int x = _width - INDENT + 4;
                    int y = getHeight() / 2 - 4;
                    g.setColor(Color.GRAY);
                    g.drawRect(x, y, 8, 8);
                    g.drawLine(x + 2, y + 4, x + 6, y + 4);
                    if (!_property.isExpanded()) {
                        g.drawLine(x + 4, y + 2, x + 4, y + 6);
                    }
                }
            }
        }
    }
}
