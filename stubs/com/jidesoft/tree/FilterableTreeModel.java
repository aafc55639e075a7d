/* Stand-in for the commercial JIDE class com.jidesoft.tree.FilterableTreeModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A view of a tree model that shows the same node objects with filtered child lists. A node is kept when no filter rejects it
 * (with matchesLeafNodeOnly, only leaves can match), when an ancestor matched and keepAllChildren is set, or when it has kept
 * descendants; a parent without kept descendants is dropped only with hideEmptyParentNode. With no filter, or with the filters
 * turned off, the view shows everything. Changes of the original model are passed on.
 */
public class FilterableTreeModel implements TreeModel, TreeModelListener {
    private final TreeModel _model;
    private final List<Filter<Object>> _filters = new ArrayList<Filter<Object>>();
    private final EventListenerList _listeners = new EventListenerList();
    private boolean _filtersApplied = true;
    private boolean _hideEmptyParentNode;
    private boolean _matchesLeafNodeOnly;
    private boolean _keepAllChildren;
    /** Kept children per node while filtering; null while everything is shown. */
    private Map<Object, List<Object>> _visibleChildren;

    public FilterableTreeModel(TreeModel model) {
        _model = model;
        model.addTreeModelListener(this);
    }

    public void addFilter(Filter<Object> filter) {
        _filters.add(filter);
    }

    /** Turns the filters on or off; call {@link #refresh()} afterwards. */
    public void setFiltersApplied(boolean filtersApplied) {
        _filtersApplied = filtersApplied;
    }

    public void setHideEmptyParentNode(boolean hideEmptyParentNode) {
        _hideEmptyParentNode = hideEmptyParentNode;
    }

    public void setMatchesLeafNodeOnly(boolean matchesLeafNodeOnly) {
        _matchesLeafNodeOnly = matchesLeafNodeOnly;
    }

    public void setKeepAllChildren(boolean keepAllChildren) {
        _keepAllChildren = keepAllChildren;
    }

    /** Applies the filters again and tells the listeners that the whole tree changed. */
    public void refresh() {
        filter();
        Object root = getRoot();
        if (root != null) {
            fireTreeStructureChanged(new TreeModelEvent(this, new TreePath(root)));
        }
    }

    private boolean isFiltering() {
        return _filtersApplied && !_filters.isEmpty();
    }

    private void filter() {
        Object root = _model.getRoot();
        if (!isFiltering() || root == null) {
            _visibleChildren = null;
            return;
        }
        Map<Object, List<Object>> visible = new IdentityHashMap<Object, List<Object>>();
        filter(root, false, visible);
        _visibleChildren = visible;
    }

    /** @return whether the node is kept; fills in its kept children */
    private boolean filter(Object node, boolean ancestorMatched, Map<Object, List<Object>> visible) {
        boolean leaf = _model.isLeaf(node);
        boolean matches = (!_matchesLeafNodeOnly || leaf) && !isFiltered(node);
        List<Object> children = new ArrayList<Object>();
        boolean keepChildren = ancestorMatched || (matches && _keepAllChildren);
        for (int i = 0; i < _model.getChildCount(node); i++) {
            Object child = _model.getChild(node, i);
            if (filter(child, keepChildren, visible)) {
                children.add(child);
            }
        }
        visible.put(node, children);
        if (ancestorMatched || matches || !children.isEmpty()) {
            return true;
        }
        return !leaf && !_hideEmptyParentNode;
    }

    private boolean isFiltered(Object node) {
        for (Filter<Object> filter : _filters) {
            if (filter.isValueFiltered(node)) {
                return true;
            }
        }
        return false;
    }

