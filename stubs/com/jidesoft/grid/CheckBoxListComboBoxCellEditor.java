/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.CheckBoxListComboBoxCellEditor: a small working replacement
 * built on Swing and the CheckBoxListComboBox stand-in. Edits an Object[] cell by ticking values in a list.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.jidesoft.combobox.CheckBoxListComboBox;

public class CheckBoxListComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final CheckBoxListComboBox _comboBox;

    public CheckBoxListComboBoxCellEditor(Object[] items) {
        _comboBox = new CheckBoxListComboBox(items);
    }

    public CheckBoxListComboBox getComboBox() {
        return _comboBox;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        _comboBox.setSelectedItem(value, false);
        return _comboBox;
    }

    /** The ticked values, as an Object[] (empty when none is ticked). */
    public Object getCellEditorValue() {
        return _comboBox.getSelectedObjects();
    }
}
