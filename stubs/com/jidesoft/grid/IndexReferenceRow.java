/* Stand-in for the commercial JIDE class com.jidesoft.grid.IndexReferenceRow: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

/**
 * A row of a grouping model that stands for one row of the model it groups.
 */
public interface IndexReferenceRow extends Row {
    /** @return the row of the grouped (inner) model */
    int getRowIndex();
}