    private List<Object> visibleChildren(Object parent) {
        return _visibleChildren == null ? null : _visibleChildren.get(parent);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // TreeModel

    public Object getRoot() {
        return _model.getRoot();
    }

    public Object getChild(Object parent, int index) {
        List<Object> children = visibleChildren(parent);
        if (children == null) {
            return _model.getChild(parent, index);
        }
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    public int getChildCount(Object parent) {
        List<Object> children = visibleChildren(parent);
        return children == null ? _model.getChildCount(parent) : children.size();
    }

    public boolean isLeaf(Object node) {
        return _model.isLeaf(node);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        _model.valueForPathChanged(path, newValue);
    }

    public int getIndexOfChild(Object parent, Object child) {
        List<Object> children = visibleChildren(parent);
        if (children == null) {
            return _model.getIndexOfChild(parent, child);
        }
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener listener) {
        _listeners.add(TreeModelListener.class, listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        _listeners.remove(TreeModelListener.class, listener);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Events of the original model

    public void treeNodesChanged(TreeModelEvent e) {
        if (!isFiltering()) {
            fireTreeNodesChanged(copy(e));
            return;
        }
        Object parent = e.getTreePath() == null ? null : e.getTreePath().getLastPathComponent();
        List<Object> before = visibleChildren(parent);
        before = before == null ? null : new ArrayList<Object>(before);
        filter();
        List<Object> after = visibleChildren(parent);
        if (before != null && before.equals(after) && isVisible(e.getTreePath())) {
            List<Integer> indices = new ArrayList<Integer>();
            List<Object> nodes = new ArrayList<Object>();
            Object[] changed = e.getChildren();
            for (int i = 0; changed != null && i < changed.length; i++) {
                int index = after.indexOf(changed[i]);
                if (index >= 0) {
                    indices.add(index);
                    nodes.add(changed[i]);
                }
            }
            if (changed == null || !nodes.isEmpty()) {
                int[] array = new int[indices.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = indices.get(i);
                }
                fireTreeNodesChanged(new TreeModelEvent(this, e.getTreePath(), changed == null ? null : array,
                        changed == null ? null : nodes.toArray()));
            }
        }
        else {
            fireStructureChangedAt(e.getTreePath());
        }
    }

    public void treeNodesInserted(TreeModelEvent e) {
        if (!isFiltering()) {
            fireTreeNodesInserted(copy(e));
            return;
        }
        filter();
        fireStructureChangedAt(e.getTreePath());
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        if (!isFiltering()) {
            fireTreeNodesRemoved(copy(e));
            return;
        }
        filter();
        fireStructureChangedAt(e.getTreePath());
    }

    public void treeStructureChanged(TreeModelEvent e) {
        if (isFiltering()) {
            filter();
            fireStructureChangedAt(e.getTreePath());
        }
        else {
            fireTreeStructureChanged(copy(e));
        }
    }

    private TreeModelEvent copy(TreeModelEvent e) {
        return new TreeModelEvent(this, e.getTreePath(), e.getChildIndices(), e.getChildren());
    }

    /** Fires a structure change at the path, or at the root when the path is hidden now. */
    private void fireStructureChangedAt(TreePath path) {
        Object root = getRoot();
        if (root == null) {
            return;
        }
        TreePath target = path != null && isVisible(path) ? path : new TreePath(root);
        fireTreeStructureChanged(new TreeModelEvent(this, target));
    }

    private boolean isVisible(TreePath path) {
        if (path == null) {
            return false;
        }
        Object[] nodes = path.getPath();
        for (int i = 1; i < nodes.length; i++) {
            if (getIndexOfChild(nodes[i - 1], nodes[i]) < 0) {
                return false;
            }
        }
        return nodes.length > 0 && nodes[0] == getRoot();
    }

    private void fireTreeNodesChanged(TreeModelEvent e) {
        for (TreeModelListener listener : _listeners.getListeners(TreeModelListener.class)) {
            listener.treeNodesChanged(e);
        }
    }

    private void fireTreeNodesInserted(TreeModelEvent e) {
        for (TreeModelListener listener : _listeners.getListeners(TreeModelListener.class)) {
            listener.treeNodesInserted(e);
        }
    }

    private void fireTreeNodesRemoved(TreeModelEvent e) {
        for (TreeModelListener listener : _listeners.getListeners(TreeModelListener.class)) {
            listener.treeNodesRemoved(e);
        }
    }

    private void fireTreeStructureChanged(TreeModelEvent e) {
        for (TreeModelListener listener : _listeners.getListeners(TreeModelListener.class)) {
            listener.treeStructureChanged(e);
        }
    }
}
