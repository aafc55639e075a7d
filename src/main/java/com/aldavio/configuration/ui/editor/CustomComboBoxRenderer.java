/*
 * Table cell renderer built on the iconized combo box, with its arrow button hidden and no popup,
 * that shows the cell value or a placeholder as the selected item.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.combobox.PopupPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CustomComboBoxRenderer extends IconizedEditorComboBox implements TableCellRenderer {
    private static final long serialVersionUID = 1L;
    private CellEditor        cellEditor;
    private String            editorClass;

    private static final String VALUES_STRING    = "[...]";
    private static final String NO_VALUES_STRING = "[]";

    public CustomComboBoxRenderer(CellEditor cellEditor, String editorClass) {
        super(editorClass, cellEditor);
        this.cellEditor = cellEditor;
        this.editorClass = editorClass;

        initComponent();
        setButtonVisible(false);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        installColorFontAndBorder(table, isSelected, hasFocus, row, column);

        setSelectedItem(value, false);

        // When the registry says this editor class does not display values and the cell editor is
        // a ConfigPropertyCellEditor, the value is replaced by "[...]" if non-empty or "[]" if
        // empty or null.
        if (!ConfigEditorIconRegistry.getInstance().isValueDisplay(editorClass)
                && cellEditor instanceof ConfigPropertyCellEditor) {
            if (!isValueEmptyOrNull(value))
                setSelectedItem(VALUES_STRING);
            else
                setSelectedItem(NO_VALUES_STRING);
        }
        // One-pixel white line along the top edge only.
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.white));
        return this;
    }

    @Override
    public PopupPanel createPopupComponent() {
        // No popup is built for the renderer.
        return null;
    }
}
