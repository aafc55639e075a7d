package com.aldavio.library.ui.editor;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box editor; the value is a Boolean.
 */
public class BooleanEditor extends AbstractPropertyEditor {

    private final JCheckBox checkBox = new JCheckBox();

    /**
     * Ticks the box for Boolean.TRUE or the text "true" (any case); any other value, null
     * included, clears it.
     */
    public void set(Object value) {
        checkBox.setSelected(value != null && Boolean.parseBoolean(value.toString()));
    }

    /** @return Boolean.TRUE when ticked, else Boolean.FALSE */
    public Object get() throws Exception {
        return Boolean.valueOf(isSelected());
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    public void clear() {
        checkBox.setSelected(false);
    }

    /** @return the JCheckBox */
    public JComponent getEditorComponent() {
        return checkBox;
    }
}
