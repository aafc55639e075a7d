/* Stand-in for the commercial JIDE class com.jidesoft.grid.Expandable: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.util.List;

/**
 * A row that has children and can be expanded to show them.
 */
public interface Expandable extends Row {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<?> getChildren();

    void setChildren(List<?> children);

    boolean hasChildren();

    int getChildrenCount();

    Object getChildAt(int index);

    /** @return the index of the child, or -1. */
    int getChildIndex(Object child);

    Object addChild(Object child);

    Object addChild(int index, Object child);

    boolean removeChild(Object child);

    /** @return 0 for a top-level row of a tree table model. */
    int getLevel();
}
