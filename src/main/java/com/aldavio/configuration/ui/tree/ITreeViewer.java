/*
 * Operations a configuration tree view offers: access to its tree and model, selection, expand and
 * collapse, selecting a given config, and listener registration.
 */
package com.aldavio.configuration.ui.tree;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public interface ITreeViewer {

    JTree getTree();

    TreeModel getTreeModel();

    DefaultMutableTreeNode getSelectedNode();

    TreePath[] getSelectedPaths();

    void expandAll();

    void collapseAll();

    Component getTreeViewer();

    void selectConfig(Config config, ConfigDescription cd);

    /**
     * removeListeners undoes what addListeners registers.
     */
    void addListeners();

    void removeListeners();

}
