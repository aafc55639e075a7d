/* Stand-in for the commercial JIDE class com.jidesoft.grid.ToolTipSupport: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

/**
 * A table model that supplies a tooltip for each column header.
 */
public interface ToolTipSupport {
    String getToolTipText(int column);
}
