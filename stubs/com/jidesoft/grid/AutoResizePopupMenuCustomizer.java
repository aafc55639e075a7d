/* Stand-in for the commercial JIDE class com.jidesoft.grid.AutoResizePopupMenuCustomizer: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Adds "auto-resize this column" and "auto-resize all columns" to the header popup.
 */
public class AutoResizePopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    public AutoResizePopupMenuCustomizer() {
    }

    public void customizePopupMenu(final JTableHeader header, JPopupMenu popup, final int clickingColumn) {
        final JTable table = header.getTable();
        if (table == null) {
            return;
        }
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        if (clickingColumn >= 0) {
            popup.add(new AbstractAction("Auto-resize This Column") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    TableUtils.autoResizeColumn(table, clickingColumn);
                }
            });
        }
        popup.add(new AbstractAction("Auto-resize All Columns") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                TableUtils.autoResizeAllColumns(table);
            }
        });
    }
}
