/* Stand-in for the commercial JIDE class com.jidesoft.grid.TableUtils: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table helpers: fitting column widths to their content.
 */
public class TableUtils {
    /** At most this many rows are measured per column. */
    private static final int MAX_SAMPLED_ROWS = 1000;

    private TableUtils() {
    }

    /**
     * Sets each column's width to the widest of its header and its cells.
     *
     * @return the new widths, by view column
     */
    public static int[] autoResizeAllColumns(JTable table) {
        return autoResizeAllColumns(table, null, true);
    }

    /**
     * Sets each column's width to the widest of its cells (and header, if asked), but not below the given minimum.
     *
     * @param minWidths minimum width per view column; may be null or shorter than the column count
     * @return the new widths, by view column
     */
    public static int[] autoResizeAllColumns(JTable table, int[] minWidths, boolean includeHeader) {
        int[] widths = new int[table.getColumnCount()];
        for (int column = 0; column < widths.length; column++) {
            int width = getPreferredColumnWidth(table, column, includeHeader);
            if (minWidths != null && column < minWidths.length) {
                width = Math.max(width, minWidths[column]);
            }
            setColumnWidth(table, column, width);
            widths[column] = width;
        }
        return widths;
    }

    /** Fits one view column to its header and cells. */
    public static int autoResizeColumn(JTable table, int column) {
        int width = getPreferredColumnWidth(table, column, true);
        setColumnWidth(table, column, width);
        return width;
    }

    private static void setColumnWidth(JTable table, int column, int width) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        tableColumn.setPreferredWidth(width);
        tableColumn.setWidth(width);
    }

    private static int getPreferredColumnWidth(JTable table, int column, boolean includeHeader) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        int width = 0;
        if (includeHeader && table.getTableHeader() != null) {
            TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
            if (headerRenderer == null) {
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            if (headerRenderer != null) {
                Component component = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false,
                        -1, column);
                width = component.getPreferredSize().width;
            }
        }
        int rows = Math.min(table.getRowCount(), MAX_SAMPLED_ROWS);
        for (int row = 0; row < rows; row++) {
            Component component = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            if (component != null) {
                width = Math.max(width, component.getPreferredSize().width);
            }
        }
        return width + table.getIntercellSpacing().width + 4;
    }
}
