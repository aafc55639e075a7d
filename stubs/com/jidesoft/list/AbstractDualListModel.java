/* Stand-in for the commercial JIDE class com.jidesoft.list.AbstractDualListModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.list;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A {@link DualListModel} whose subclasses supply the items ({@code getSize}, {@code getElementAt}); the selected
 * set is kept in a {@link ListSelectionModel}, whose listeners are told of every change.
 */
public abstract class AbstractDualListModel extends AbstractListModel implements DualListModel {

    private static final long serialVersionUID = 1L;

    private final DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();

    public AbstractDualListModel() {
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    public void clearSelection() {
        selectionModel.clearSelection();
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        selectionModel.addSelectionInterval(index0, index1);
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        selectionModel.removeSelectionInterval(index0, index1);
    }

    @Override
    public boolean isSelectedIndex(int index) {
        return selectionModel.isSelectedIndex(index);
    }

    @Override
    public int[] getSelectedIndices() {
        int count = 0;
        int size = getSize();
        for (int i = 0; i < size; i++) {
            if (selectionModel.isSelectedIndex(i)) {
                count++;
            }
        }
        int[] indices = new int[count];
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (selectionModel.isSelectedIndex(i)) {
                indices[n++] = i;
            }
        }
        return indices;
    }

    @Override
    public void addListSelectionListener(ListSelectionListener listener) {
        selectionModel.addListSelectionListener(listener);
    }

    @Override
    public void removeListSelectionListener(ListSelectionListener listener) {
        selectionModel.removeListSelectionListener(listener);
    }
}
