package com.aldavio.library.ui.editor;

/**
 * Base of editors: subclasses supply set, get, clear and getEditorComponent. By default init shows
 * the given state as the value, close does nothing, and editability is the enabled state of the
 * editor component.
 */
public abstract class AbstractPropertyEditor implements Editor {

    public void init(Object state) {
        set(state);
    }

    public void close() {
    }

    public boolean isEditable() {
        return getEditorComponent().isEnabled();
    }

    public void setEditable(boolean editable) {
        getEditorComponent().setEnabled(editable);
    }
}
