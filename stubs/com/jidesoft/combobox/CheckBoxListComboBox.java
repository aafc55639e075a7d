/* Stand-in for the commercial JIDE class com.jidesoft.combobox.CheckBoxListComboBox: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import com.jidesoft.swing.CheckBoxList;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A multi-select list combo box whose popup is a jide-oss {@link CheckBoxList}: ticking an item adds it to the value.
 */
public class CheckBoxListComboBox extends MultiSelectListComboBox {

    private static final long serialVersionUID = 1L;

    public CheckBoxListComboBox(Object[] items) {
        super(items);
    }

    @Override
    public PopupPanel createPopupComponent() {
        final CheckBoxList list = new CheckBoxList(getModel());
        list.setVisibleRowCount(Math.max(1, Math.min(8, getModel().getSize())));
        list.addCheckBoxListSelectedValues(getSelectedObjects());
        list.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    setSelectedItem(list.getCheckBoxListSelectedValues());
                }
            }
        });
        return createListPanel(list);
    }
}
