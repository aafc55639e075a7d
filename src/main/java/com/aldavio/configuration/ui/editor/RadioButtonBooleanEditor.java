/*
 * Edits a boolean with two radio buttons in one ButtonGroup, where the first button means true and
 * the second false. The spec supplies the labels, set() selects a button from a Boolean, get()
 * reports whether the first button is selected, and the panel from getEditorComponent() is what
 * gets shown.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonBooleanEditor extends AbstractPropertyEditor {
    private JRadioButton yesButton;

    private JRadioButton noButton;

    private JPanel panel;

    public RadioButtonBooleanEditor() {
        this(false);
    }

    public RadioButtonBooleanEditor(boolean value) {
        this(null, value);
    }

    public RadioButtonBooleanEditor(RadioButtonBooleanSpec spec) {
        this(spec, false);
    }

    /**
     * A null spec falls back to the default labels. The ButtonGroup exists only inside this
     * constructor, so clear() has to reach it through a button's model.
     */
    public RadioButtonBooleanEditor(RadioButtonBooleanSpec spec, boolean value) {
        spec = (spec == null) ? new RadioButtonBooleanSpec() : spec;
        panel = new JPanel();
        ButtonGroup group = new ButtonGroup();
        yesButton = createRadioButton(group, spec.getFirstButtonName());
        noButton = createRadioButton(group, spec.getSecondButtonName());
        set(new Boolean(value));
        // Lays the buttons out in a left-aligned row with 15 pixels between them and no vertical
        // gap.
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 15, 0));
        panel.add(yesButton);
        panel.add(noButton);
    }

    /**
     * Deselects both buttons, after which get() returns false because the first button is off.
     */
    public void clear() {
        ((DefaultButtonModel) yesButton.getModel()).getGroup().clearSelection();
    }

    public Object get() throws Exception {
        return yesButton.isSelected();
    }

    public JComponent getEditorComponent() {
        return panel;
    }

    /**
     * Accepts a Boolean or null, and null keeps the current selection. The group deselects the
     * other button, so set(true) followed by set(false) leaves only the second button on.
     */
    public void set(Object enable) {
        Boolean selected = (Boolean) enable;
        if (selected == null) {
            return;
        }

        if (selected) {
            yesButton.setSelected(true);
        } else {
            noButton.setSelected(true);
        }
    }

    private JRadioButton createRadioButton(ButtonGroup group, String text) {
        JRadioButton button = new JRadioButton(text);
        button.setFocusPainted(false);
        button.setOpaque(false);
        group.add(button);
        return button;
    }

    /**
     * Demo window whose OK button prints get() to the console.
     */
    public static void main(String[] args) {
        JPanel p = new JPanel(new BorderLayout());
        final RadioButtonBooleanEditor be = new RadioButtonBooleanEditor(false);
        p.add(be.getEditorComponent(), BorderLayout.NORTH);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    System.out.println(be.get());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        p.add(okButton, BorderLayout.SOUTH);
        UIUtils.showInFrame(null, p);
    }
}
