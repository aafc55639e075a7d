/* Stand-in for the commercial JIDE class com.jidesoft.tree.FilterableCheckBoxTreeSelectionModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.tree;

import com.jidesoft.swing.CheckBoxTreeSelectionModel;

import javax.swing.tree.TreeModel;

/**
 * The check-box selection model of a CheckBoxTree that shows a {@link FilterableTreeModel}. Checking works on the nodes the
 * filter shows: checking a parent checks its visible children.
 */
public class FilterableCheckBoxTreeSelectionModel extends CheckBoxTreeSelectionModel {
    private static final long serialVersionUID = 1L;

    public FilterableCheckBoxTreeSelectionModel(TreeModel model) {
        super(model);
    }
}
