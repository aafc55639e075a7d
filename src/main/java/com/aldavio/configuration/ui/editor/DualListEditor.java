/*
 * Lets the user pick a subset of a list of values with a JIDE DualList that shows available and
 * selected panes. init wraps the supplied list in a dual-list model and builds the DualList on it.
 * get, set and clear then work on that model's selection, and setEditable toggles the list and all
 * its nested components. Methods other than setEditable return quietly while no list has been
 * given.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.list.DualListModel;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.lang.ArrayUtils;

public class DualListEditor extends AbstractPropertyEditor {

    private DualList dualList;
    private DualListModel model;
    /**
     * The values offered in the Available pane; the model reads this field on every size and
     * element request.
     */
    private List<Object> inputList = new ArrayList<Object>();

    public DualListEditor() {
        this(new ArrayList<Object>());
    }

    public DualListEditor(List<Object> inputList) {
        init(inputList);
    }

    /**
     * @see com.aldavio.library.ui.editor.Editor#init(java.lang.Object)
     */
    @Override
    public void init(Object state) {
        // Non-list state is ignored, and any earlier model and DualList stay in place.
        if (!(state instanceof List<?>)) {
            return;
        }

        // The caller's list is kept by reference, not copied, so later changes to it are what the
        // model reports.
        inputList = (List<Object>) state;
        model = new AbstractDualListModel() {

            private static final long serialVersionUID = 1L;

            @Override
            public Object getElementAt(int index) {
                return inputList.get(index);
            }

            @Override
            public int getSize() {
                return inputList.size();
            }

        };

        // A new DualList replaces the old one, so a component obtained earlier from
        // getEditorComponent keeps showing the old list.
        dualList = new DualList(model);
    }

    /**
     * @see com.aldavio.library.ui.editor.Editor#clear()
     */
    @Override
    public void clear() {
        if (model == null) {
            return;
        }

        model.clearSelection();
    }

    /**
     * @see com.aldavio.library.ui.editor.Editor#get()
     */
    @Override
    public Object get() throws Exception {
        if (dualList == null) {
            return null;
        }

        // Copies the selected values into a new modifiable list; the result is null only when no
        // DualList exists yet.
        return new ArrayList<Object>(Arrays.asList(dualList.getSelectedValues()));
    }

    /**
     * @see com.aldavio.library.ui.editor.Editor#getEditorComponent()
     */
    @Override
    public JComponent getEditorComponent() {
        if (dualList == null) {
            return null;
        }

        // Borders are reset and a new JScrollPane is created on each call, so every call returns a
        // different wrapper around the same DualList.
        dualList.getOriginalListPane().setBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1), "Available:"));
        dualList.getSelectedListPane().setBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1), "Selected:"));

        return new JScrollPane(dualList);
    }

    /**
     * @see com.aldavio.library.ui.editor.Editor#set(java.lang.Object)
     */
    @Override
    public void set(Object value) {
        if (!(value instanceof List<?>)) {
            return;
        }

        if (model == null) {
            return;
        }

        // The earlier selection is dropped first, so set replaces the selection rather than adding
        // to it.
        model.clearSelection();
        List<Object> values = (List<Object>) value;
        for (Object val : values) {
            // Example with inputList [a, b, c] and value [c, x, c]: x is not offered and is
            // skipped, the first c selects index 2, and the second c is skipped because index 2 is
            // already selected.
            if (!inputList.contains(val)) {
                continue;
            }
            int index = inputList.indexOf(val);
            if (Arrays.asList(ArrayUtils.toObject(model.getSelectedIndices())).contains(index)) {
                continue;
            }

            // Selects the single index of the first occurrence of val.
            model.addSelectionInterval(inputList.indexOf(val), inputList.indexOf(val));
        }
    }

    /**
     * @see com.aldavio.library.ui.editor.Editor#setEditable(boolean)
     */
    @Override
    public void setEditable(boolean editable) {
        dualList.setEnabled(editable);
        // Enabling or disabling the DualList alone does not reach its child panes and buttons,
        // hence the recursive pass.
        setComponentsEnabled(dualList, editable);
    }

    /**
     * Sets the enabled state of every descendant recursively.
     */
    private void setComponentsEnabled(JComponent component, boolean enabled) {
        for (Component comp : component.getComponents()) {
            comp.setEnabled(enabled);
            if (comp instanceof JComponent) {
                setComponentsEnabled((JComponent) comp, enabled);
            }
        }
    }

    private void disableComponents(JComponent component) {
        for (Component comp : component.getComponents()) {
            comp.setEnabled(false);
            if (comp instanceof JComponent) {
                disableComponents((JComponent) comp);
            }
        }
    }

    /**
     * Test harness: offers the strings 0 to 99 and prints the selected list when OK is pressed.
     */
    public static void main(String[] args) {
        List l = new ArrayList();
        for (int i = 0; i < 100; i++) {
            l.add(i + "");
        }

        final DualListEditor dle = new DualListEditor(l);

        JPanel p = new JPanel(new BorderLayout());
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    System.out.println(dle.get());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        p.add(dle.getEditorComponent(), BorderLayout.CENTER);
        p.add(okButton, BorderLayout.SOUTH);

        UIUtils.showInDialog("Dual List Test", p, null);
    }
}
