/*
 * Serves a combo box from a copy of the list passed in, so later changes to the caller's list are
 * not seen, and items cannot be added or removed afterwards. The selection is held apart from the
 * items and may be an object that is not in the list.
 */
package com.indigo.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A combo-box model over a fixed list of items.
 */
public class SimpleComboBoxModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {

    private static final long serialVersionUID = 1L;

    private final List<Object> items;

    private Object selected;

    public SimpleComboBoxModel(List<?> items) {
        this.items = new ArrayList<Object>(items);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public Object getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public void setSelectedItem(Object item) {
        // Notifies listeners only on a real change (null-aware). The -1, -1 range is the Swing
        // signal that the selection changed, not the items.
        if (selected == null ? item != null : !selected.equals(item)) {
            selected = item;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }
}
