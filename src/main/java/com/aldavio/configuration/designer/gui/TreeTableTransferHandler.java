/*
 * Handles drag and drop of a single row within one tree table and copies each move into the
 * category and field lists of the configuration node selected in the JTree. createTransferable
 * records the dragged table in source, and canImport accepts drops only onto that same table when
 * the category and field placement rules hold. importData then rewires the row tree first and
 * updates the data model after it, so both end up in the same order. exportDone refreshes the
 * table and reselects the moved row.
 */
package com.aldavio.configuration.designer.gui;

import com.indigo.utils.Log;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.Field;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeTableTransferHandler extends TransferHandler {
    /**
     * Carries the dragged rows by reference; getTransferData returns this same array.
     */
    public class NodesTransferable implements Transferable {
        Row[] nodes;

        public NodesTransferable(Row[] nodes) {
            this.nodes = nodes;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return nodes;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {

            return nodesFlavor.equals(flavor);
        }
    }

    /**
     * Stays null if building the flavor fails in the constructor.
     */
    DataFlavor nodesFlavor;

    DataFlavor[] flavors = new DataFlavor[1];

    /**
     * The table the current drag started from, set by createTransferable and read by canImport and
     * importData, so a drop is always judged against the last drag source.
     */
    TreeTable source = null;
    JTree configTree;
    Enumeration<TreePath> sourceTreeExpansionState = null;
    Enumeration<TreePath> targetTreeExpansionState = null;

    public TreeTableTransferHandler(final JTree tree) {
        try {
            this.configTree = tree;
            final String mimeType = "application/x-java-jvm-local-objectref;class=\"" + Row.class.getName() + "\"";
            nodesFlavor = new DataFlavor(mimeType);
            flavors[0] = nodesFlavor;
        } catch (final java.lang.ClassNotFoundException e) {

            Log.notice(TreeTableTransferHandler.class.getName(), "TreeTableTransferHandler", e);

        }
    }

    @Override
    public boolean canImport(final TransferHandler.TransferSupport support) {
        if (!support.isDrop()) {
            return false;
        }
        support.setShowDropLocation(true);
        if (!support.isDataFlavorSupported(nodesFlavor)) {
            return false;
        }
        final TreeTable treeTable = (TreeTable) support.getComponent();
        if (treeTable.equals(source)) {
            final JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
            final DataRow targetRow = (DataRow) treeTable.getRowAt(dl.getRow());
            // The dragged row is taken from the current selection, not from the transferable.
            final DataRow sourceRow = (DataRow) treeTable.getRowAt(treeTable.getSelectedRow());
            if (targetRow == sourceRow) {
                return false;
            } else if (sourceRow.isCategory()) {
                if (targetRow == null && dl.getRow() == source.getRowCount()) {
                    return true;
                } else if (targetRow.getLevel() == 0 && (!targetRow.isCategory() || dl.isInsertRow())) {
                    return true;
                }
                return false;
            } else if (targetRow == null || (targetRow.isCategory() && dl.isInsertRow())) {
                return false;
            } else {
                return true;
            }

        }
        return false;
    }

    @Override
    protected Transferable createTransferable(final JComponent c) {
        if (c instanceof TreeTable) {
            source = (TreeTable) c;
            // Only the selected row is packaged; with no selection there is nothing to drag, and
            // null is returned.
            final Row paths = source.getRowAt(source.getSelectedRow());
            if (paths != null) {
                final List<Row> selectedrows = new ArrayList<Row>();
                selectedrows.add(paths);
                if (selectedrows.size() == 0) {
                    return null;
                }
                final Row[] nodes = selectedrows.toArray(new Row[selectedrows.size()]);
                return new NodesTransferable(nodes);
            }
        }
        return null;
    }

    @Override
    protected void exportDone(final JComponent source, final Transferable data, final int action) {
        if (((action & MOVE) == MOVE) || ((action & COPY) == COPY)) {
            final TreeTable table = (TreeTable) source;
            final AbstractTableModel model = (AbstractTableModel) table.getModel();
            // importData has already rewired the row tree; this event makes the table redraw it.
            model.fireTableDataChanged();

            Row[] selectedRows = null;
            try {
                selectedRows = (Row[]) data.getTransferData(nodesFlavor);
            } catch (final UnsupportedFlavorException ufe) {

                Log.notice(TreeTableTransferHandler.class.getName(), "importData(support)", ufe);

            } catch (final IOException ioe) {

                Log.notice(TreeTableTransferHandler.class.getName(), "importData(support)", ioe);

            }
            // only one row is transferred; reselect it
            if (selectedRows.length > 0) {
                table.setSelectedRow(selectedRows[0]);
            }
        }
    }

    @Override
    public int getSourceActions(final JComponent c) {
        return MOVE | COPY;
    }

    @Override
    public boolean importData(final TransferHandler.TransferSupport support) {
        Row[] selectedRows = null;
        try {
            final Transferable t = support.getTransferable();
            selectedRows = (Row[]) t.getTransferData(nodesFlavor);
        } catch (final UnsupportedFlavorException ufe) {

            Log.notice(TreeTableTransferHandler.class.getName(), "importData(support)", ufe);

        } catch (final IOException ioe) {

            Log.notice(TreeTableTransferHandler.class.getName(), "importData(support)", ioe);

        }
        final JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
        final int dropLocationIndex = dl.getRow();
        final DataRow currentDroplocationRow = (DataRow) source.getRowAt(dropLocationIndex);
        final int totalRows = source.getRowCount();
        // The parent is captured here because the row is detached below; a drop past the last row
        // re-adds the row to this original parent.
        final Expandable parentNode = selectedRows[0].getParent();
        final DataRow selectedRow = (DataRow) selectedRows[0];

        String sourceCategory = null;
        if (!selectedRow.isCategory()) {
            // The old category alias is read now, while the field still sits under it, so the
            // field can be found in the model later.
            sourceCategory = (String) ((DataRow) parentNode).getValueAt(0);
        }
        // Removing the row first means that later indices count siblings without it; for
        // categories A,B,C with C dropped at B, B moves to index 1, and inserting C there gives
        // A,C,B.
        selectedRow.getParent().removeChild(selectedRow);

        if (currentDroplocationRow == null && dropLocationIndex == totalRows) {
            parentNode.addChild(selectedRow);
        } else if (!selectedRow.isCategory() && currentDroplocationRow.isCategory()) {
            // A field dropped onto a category row is appended as that category's last child.
            currentDroplocationRow.addChild(selectedRow);
        } else {
            final int dropIndex = currentDroplocationRow.getParent().getChildIndex(currentDroplocationRow);
            currentDroplocationRow.getParent().addChild(dropIndex, selectedRow);
        }

        // The row's final position among its siblings; the model lists are expected to keep the
        // same order, so this index is reused there.
        final int moveIndex = selectedRow.getParent().getChildIndex(selectedRow);
        if (selectedRow.isCategory()) {
            updateMovesToConfigNode((String) selectedRow.getValueAt(0), moveIndex);
        }else {
            final String targetCategory = (String) ((DataRow) selectedRow.getParent()).getValueAt(0);
            updateMovesToConfigNode(sourceCategory, targetCategory, (String) selectedRow.getValueAt(1), moveIndex);
        }
        
        
        return true;
    }

    /**
     * Removes the first field with the key from the first category whose alias matches
     * sourceCategory, then inserts it at moveIndex in the target category; if no field matches,
     * nothing changes. For example, fields x,y,z with x dropped at z give rows y,x,z and moveIndex
     * 1, and the model removes x to get y,z and then inserts at 1 to get y,x,z.
     */
    private void updateMovesToConfigNode(final String sourceCategory, final String targetCategory, final String fieldKey,
            final int moveIndex) {
        // Requires the tree's selected node to be the config node the table shows, holding a
        // Designer.ConfigTreeNode user object.
        final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) configTree.getLastSelectedPathComponent();
        final Designer.ConfigTreeNode configNode = (Designer.ConfigTreeNode) selectedNode.getUserObject();
        final List<Category> categories = configNode.getConfigNode().getCategories();
        Field field = null;
        for (final Category category : categories) {
            if (category.getAlias().equals(sourceCategory)) {
                final List<Field> fieldsList = category.getFieldsList();
                for (int i = 0; i < fieldsList.size(); i++) {
                    if (fieldsList.get(i).getKey().equals(fieldKey)) {
                        field = fieldsList.get(i);
                        fieldsList.remove(i);
                        break;
                    }
                }
                break;
            }
        }
        if (field != null) {
            for (final Category category : categories) {
                if (category.getAlias().equals(targetCategory)) {
                    final List<Field> fieldsList = category.getFieldsList();
                    fieldsList.add(moveIndex, field);
                    break;
                }
            }
        }
    }
 
    /**
     * Moves the first category whose alias matches categoryName to moveIndex in the selected
     * node's category list; an unknown name leaves the list unchanged.
     */
    public void updateMovesToConfigNode(String categoryName, int moveIndex) {
        final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) configTree.getLastSelectedPathComponent();
        final Designer.ConfigTreeNode configNode = (Designer.ConfigTreeNode) selectedNode.getUserObject();
        final List<Category> categories = configNode.getConfigNode().getCategories();
        for (int i =0; i < categories.size(); i++) {
            if(categories.get(i).getAlias().equals(categoryName)) {
                Category category = categories.get(i);
                // Removing before adding gives moveIndex the same meaning as the table position,
                // which was computed after the row was detached.
                categories.remove(i);
                categories.add(moveIndex, category);
                break;
            }
        }      
    }

    

    @Override
    public String toString() {
        return getClass().getName();
    }

}
