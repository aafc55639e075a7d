package com.aldavio.library.ui.editor;

import javax.swing.JComponent;

/**
 * An editor of one value, shown by a Swing component. Editors are often created by class name,
 * then given their configuration through init(Object).
 */
public interface Editor {

    /** Applies configuration state, such as the items to offer; its meaning depends on the editor. */
    void init(Object state);

    /** Shows the value in the editor. */
    void set(Object value);

    /** @return the value shown in the editor */
    Object get() throws Exception;

    /** Empties the editor. */
    void clear();

    /** Releases what the editor holds; it is not used afterwards. */
    void close();

    /** @return the component that shows and edits the value */
    JComponent getEditorComponent();

    boolean isEditable();

    void setEditable(boolean editable);
}
