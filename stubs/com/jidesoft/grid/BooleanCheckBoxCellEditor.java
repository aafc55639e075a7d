/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.BooleanCheckBoxCellEditor: a small working replacement
 * built on Swing. A check box edits a Boolean cell; a click toggles it and ends the edit.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

public class BooleanCheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    /** Editor context under which the check box editor and renderer are registered for Boolean cells. */
    public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBox");

    /** The border a check box gets when it sits in a table cell. */
    public static final Border DEFAULT_CELL_EDITOR_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    protected JCheckBox _checkBox;

    public BooleanCheckBoxCellEditor() {
        _checkBox = new JCheckBox();
        configureCheckBox();
        _checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopCellEditing();
            }
        });
    }

    /** Sets up the check box; subclasses may change its alignment or look after calling super. */
    protected void configureCheckBox() {
        _checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        _checkBox.setBorder(DEFAULT_CELL_EDITOR_BORDER);
        _checkBox.setOpaque(true);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        _checkBox.setSelected(BooleanCheckBoxCellRenderer.isTrue(value));
        _checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        _checkBox.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return _checkBox;
    }

    public Object getCellEditorValue() {
        return Boolean.valueOf(_checkBox.isSelected());
    }
}
