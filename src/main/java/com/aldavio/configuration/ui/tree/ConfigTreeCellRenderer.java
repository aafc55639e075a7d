/*
 * Renders navigation tree cells through a wrapped DefaultTreeCellRenderer supplied at construction
 * or, when none is given, through the inherited default rendering.
 */
package com.aldavio.configuration.ui.tree;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ConfigTreeCellRenderer
        extends DefaultTreeCellRenderer
{
    private static final long     serialVersionUID = 1L;
    /**
     * Optional delegate; null selects the inherited rendering.
     */
    private DefaultTreeCellRenderer treeCellRenderer;

    public ConfigTreeCellRenderer()
    {
        this(null);
    }

    public ConfigTreeCellRenderer(DefaultTreeCellRenderer treeCellRenderer)
    {
        super();
        this.treeCellRenderer = treeCellRenderer;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean sel,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus)
    {
        Component comp = (treeCellRenderer != null)
                ? treeCellRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
               : super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Both this branch and the JLabel cast below return comp itself, so the result always
        // equals what the chosen renderer produced.
        if (!(comp instanceof JLabel))
        {
            return comp;
        }

        JLabel label = (JLabel) comp;

        return label;

    }
}
