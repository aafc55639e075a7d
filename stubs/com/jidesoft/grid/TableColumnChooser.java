/* Stand-in for the commercial JIDE class com.jidesoft.grid.TableColumnChooser: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Hides and shows table columns by model index. A hidden column is removed from the column model only; the table model keeps it.
 */
public class TableColumnChooser {
    private static final String HIDDEN_COLUMNS = "TableColumnChooser.hiddenColumns";

    private TableColumnChooser() {
    }

    public static void hideColumns(JTable table, int[] modelColumns) {
        if (modelColumns != null) {
            for (int column : modelColumns) {
                hideColumn(table, column);
            }
        }
    }

    public static void hideColumn(JTable table, int modelColumn) {
        TableColumn column = findColumn(table.getColumnModel(), modelColumn);
        if (column != null) {
            hiddenColumns(table).put(modelColumn, column);
            table.getColumnModel().removeColumn(column);
        }
    }

    public static void showColumn(JTable table, int modelColumn) {
        TableColumnModel columnModel = table.getColumnModel();
        if (findColumn(columnModel, modelColumn) != null || modelColumn < 0 || modelColumn >= table.getModel().getColumnCount()) {
            return;
        }
        TableColumn column = hiddenColumns(table).remove(modelColumn);
        if (column == null) {
            column = new TableColumn(modelColumn);
            column.setHeaderValue(table.getModel().getColumnName(modelColumn));
        }
        columnModel.addColumn(column);
        // Put it after the visible columns with a smaller model index.
        int target = 0;
        for (int i = 0; i < columnModel.getColumnCount() - 1; i++) {
            if (columnModel.getColumn(i).getModelIndex() < modelColumn) {
                target = i + 1;
            }
        }
        columnModel.moveColumn(columnModel.getColumnCount() - 1, target);
    }

    public static boolean isVisibleColumn(JTable table, int modelColumn) {
        return findColumn(table.getColumnModel(), modelColumn) != null;
    }

    private static TableColumn findColumn(TableColumnModel columnModel, int modelColumn) {
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            if (columnModel.getColumn(i).getModelIndex() == modelColumn) {
                return columnModel.getColumn(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, TableColumn> hiddenColumns(JTable table) {
        Object map = table.getClientProperty(HIDDEN_COLUMNS);
        if (!(map instanceof Map)) {
            map = new HashMap<Integer, TableColumn>();
            table.putClientProperty(HIDDEN_COLUMNS, map);
        }
        return (Map<Integer, TableColumn>) map;
    }
}
