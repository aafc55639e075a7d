package com.aldavio.library.ui.tree;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Two small buttons that expand and collapse a tree. Collapsing keeps the top-level nodes shown.
 */
public class TreeExpandCollapsePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Insets BUTTON_MARGIN = new Insets(0, 4, 0, 4);

    private final JTree tree;

    private final boolean selectionOnly;

    /**
     * @param tree the tree to expand and collapse
     * @param selectionOnly whether, while nodes are selected, only the subtrees of the selected
     *        nodes are expanded or collapsed (with no selection the whole tree is)
     */
    public TreeExpandCollapsePanel(JTree tree, boolean selectionOnly) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        this.tree = tree;
        this.selectionOnly = selectionOnly;
        add(createButton("+", "Expand all", true));
        add(createButton("-", "Collapse all", false));
    }

    private JButton createButton(String text, String toolTipText, final boolean expand) {
        JButton button = new JButton(text);
        button.setMargin(BUTTON_MARGIN);
        button.setToolTipText(toolTipText);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TreePath[] selected = tree.getSelectionPaths();
                if (selectionOnly && selected != null && selected.length > 0) {
                    for (TreePath path : selected) {
                        expandAll(path, expand);
                    }
                } else if (tree.getModel().getRoot() != null) {
                    TreePath root = new TreePath(tree.getModel().getRoot());
                    expandAll(root, expand);
                    if (!expand) {
                        tree.expandPath(root);
                    }
                }
            }
        });
        return button;
    }

    /** Expands or collapses the node at the path and all nodes below it. */
    private void expandAll(TreePath path, boolean expand) {
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        if (node == null || model.isLeaf(node)) {
            return;
        }
        if (expand) {
            tree.expandPath(path);
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            expandAll(path.pathByAddingChild(model.getChild(node, i)), expand);
        }
        if (!expand) {
            tree.collapsePath(path);
        }
    }
}
