/* Stand-in for the commercial JIDE class com.jidesoft.grid.GroupTable: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A tree table for a {@link DefaultGroupTableModel}: group rows head their rows and can be expanded and collapsed.
 */
public class GroupTable extends TreeTable {
    private static final long serialVersionUID = 1L;

    private boolean _optimized;

    public GroupTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
    }

    /** Kept for the callers; the stand-in has no separate optimised mode. */
    public void setOptimized(boolean optimized) {
        _optimized = optimized;
    }
}
