/* Stand-in for the commercial JIDE class com.jidesoft.grid.CellStyleProvider: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/**
 * Supplies the style of a cell; the row and column are those of the table (view).
 */
public interface CellStyleProvider {
    CellStyle getCellStyleAt(TableModel model, int row, int column);
}
