/* Part of the stand-in for the commercial JIDE grid package (com.jidesoft.grid): the interface of table-wide style providers
   such as RowStripeTableStyleProvider, used by SortableTable. Built on Swing only. */
package com.jidesoft.grid;

import javax.swing.JTable;

public interface TableStyleProvider {
    /** @return the style of the unselected cell at the view row and column, or null. */
    CellStyle getCellStyleAt(JTable table, int row, int column);
}
