/* Stand-in for the commercial JIDE class com.jidesoft.grid.TableModelWrapperUtils: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Maps rows and columns through a chain of {@link TableModelWrapper}s (sort, filter, group), for example from a table's view
 * rows to the rows of the model at the bottom of the chain and back.
 */
public class TableModelWrapperUtils {
    private TableModelWrapperUtils() {
    }

    /**
     * @return the row of {@code target} shown at {@code row} of {@code outer}, or -1 when the row is out of range, is not backed
     *         by a row of the target (a group row), or the target is not in the chain. A null target means the innermost model.
     */
    public static int getActualRowAt(TableModel outer, int row, TableModel target) {
        TableModel model = outer;
        int current = row;
        while (model != null && model != target) {
            if (!(model instanceof TableModelWrapper)) {
                return target == null ? current : -1;
            }
            TableModelWrapper wrapper = (TableModelWrapper) model;
            current = wrapper.getActualRowAt(current);
            if (current < 0) {
                return -1;
            }
            model = wrapper.getActualModel();
        }
        if (model == null || current < 0 || current >= model.getRowCount()) {
            return -1;
        }
        return current;
    }

    /** Like {@link #getActualRowAt(TableModel, int, TableModel)}, stopping at the first model that is an instance of the class. */
    public static int getActualRowAt(TableModel outer, int row, Class<?> targetClass) {
        TableModel target = getActualTableModel(outer, targetClass);
        return target == null ? -1 : getActualRowAt(outer, row, target);
    }

    /** @return the column of {@code target} shown at {@code column} of {@code outer}; unchanged when no wrapper remaps columns. */
    public static int getActualColumnAt(TableModel outer, int column, TableModel target) {
        TableModel model = outer;
        int current = column;
        while (model != null && model != target && model instanceof TableModelWrapper && current >= 0) {
            TableModelWrapper wrapper = (TableModelWrapper) model;
            current = wrapper.getActualColumnAt(current);
            model = wrapper.getActualModel();
        }
        return current;
    }

    /**
     * @return the row of {@code outer} that shows row {@code innerRow} of {@code inner}, or -1 when it is hidden or the inner model
     *         is not in the chain.
     */
    public static int getRowAt(TableModel outer, TableModel inner, int innerRow) {
        List<TableModelWrapper> chain = new ArrayList<TableModelWrapper>();
        TableModel model = outer;
        while (model != inner) {
            if (!(model instanceof TableModelWrapper)) {
                return -1;
            }
            chain.add((TableModelWrapper) model);
            model = ((TableModelWrapper) model).getActualModel();
        }
        int row = innerRow;
        for (int i = chain.size() - 1; i >= 0 && row >= 0; i--) {
            row = chain.get(i).getVisualRowAt(row);
        }
        return row;
    }

    /** @return the row of a wrapper that shows the row of its inner model; for a model that wraps nothing, the row itself. */
    public static int getRowAt(TableModel model, int row) {
        if (model instanceof TableModelWrapper) {
            return ((TableModelWrapper) model).getVisualRowAt(row);
        }
        return row;
    }

    /** @return the innermost model of the chain. */
    public static TableModel getActualTableModel(TableModel model) {
        TableModel current = model;
        while (current instanceof TableModelWrapper && ((TableModelWrapper) current).getActualModel() != null) {
            current = ((TableModelWrapper) current).getActualModel();
        }
        return current;
    }

    /** @return the first model of the chain (starting with the model itself) that is an instance of the class, or null. */
    public static TableModel getActualTableModel(TableModel model, Class<?> type) {
        TableModel current = model;
        while (current != null) {
            if (type.isInstance(current)) {
                return current;
            }
            if (!(current instanceof TableModelWrapper)) {
                return null;
            }
            current = ((TableModelWrapper) current).getActualModel();
        }
        return null;
    }
}
