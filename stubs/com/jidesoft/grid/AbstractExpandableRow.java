/* Stand-in for the commercial JIDE class com.jidesoft.grid.AbstractExpandableRow: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of expandable rows. Children live in the list returned by {@link #getChildren()}; subclasses may keep their own
 * list. Adding or removing a child, or expanding the row, updates the {@link TreeTableModel} that owns the row (found through the
 * parent chain, which ends at the model's hidden root).
 */
public abstract class AbstractExpandableRow implements Row, Expandable {
    private Expandable _parent;
    private boolean _expanded;
    private List<?> _children;

    public AbstractExpandableRow() {
    }

    public abstract Object getValueAt(int columnIndex);

    public void setValueAt(Object value, int columnIndex) {
    }

    public boolean isCellEditable(int columnIndex) {
        return true;
    }

    public Class<?> getCellClassAt(int columnIndex) {
        return null;
    }

    public EditorContext getEditorContextAt(int columnIndex) {
        return null;
    }

    public ConverterContext getConverterContextAt(int columnIndex) {
        return null;
    }

    public Expandable getParent() {
        return _parent;
    }

    public void setParent(Expandable parent) {
        _parent = parent;
    }

    public List<?> getChildren() {
        return _children;
    }

    public void setChildren(List<?> children) {
        _children = children;
        if (children != null) {
            for (Object child : children) {
                if (child instanceof Row) {
                    ((Row) child).setParent(this);
                }
            }
        }
        treeChanged();
    }

    public boolean isExpanded() {
        return _expanded;
    }

    public void setExpanded(boolean expanded) {
        if (_expanded != expanded) {
            _expanded = expanded;
            treeChanged();
        }
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public int getChildrenCount() {
        List<?> children = getChildren();
        return children == null ? 0 : children.size();
    }

    public Object getChildAt(int index) {
        List<?> children = getChildren();
        if (children == null || index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    public int getChildIndex(Object child) {
        List<?> children = getChildren();
        if (children == null) {
            return -1;
        }
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                return i;
            }
        }
        return children.indexOf(child);
    }

    public Object addChild(Object child) {
        return addChild(-1, child);
    }

    /**
     * Inserts the child at the index (appends when the index is -1 or past the end) and makes this row its parent.
     */
    public Object addChild(int index, Object child) {
        List<Object> children = childList(true);
        if (children == null) {
            return null;
        }
        if (child instanceof Row) {
            ((Row) child).setParent(this);
        }
        if (index < 0 || index > children.size()) {
            children.add(child);
        }
        else {
            children.add(index, child);
        }
        treeChanged();
        return child;
    }

    public boolean removeChild(Object child) {
        List<Object> children = childList(false);
        if (children == null) {
            return false;
        }
        int index = getChildIndex(child);
        if (index < 0) {
            return false;
        }
        children.remove(index);
        treeChanged();
        return true;
    }

    public int getLevel() {
        return TreeTableModel.getLevel(this);
    }

    /**
     * The list from getChildren(). A subclass that starts with null gets a new list through setChildren.
     */
    @SuppressWarnings("unchecked")
    private List<Object> childList(boolean create) {
        List<?> children = getChildren();
        if (children == null && create) {
            setChildren(new ArrayList<Object>());
            children = getChildren();
        }
        return (List<Object>) children;
    }

    /**
     * Tells the owning model, if any, that the rows below it changed.
     */
    protected void treeChanged() {
        Expandable top = this;
        int guard = 0;
        while (top.getParent() != null && guard++ < 10000) {
            top = top.getParent();
        }
        if (top instanceof TreeTableModel.RootRow) {
            ((TreeTableModel.RootRow) top).rowsChanged();
        }
    }
}
