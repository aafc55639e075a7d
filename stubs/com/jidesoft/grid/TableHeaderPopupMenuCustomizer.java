/* Stand-in for the commercial JIDE class com.jidesoft.grid.TableHeaderPopupMenuCustomizer: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;

/**
 * Adds items to the popup menu of a table header.
 */
public interface TableHeaderPopupMenuCustomizer {
    /** @param clickingColumn the view column under the mouse, or -1 */
    void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn);
}
