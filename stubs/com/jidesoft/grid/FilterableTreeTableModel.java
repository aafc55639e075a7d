/* Stand-in for the commercial JIDE class com.jidesoft.grid.FilterableTreeTableModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * A filter wrapper for tree table models: besides the rows the filters keep, it keeps their ancestors so that a matching row is
 * shown under its parents. Over a flat model it behaves like {@link FilterableTableModel}.
 */
public class FilterableTreeTableModel extends FilterableTableModel {
    private static final long serialVersionUID = 1L;

    public FilterableTreeTableModel(TableModel model) {
        super(model);
    }

    @Override
    protected void keepMoreRows(boolean[] keep) {
        TreeTableModel<?> tree = (TreeTableModel<?>) TableModelWrapperUtils.getActualTableModel(_model, TreeTableModel.class);
        if (tree == null) {
            return;
        }
        Map<Object, Integer> rowIndex = new IdentityHashMap<Object, Integer>();
        Row[] rows = new Row[keep.length];
        for (int i = 0; i < keep.length; i++) {
            rows[i] = tree.getRowAt(TableModelWrapperUtils.getActualRowAt(_model, i, tree));
            if (rows[i] != null) {
                rowIndex.put(rows[i], i);
            }
        }
        for (int i = 0; i < keep.length; i++) {
            if (!keep[i] || rows[i] == null) {
                continue;
            }
            for (Expandable parent = rows[i].getParent(); parent != null; parent = parent.getParent()) {
                Integer index = rowIndex.get(parent);
                if (index == null || keep[index]) {
                    break;
                }
                keep[index] = true;
            }
        }
    }
}
