/* Stand-in for the commercial JIDE class com.jidesoft.tree.TreeUtils: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree helpers: expanding and collapsing, finding nodes, and saving and restoring the expansion state and the selection.
 */
public class TreeUtils {
    private TreeUtils() {
    }

    public static void expandAll(JTree tree) {
        expandAll(tree, true);
    }

    /** Expands (or collapses) every node; when collapsing, a hidden root stays expanded so its children remain visible. */
    public static void expandAll(JTree tree, boolean expand) {
        Object root = tree.getModel().getRoot();
        if (root == null) {
            return;
        }
        TreePath rootPath = new TreePath(root);
        expandAll(tree, rootPath, expand);
        if (!expand && !tree.isRootVisible()) {
            tree.expandPath(rootPath);
        }
    }

    /** Expands (or collapses) the node of the path and all its descendants. */
    public static void expandAll(JTree tree, TreePath parent, boolean expand) {
        if (parent == null) {
            return;
        }
        TreeModel model = tree.getModel();
        Object node = parent.getLastPathComponent();
        if (model.isLeaf(node)) {
            return;
        }
        if (expand) {
            // Expanding first lets lazily loaded trees create the children before they are visited.
            tree.expandPath(parent);
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            expandAll(tree, parent.pathByAddingChild(model.getChild(node, i)), expand);
        }
        if (!expand) {
            tree.collapsePath(parent);
        }
    }

    /**
     * Searches the tree's model depth-first for a node that equals the object or whose user object equals it.
     *
     * @return the node, or null
     */
    public static Object findTreeNode(JTree tree, Object object) {
        Object root = tree.getModel().getRoot();
        return root == null ? null : findTreeNode(tree, new TreePath(root), object);
    }

    /** Like {@link #findTreeNode(JTree, Object)}, searching the node of the path and its descendants only. */
    public static Object findTreeNode(JTree tree, TreePath path, Object object) {
        if (path == null || object == null) {
            return null;
        }
        return find(tree.getModel(), path.getLastPathComponent(), object);
    }

    private static Object find(TreeModel model, Object node, Object object) {
        if (matches(node, object)) {
            return node;
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object found = find(model, model.getChild(node, i), object);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean matches(Object node, Object object) {
        if (node == object || object.equals(node)) {
            return true;
        }
        if (node instanceof DefaultMutableTreeNode) {
            Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
            return userObject != null && (userObject == object || object.equals(userObject));
        }
        return false;
    }

    /**
     * Records which rows below (and including) the row are expanded, as offsets from the row.
     */
    public static String saveExpansionState(JTree tree, int row) {
        TreePath rowPath = tree.getPathForRow(row);
        if (rowPath == null) {
            return "";
        }
        StringBuilder state = new StringBuilder();
        for (int i = row; i < tree.getRowCount(); i++) {
            TreePath path = tree.getPathForRow(i);
            if (i != row && !rowPath.isDescendant(path)) {
                break;
            }
            if (tree.isExpanded(path)) {
                state.append(i - row).append(',');
            }
        }
        return state.toString();
    }

    /** Expands the rows recorded by {@link #saveExpansionState(JTree, int)} again. */
    public static void loadExpansionState(JTree tree, int row, String state) {
        if (state == null || state.length() == 0) {
            return;
        }
        for (String offset : state.split(",")) {
            if (offset.trim().length() == 0) {
                continue;
            }
            try {
                tree.expandRow(row + Integer.parseInt(offset.trim()));
            }
            catch (NumberFormatException e) {
                // not a recorded offset
            }
        }
    }

    public static Enumeration<TreePath> saveExpansionStateByTreePath(JTree tree) {
        Object root = tree.getModel().getRoot();
        if (root == null) {
            return null;
        }
        Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(root));
        List<TreePath> paths = new ArrayList<TreePath>();
        while (expanded != null && expanded.hasMoreElements()) {
            paths.add(expanded.nextElement());
        }
        return java.util.Collections.enumeration(paths);
    }

    public static void loadExpansionStateByTreePath(JTree tree, Enumeration<TreePath> state) {
        if (state == null) {
            return;
        }
        while (state.hasMoreElements()) {
            tree.expandPath(state.nextElement());
        }
    }

    public static TreePath[] saveSelection(JTree tree) {
        return tree.getSelectionPaths();
    }

    public static void loadSelection(JTree tree, TreePath[] selection) {
        if (selection == null) {
            tree.clearSelection();
        }
        else {
            tree.setSelectionPaths(selection);
        }
    }
}
