/* Stand-in for the commercial JIDE class com.jidesoft.tooltip.ExpandedTipUtils: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tooltip;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows the full text of a truncated table cell or header cell as the tooltip while the mouse is over it. A tooltip
 * the cell renderer gives still takes precedence.
 */
public final class ExpandedTipUtils {

    private ExpandedTipUtils() {
    }

    /** Installs the expanded tips on a {@link JTable} or a {@link JTableHeader}; other components are left alone. */
    public static void install(JComponent component) {
        if (component instanceof JTable || component instanceof JTableHeader) {
            TipUpdater updater = new TipUpdater(component);
            component.addMouseMotionListener(updater);
            component.addMouseListener(updater);
        }
    }

    private static class TipUpdater extends MouseAdapter {

        private final JComponent component;
        private final String ownToolTip;
        private String shownText;

        TipUpdater(JComponent component) {
            this.component = component;
            this.ownToolTip = component.getToolTipText();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            update(truncatedText(e.getPoint()));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            update(null);
        }

        private void update(String text) {
            if (text == null ? shownText == null : text.equals(shownText)) {
                return;
            }
            shownText = text;
            component.setToolTipText(text != null ? text : ownToolTip);
            // the table and header show their renderers' tooltips too, so they stay registered
            ToolTipManager.sharedInstance().registerComponent(component);
        }

        private String truncatedText(Point p) {
            Component rendered;
            Rectangle cell;
            Object value;
            if (component instanceof JTable) {
                JTable table = (JTable) component;
                int row = table.rowAtPoint(p);
                int column = table.columnAtPoint(p);
                if (row < 0 || column < 0) {
                    return null;
                }
                rendered = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                cell = table.getCellRect(row, column, false);
                value = table.getValueAt(row, column);
            } else {
                JTableHeader header = (JTableHeader) component;
                int column = header.columnAtPoint(p);
                if (column < 0 || header.getTable() == null) {
                    return null;
                }
                TableColumn tableColumn = header.getColumnModel().getColumn(column);
                TableCellRenderer renderer = tableColumn.getHeaderRenderer() != null ? tableColumn.getHeaderRenderer()
                        : header.getDefaultRenderer();
                value = tableColumn.getHeaderValue();
                rendered = renderer.getTableCellRendererComponent(header.getTable(), value, false, false, -1, column);
                cell = header.getHeaderRect(column);
            }
            if (rendered == null || rendered.getPreferredSize().width <= cell.width) {
                return null;
            }
            if (rendered instanceof JLabel) {
                String text = ((JLabel) rendered).getText();
                return text == null || text.isEmpty() ? null : text;
            }
            return value == null ? null : value.toString();
        }
    }
}
