/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.EditorContext: a small working replacement built on
 * jide-oss. An editor context names a variant of the cell editor/renderer for a type; two contexts are equal when
 * their names are equal (AbstractContext compares by name), so a context created anew on every call still finds
 * the editor registered under that name.
 */
package com.jidesoft.grid;

import com.jidesoft.converter.AbstractContext;

public class EditorContext extends AbstractContext {

    private static final long serialVersionUID = 1L;

    /** The context used when a cell names none. */
    public static final EditorContext DEFAULT_CONTEXT = new EditorContext("");

    public EditorContext(String name) {
        super(name);
    }

    public EditorContext(String name, Object userObject) {
        super(name, userObject);
    }
}
