package com.aldavio.configuration.designer.gui;

import com.indigo.utils.Log;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Drag-and-drop moving of nodes inside the designer's config tree. The selected node (never the
 * root) is moved with its subtree onto a node, which makes it that node's last child, or into an
 * insert gap between siblings. The move goes through the tree model, so its insert event lets the
 * designer rebuild the aliases of the moved config nodes.
 */
public class JTreeTransferHandler extends TransferHandler
{
    private static final long serialVersionUID = 1L;

    private static final String CLASS_NAME = JTreeTransferHandler.class.getName();

    private DataFlavor nodeFlavor;

    private DataFlavor[] flavors = new DataFlavor[1];

    public JTreeTransferHandler()
    {
        try
        {
            // A JVM-local flavor hands over the tree node itself, not a copy.
            String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\""
                    + DefaultMutableTreeNode.class.getName() + "\"";
            nodeFlavor = new DataFlavor(mimeType);
            flavors[0] = nodeFlavor;
        }
        catch (ClassNotFoundException e)
        {
            Log.notice(CLASS_NAME, "JTreeTransferHandler", e);
        }
    }

    private class NodeTransferable implements Transferable
    {
        private DefaultMutableTreeNode node;

        public NodeTransferable(DefaultMutableTreeNode node)
        {
            this.node = node;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(flavor))
                throw new UnsupportedFlavorException(flavor);
            return node;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return nodeFlavor != null && nodeFlavor.equals(flavor);
        }
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        return MOVE;
    }

    /**
     * Wraps the selected node; the root cannot be dragged.
     */
    @Override
    protected Transferable createTransferable(JComponent c)
    {
        JTree tree = (JTree) c;
        TreePath path = tree.getSelectionPath();
        if (path == null)
            return null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node.isRoot())
            return null;
        return new NodeTransferable(node);
    }

    /**
     * A drop is refused onto the dragged node itself or anywhere below it, and where a sibling of
     * the new parent already has the dragged node's name (trimmed, ignoring case), as the tree's
     * rename check does.
     */
    @Override
    public boolean canImport(TransferHandler.TransferSupport support)
    {
        if (!support.isDrop() || !support.isDataFlavorSupported(nodeFlavor))
            return false;
        support.setShowDropLocation(true);

        JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
        TreePath dropPath = dl.getPath();
        if (dropPath == null)
            return false;
        JTree tree = (JTree) support.getComponent();
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null)
            return false;
        DefaultMutableTreeNode dragged = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        DefaultMutableTreeNode target = (DefaultMutableTreeNode) dropPath.getLastPathComponent();
        if (dragged.isRoot() || dragged == target || dragged.isNodeDescendant(target))
            return false;
        return !hasSiblingNamed(target, dragged);
    }

    private boolean hasSiblingNamed(DefaultMutableTreeNode parent, DefaultMutableTreeNode dragged)
    {
        String name = dragged.toString().trim();
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (child != dragged && name.equalsIgnoreCase(child.toString().trim()))
                return true;
        }
        return false;
    }

    /**
     * Detaches the node and inserts it at the drop place. Dropping below the node's old place under
     * the same parent shifts the index by one, because the node no longer counts there.
     */
    @Override
    public boolean importData(TransferHandler.TransferSupport support)
    {
        if (!canImport(support))
            return false;
        DefaultMutableTreeNode node;
        try
        {
            node = (DefaultMutableTreeNode) support.getTransferable().getTransferData(nodeFlavor);
        }
        catch (UnsupportedFlavorException e)
        {
            Log.notice(CLASS_NAME, "importData", e);
            return false;
        }
        catch (IOException e)
        {
            Log.notice(CLASS_NAME, "importData", e);
            return false;
        }

        JTree tree = (JTree) support.getComponent();
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) dl.getPath().getLastPathComponent();
        int index = dl.getChildIndex();
        if (index == -1)
        {
            // dropped on the node: it becomes the last child
            index = parent.getChildCount();
        }
        if (node.getParent() == parent && parent.getIndex(node) < index)
            index--;

        model.removeNodeFromParent(node);
        model.insertNodeInto(node, parent, index);

        TreePath newPath = new TreePath(node.getPath());
        tree.expandPath(newPath.getParentPath());
        tree.setSelectionPath(newPath);
        tree.scrollPathToVisible(newPath);
        return true;
    }

    @Override
    public String toString()
    {
        return getClass().getName();
    }
}
