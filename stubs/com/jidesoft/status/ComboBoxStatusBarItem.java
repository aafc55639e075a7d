/* Stand-in for the commercial JIDE class com.jidesoft.status.ComboBoxStatusBarItem: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.status;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

/**
 * A status bar item holding a combo box (made by {@link #createComboBox()}, which subclasses may override).
 */
public class ComboBoxStatusBarItem extends StatusBarItem {

    private static final long serialVersionUID = 1L;

    private final JComboBox comboBox;

    public ComboBoxStatusBarItem() {
        comboBox = createComboBox();
        add(comboBox, BorderLayout.CENTER);
    }

    protected JComboBox createComboBox() {
        return new JComboBox();
    }

    public void addItem(Object item) {
        comboBox.addItem(item);
    }

    public void setSelectedItem(Object item) {
        comboBox.setSelectedItem(item);
    }
}
