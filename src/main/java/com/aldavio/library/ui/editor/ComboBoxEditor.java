package com.aldavio.library.ui.editor;

import java.util.Collection;
import java.util.Collections;

/**
 * A single-choice editor over a JComboBox, built from a collection of items. It is the project's
 * combo box editor (model access, display hooks, value provider) with collection constructors, an
 * editable flag and, for list editors, a value given as an array.
 */
public class ComboBoxEditor extends com.aldavio.configuration.ui.editor.ComboBoxEditor {

    private final boolean valueAsArray;

    /**
     * @param items the items offered, in this order; may be null
     * @param editable whether text other than the items can be typed
     */
    public ComboBoxEditor(Collection<?> items, boolean editable) {
        this(items, editable, false);
    }

    /**
     * @param sort whether the items are offered in their natural order (they must be Comparable)
     */
    public ComboBoxEditor(Collection<?> items, boolean editable, boolean sort) {
        this(items, editable, sort, false);
    }

    /**
     * @param valueAsArray whether get() gives the selection as an array (one element, or none when
     *        nothing is selected) rather than the item itself
     */
    public ComboBoxEditor(Collection<?> items, boolean editable, boolean sort, boolean valueAsArray) {
        super(new Object[0], sort);
        this.valueAsArray = valueAsArray;
        initialize(items == null ? Collections.emptyList() : items);
        setEditable(editable);
    }

    @Override
    public Object get() throws Exception {
        Object item = super.get();
        if (!valueAsArray) {
            return item;
        }
        return item == null ? new Object[0] : new Object[] { item };
    }
}
