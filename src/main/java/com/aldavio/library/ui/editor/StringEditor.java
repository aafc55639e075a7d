package com.aldavio.library.ui.editor;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field editor; the value is its text. init(Object) shows the given text.
 */
public class StringEditor extends AbstractPropertyEditor {

    private static final int DEFAULT_COLUMNS = 15;

    private final JTextField textField;

    public StringEditor() {
        this(DEFAULT_COLUMNS);
    }

    public StringEditor(int columns) {
        textField = new JTextField(columns);
    }

    /** Shows the value's text; null empties the field. */
    public void set(Object value) {
        textField.setText(value == null ? "" : value.toString());
    }

    /** @return the text, a String (empty when nothing was typed) */
    public Object get() throws Exception {
        return getString();
    }

    /** @return the text of the field */
    public String getString() {
        return textField.getText();
    }

    public void clear() {
        textField.setText("");
    }

    /** @return the JTextField */
    public JComponent getEditorComponent() {
        return textField;
    }
}
