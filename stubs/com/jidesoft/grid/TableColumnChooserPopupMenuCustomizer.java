/* Stand-in for the commercial JIDE class com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Adds one check box item per model column to the header popup; unchecking an item hides the column, checking shows it again.
 */
public class TableColumnChooserPopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    public TableColumnChooserPopupMenuCustomizer() {
    }

    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        final JTable table = header.getTable();
        if (table == null) {
            return;
        }
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        int visibleCount = table.getColumnCount();
        for (int i = 0; i < table.getModel().getColumnCount(); i++) {
            final int modelColumn = i;
            final boolean visible = TableColumnChooser.isVisibleColumn(table, modelColumn);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(new AbstractAction(table.getModel().getColumnName(i)) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    if (visible) {
                        TableColumnChooser.hideColumn(table, modelColumn);
                    }
                    else {
                        TableColumnChooser.showColumn(table, modelColumn);
                    }
                }
            });
            item.setSelected(visible);
            // The last visible column cannot be hidden.
            item.setEnabled(!visible || visibleCount > 1);
            popup.add(item);
        }
    }
}
