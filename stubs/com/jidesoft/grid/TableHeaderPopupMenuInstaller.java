/* Stand-in for the commercial JIDE class com.jidesoft.grid.TableHeaderPopupMenuInstaller: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Shows a popup menu on the table's header when it is right-clicked; the registered customizers fill the menu.
 */
public class TableHeaderPopupMenuInstaller {
    private final List<TableHeaderPopupMenuCustomizer> _customizers = new ArrayList<TableHeaderPopupMenuCustomizer>();

    public TableHeaderPopupMenuInstaller(JTable table) {
        if (table.getTableHeader() != null) {
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    showPopup(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    showPopup(e);
                }
            });
        }
    }

    public void addTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
        _customizers.add(customizer);
    }

    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger() || _customizers.isEmpty()) {
            return;
        }
        JTableHeader header = (JTableHeader) e.getSource();
        int column = header.columnAtPoint(e.getPoint());
        JPopupMenu popup = new JPopupMenu();
        for (TableHeaderPopupMenuCustomizer customizer : _customizers) {
            customizer.customizePopupMenu(header, popup, column);
        }
        if (popup.getComponentCount() > 0) {
            popup.show(header, e.getX(), e.getY());
        }
    }
}
