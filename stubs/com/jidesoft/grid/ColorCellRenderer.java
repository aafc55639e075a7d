/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.ColorCellRenderer: a small working replacement built on
 * Swing and jide-oss. Shows a Color cell as a swatch followed by the colour as text (jide-oss ObjectConverterManager).
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.jidesoft.converter.ObjectConverterManager;

public class ColorCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public ColorCellRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Color) {
            label.setIcon(new SwatchIcon((Color) value));
            label.setText(ObjectConverterManager.toString(value, Color.class));
        }
        else {
            label.setIcon(null);
        }
        return label;
    }

    private static class SwatchIcon implements Icon {
        private final Color _color;

        SwatchIcon(Color color) {
            _color = color;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(_color);
            g.fillRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            g.setColor(Color.GRAY);
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        public int getIconWidth() {
            return 20;
        }

        public int getIconHeight() {
            return 12;
        }
    }
}
