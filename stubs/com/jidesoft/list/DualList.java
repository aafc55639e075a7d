/* Stand-in for the commercial JIDE class com.jidesoft.list.DualList: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.list;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Two lists side by side: the model's items that are not selected ("original") and those that are ("selected"),
 * with buttons (and double-click) that move items between them by changing the model's selection.
 */
public class DualList extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DualListModel model;
    private final SideModel originalModel = new SideModel(false);
    private final SideModel selectedModel = new SideModel(true);
    private final JList originalList = new JList(originalModel);
    private final JList selectedList = new JList(selectedModel);
    private final JPanel originalPane = new JPanel(new BorderLayout());
    private final JPanel selectedPane = new JPanel(new BorderLayout());

    public DualList(DualListModel model) {
        super(new GridBagLayout());
        this.model = model;

        originalPane.add(new JScrollPane(originalList), BorderLayout.CENTER);
        selectedPane.add(new JScrollPane(selectedList), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(4, 1, 0, 4));
        buttons.add(createButton(">", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(originalList, originalModel, true);
            }
        }));
        buttons.add(createButton(">>", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveAll(true);
            }
        }));
        buttons.add(createButton("<", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(selectedList, selectedModel, false);
            }
        }));
        buttons.add(createButton("<<", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveAll(false);
            }
        }));
        originalList.addMouseListener(new DoubleClickMover(originalList, originalModel, true));
        selectedList.addMouseListener(new DoubleClickMover(selectedList, selectedModel, false));

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        c.insets = new Insets(2, 2, 2, 2);
        add(originalPane, c);
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(buttons, c);
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        add(selectedPane, c);

        model.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    refresh();
                }
            }
        });
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                refresh();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                refresh();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                refresh();
            }
        });
        refresh();
    }

    /** The selected items, in the order of the model. */
    public Object[] getSelectedValues() {
        int[] indices = model.getSelectedIndices();
        Object[] values = new Object[indices.length];
        for (int i = 0; i < indices.length; i++) {
            values[i] = model.getElementAt(indices[i]);
        }
        return values;
    }

    /** The pane holding the list of items not selected. */
    public JComponent getOriginalListPane() {
        return originalPane;
    }

    /** The pane holding the list of selected items. */
    public JComponent getSelectedListPane() {
        return selectedPane;
    }

    private JButton createButton(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.setMargin(new Insets(2, 6, 2, 6));
        button.addActionListener(action);
        return button;
    }

    /** Moves the items highlighted in one list to the other side. */
    private void move(JList list, SideModel side, boolean select) {
        int[] rows = list.getSelectedIndices();
        int[] indices = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            indices[i] = side.modelIndexAt(rows[i]);
        }
        for (int index : indices) {
            if (select) {
                model.addSelectionInterval(index, index);
            } else {
                model.removeSelectionInterval(index, index);
            }
        }
    }

    private void moveAll(boolean select) {
        if (model.getSize() == 0) {
            return;
        }
        if (select) {
            model.addSelectionInterval(0, model.getSize() - 1);
        } else {
            model.clearSelection();
        }
    }

    private void refresh() {
        originalModel.rebuild();
        selectedModel.rebuild();
    }

    /** One side of the dual list: the model items whose selected state matches the side. */
    private class SideModel extends AbstractListModel {

        private static final long serialVersionUID = 1L;

        private final boolean selectedSide;
        private int[] indices = new int[0];

        SideModel(boolean selectedSide) {
            this.selectedSide = selectedSide;
        }

        void rebuild() {
            int oldSize = indices.length;
            int[] all = new int[model.getSize()];
            int n = 0;
            for (int i = 0; i < all.length; i++) {
                if (model.isSelectedIndex(i) == selectedSide) {
                    all[n++] = i;
                }
            }
            indices = new int[n];
            System.arraycopy(all, 0, indices, 0, n);
            if (oldSize > 0) {
                fireIntervalRemoved(this, 0, oldSize - 1);
            }
            if (n > 0) {
                fireIntervalAdded(this, 0, n - 1);
            }
        }

        int modelIndexAt(int row) {
            return indices[row];
        }

        @Override
        public int getSize() {
            return indices.length;
        }

        @Override
        public Object getElementAt(int row) {
            return model.getElementAt(indices[row]);
        }
    }

    /** Double-clicking an item moves it to the other side. */
    private class DoubleClickMover extends MouseAdapter {

        private final JList list;
        private final SideModel side;
        private final boolean select;

        DoubleClickMover(JList list, SideModel side, boolean select) {
            this.list = list;
            this.side = side;
            this.select = select;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && list.isEnabled()) {
                move(list, side, select);
            }
        }
    }
}
