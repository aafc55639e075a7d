/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.ListComboBoxCellEditor: a small working replacement built
 * on Swing and the ListComboBox stand-in. Edits a cell by picking a value from a list; picking a value (or committing
 * typed text) ends the edit.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.jidesoft.combobox.ListComboBox;

public class ListComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    protected ListComboBox _comboBox;

    public ListComboBoxCellEditor(Object[] items) {
        this(new DefaultComboBoxModel(items));
    }

    public ListComboBoxCellEditor(ComboBoxModel model) {
        _comboBox = createListComboBox(model);
        _comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopCellEditing();
            }
        });
    }

    /** Creates the combo box; called from the constructor. */
    protected ListComboBox createListComboBox(ComboBoxModel model) {
        return new ListComboBox(model);
    }

    public ListComboBox getComboBox() {
        return _comboBox;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        _comboBox.setSelectedItem(value, false);
        return _comboBox;
    }

    public Object getCellEditorValue() {
        return _comboBox.getSelectedItem();
    }
}
