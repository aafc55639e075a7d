/* Stand-in for the commercial JIDE class com.jidesoft.grid.DefaultGroupRow: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * The row that heads one group of a {@link DefaultGroupTableModel}. Its children are {@link IndexReferenceRow}s. In the first column
 * the cell value is the group row itself and the cell class is DefaultGroupRow, so a renderer registered for this class draws it.
 */
public class DefaultGroupRow extends AbstractExpandableRow {
    private final List<Object> _conditionValues = new ArrayList<Object>();

    public DefaultGroupRow() {
    }

    public void addConditionValue(Object value) {
        _conditionValues.add(value);
    }

    /** @return the value of the i-th grouping column that all rows of this group share */
    public Object getConditionValue(int index) {
        return index >= 0 && index < _conditionValues.size() ? _conditionValues.get(index) : null;
    }

    @Override
    public Object getValueAt(int columnIndex) {
        return columnIndex == 0 ? this : null;
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return false;
    }

    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        return columnIndex == 0 ? DefaultGroupRow.class : null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Object value : _conditionValues) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(value);
        }
        return text.toString();
    }
}
