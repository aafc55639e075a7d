/* Stand-in for the commercial JIDE class com.jidesoft.list.DualListModel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.list;

import javax.swing.ListModel;
import javax.swing.event.ListSelectionListener;

/**
 * The items of a {@link DualList} together with the set of items moved to its "selected" side.
 */
public interface DualListModel extends ListModel {

    void clearSelection();

    void addSelectionInterval(int index0, int index1);

    void removeSelectionInterval(int index0, int index1);

    boolean isSelectedIndex(int index);

    /** The indices of the selected items, in ascending order. */
    int[] getSelectedIndices();

    void addListSelectionListener(ListSelectionListener listener);

    void removeListSelectionListener(ListSelectionListener listener);
}
