/* Stand-in for the commercial JIDE class com.jidesoft.combobox.ListComboBox: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A combo box whose popup lists the items of a {@link ComboBoxModel}; clicking an item (or Enter) picks it.
 */
public class ListComboBox extends AbstractComboBox {

    private static final long serialVersionUID = 1L;
    private static final int MAX_VISIBLE_ROWS = 8;

    private ComboBoxModel model;
    private boolean toggleValueOnDoubleClick = true;

    public ListComboBox() {
        this(new DefaultComboBoxModel());
    }

    public ListComboBox(Object[] items) {
        this(new DefaultComboBoxModel(items));
    }

    public ListComboBox(ComboBoxModel model) {
        this.model = model;
        initComponent();
    }

    public ComboBoxModel getModel() {
        return model;
    }

    /** Replaces the items; the current value is kept. */
    public void setModel(ComboBoxModel model) {
        hidePopup();
        this.model = model;
    }

    /** The index of the value in the model, or -1. */
    public int getSelectedIndex() {
        return indexOf(getSelectedItem());
    }

    /** Selects the item at the index; an index out of range clears the value. */
    public void setSelectedIndex(int index) {
        setSelectedItem(index >= 0 && index < model.getSize() ? model.getElementAt(index) : null);
    }

    public boolean isToggleValueOnDoubleClick() {
        return toggleValueOnDoubleClick;
    }

    /** When true, double-clicking the editor moves the value to the next item of the list. */
    public void setToggleValueOnDoubleClick(boolean toggleValueOnDoubleClick) {
        this.toggleValueOnDoubleClick = toggleValueOnDoubleClick;
    }

    @Override
    public PopupPanel createPopupComponent() {
        final JList list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(Math.max(1, Math.min(MAX_VISIBLE_ROWS, model.getSize())));
        int index = getSelectedIndex();
        if (index >= 0) {
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(index);
        }
        final PopupPanel panel = new PopupPanel(new BorderLayout());
        panel.setNeedButtons(false);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.setDefaultFocusComponent(list);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int i = list.locationToIndex(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && i >= 0 && list.getCellBounds(i, i).contains(e.getPoint())) {
                    panel.commit(model.getElementAt(i));
                }
            }
        });
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pick");
        list.getActionMap().put("pick", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedIndex() >= 0) {
                    panel.commit(list.getSelectedValue());
                }
            }
        });
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        list.getActionMap().put("close", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                panel.cancel();
            }
        });
        return panel;
    }

    @Override
    void editorPressed(MouseEvent e) {
        if (toggleValueOnDoubleClick && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)
                && isEnabled() && model.getSize() > 0) {
            // the first click of the pair opened the popup
            hidePopup();
            popupCommitted(model.getElementAt((getSelectedIndex() + 1) % model.getSize()));
            return;
        }
        super.editorPressed(e);
    }

    int indexOf(Object item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < model.getSize(); i++) {
            if (item.equals(model.getElementAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
