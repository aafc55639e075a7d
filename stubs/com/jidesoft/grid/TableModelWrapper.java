/* Part of the stand-in for the commercial JIDE grid package (com.jidesoft.grid): the interface every table-model wrapper
   (filter, sort, group) implements, so that rows can be mapped through a chain of wrappers. Built on Swing only. */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper extends TableModel {
    /** The wrapped (inner) model. */
    TableModel getActualModel();

    /** @return the row of the inner model shown at this row of the wrapper, or -1. */
    int getActualRowAt(int visualRow);

    /** @return the row of the wrapper that shows this row of the inner model, or -1 when it is hidden. */
    int getVisualRowAt(int actualRow);

    /** @return the column of the inner model shown at this column of the wrapper. */
    int getActualColumnAt(int visualColumn);
}
