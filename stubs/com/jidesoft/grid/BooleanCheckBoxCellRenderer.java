/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.BooleanCheckBoxCellRenderer: a small working replacement
 * built on Swing. Shows a Boolean cell (or the text "true"/"false") as a check box.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class BooleanCheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    private static final Border NO_FOCUS_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    public BooleanCheckBoxCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setSelected(isTrue(value));
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        Border focusBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
        setBorder(hasFocus && focusBorder != null ? focusBorder : NO_FOCUS_BORDER);
        return this;
    }

    static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value != null && Boolean.valueOf(value.toString().trim()).booleanValue();
    }
}
