/* Stand-in for the commercial JIDE class com.jidesoft.combobox.MultiSelectListComboBox: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list combo box whose value is an {@code Object[]} of several items (null when none is picked), shown as the
 * items' text joined with ";". Picking in the popup changes the value at once; the popup stays open.
 */
public class MultiSelectListComboBox extends ListComboBox {

    private static final long serialVersionUID = 1L;
    static final String DELIMITER = ";";

    public MultiSelectListComboBox() {
        this(new Object[0]);
    }

    public MultiSelectListComboBox(Object[] items) {
        this(items, Object[].class);
    }

    public MultiSelectListComboBox(Object[] items, Class<?> type) {
        super(new DefaultComboBoxModel(items));
        setType(type);
        setToggleValueOnDoubleClick(false);
    }

    /** The picked items; an empty array when none is picked. */
    @Override
    public Object[] getSelectedObjects() {
        Object value = getSelectedItem();
        return value instanceof Object[] ? ((Object[]) value).clone() : new Object[0];
    }

    public void setSelectedObjects(Object[] objects) {
        setSelectedItem(objects);
    }

    /**
     * Accepts an {@code Object[]} of items, a String of items separated by ";" (an empty String clears), null
     * (clears) or a single item.
     */
    @Override
    public void setSelectedItem(Object item, boolean fireEvent) {
        Object[] items = toItems(item);
        super.setSelectedItem(items.length == 0 ? null : items, fireEvent);
    }

    @Override
    public void setSelectedIndex(int index) {
        ComboBoxModel model = getModel();
        setSelectedItem(index >= 0 && index < model.getSize() ? new Object[] { model.getElementAt(index) } : null);
    }

    /** Replaces the items; picked items that the new model does not hold are dropped. */
    @Override
    public void setModel(ComboBoxModel model) {
        super.setModel(model);
        List<Object> kept = new ArrayList<Object>();
        for (Object o : getSelectedObjects()) {
            if (indexOf(o) >= 0) {
                kept.add(o);
            }
        }
        setSelectedItem(kept.toArray());
    }

    @Override
    public PopupPanel createPopupComponent() {
        final JList list = new JList(getModel());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setVisibleRowCount(Math.max(1, Math.min(8, getModel().getSize())));
        for (Object o : getSelectedObjects()) {
            int i = indexOf(o);
            if (i >= 0) {
                list.addSelectionInterval(i, i);
            }
        }
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    setSelectedItem(list.getSelectedValues());
                }
            }
        });
        return createListPanel(list);
    }

    PopupPanel createListPanel(JList list) {
        PopupPanel panel = new PopupPanel(new BorderLayout());
        panel.setNeedButtons(false);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.setDefaultFocusComponent(list);
        return panel;
    }

    @Override
    protected String convertToString(Object item, Class<?> clazz) {
        if (!(item instanceof Object[])) {
            return super.convertToString(item, null);
        }
        StringBuilder text = new StringBuilder();
        for (Object o : (Object[]) item) {
            if (text.length() > 0) {
                text.append(DELIMITER);
            }
            text.append(o == null ? "" : o.toString());
        }
        return text.toString();
    }

    @Override
    protected Object convertFromString(String text, Class<?> clazz) {
        Object[] items = toItems(text);
        return items.length == 0 ? null : items;
    }

    /** Items named in a ";" separated text are matched to the model's items by their text; others stay text. */
    private Object[] toItems(Object item) {
        if (item == null) {
            return new Object[0];
        }
        if (item instanceof Object[]) {
            return ((Object[]) item).clone();
        }
        if (!(item instanceof String)) {
            return new Object[] { item };
        }
        List<Object> items = new ArrayList<Object>();
        for (String part : ((String) item).split(DELIMITER)) {
            String name = part.trim();
            if (name.isEmpty()) {
                continue;
            }
            Object match = name;
            ComboBoxModel model = getModel();
            for (int i = 0; i < model.getSize(); i++) {
                Object element = model.getElementAt(i);
                if (element != null && name.equals(element.toString())) {
                    match = element;
                    break;
                }
            }
            items.add(match);
        }
        return items.toArray();
    }
}
