package com.aldavio.library.ui.tree;

import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree filter field that keeps the matches shown: while a filter is active the tree is expanded
 * after each change of the searching text, and also after each change of the tree model (a change
 * rebuilds the filtered subtree, which the tree would otherwise show collapsed).
 */
public class AutoExpandQuickTreeFilterField extends QuickTreeFilterField {

    private static final long serialVersionUID = 1L;

    private JTree tree;

    /** Creates a field that expands the tree. */
    public AutoExpandQuickTreeFilterField(TreeModel treeModel) {
        this(treeModel, true);
    }

    /**
     * @param expandAll whether the tree is expanded while a filter is active; false gives a plain
     *        filter field
     */
    public AutoExpandQuickTreeFilterField(TreeModel treeModel, boolean expandAll) {
        super(treeModel, expandAll);
        if (expandAll) {
            getDisplayTreeModel().addTreeModelListener(new TreeModelListener() {
                public void treeStructureChanged(TreeModelEvent e) {
                    expandLater(e.getTreePath());
                }

                public void treeNodesInserted(TreeModelEvent e) {
                    expandLater(e.getTreePath());
                }

                public void treeNodesChanged(TreeModelEvent e) {
                }

                public void treeNodesRemoved(TreeModelEvent e) {
                }
            });
        }
    }

    @Override
    public void setTree(JTree tree) {
        super.setTree(tree);
        this.tree = tree;
    }

    /**
     * Expands the subtree at the path once the tree has taken in the model change, if a filter is
     * active.
     */
    private void expandLater(final TreePath path) {
        if (getSearchingText().length() == 0 || tree == null || path == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (getSearchingText().length() > 0) {
                    TreeUtils.expandAll(tree, path, true);
                }
            }
        });
    }
}
