/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.PasswordCellRenderer: a small working replacement built on
 * Swing. A JPasswordField that shows the cell's text masked; the echo character is restored on every call, so a
 * subclass may unmask one cell (setEchoChar(0)) without affecting the next.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class PasswordCellRenderer extends JPasswordField implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    private static final Border NO_FOCUS_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    private final char _echoChar;

    public PasswordCellRenderer() {
        _echoChar = getEchoChar();
        setEditable(false);
        setOpaque(true);
        setBorder(NO_FOCUS_BORDER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setEchoChar(_echoChar);
        setText(value == null ? "" : value.toString());
        setFont(table.getFont());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        Border focusBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
        setBorder(hasFocus && focusBorder != null ? focusBorder : NO_FOCUS_BORDER);
        return this;
    }
}
