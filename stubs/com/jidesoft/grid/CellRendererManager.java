/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.CellRendererManager: a small working replacement built on
 * Swing. A static registry of table cell renderers keyed by (type, EditorContext), looked up the same way as
 * CellEditorManager: (type or a supertype, context), then any renderer under that (non-default) context, then
 * (type or a supertype, default context). getRenderer returns null when nothing matches; the table then uses its
 * own default renderer.
 */
package com.jidesoft.grid;

import javax.swing.table.TableCellRenderer;

public class CellRendererManager {

    private static final CellEditorManager.Registry<TableCellRenderer> RENDERERS =
            new CellEditorManager.Registry<TableCellRenderer>();

    static {
        initDefaultRenderer();
    }

    protected CellRendererManager() {
    }

    public static void registerRenderer(Class<?> clazz, TableCellRenderer renderer) {
        registerRenderer(clazz, renderer, EditorContext.DEFAULT_CONTEXT);
    }

    public static synchronized void registerRenderer(Class<?> clazz, TableCellRenderer renderer, EditorContext context) {
        RENDERERS.put(new CellEditorManager.Registry.Key(clazz, context), renderer);
    }

    public static synchronized void unregisterRenderer(Class<?> clazz, EditorContext context) {
        RENDERERS.remove(new CellEditorManager.Registry.Key(clazz, context));
    }

    /**
     * Registers the renderers the grid offers out of the box (the check box under BooleanCheckBoxCellEditor.CONTEXT),
     * keeping any registration already made.
     */
    public static synchronized void initDefaultRenderer() {
        CellEditorManager.Registry.Key key = new CellEditorManager.Registry.Key(Boolean.class, BooleanCheckBoxCellEditor.CONTEXT);
        if (!RENDERERS.contains(key)) {
            RENDERERS.put(key, new BooleanCheckBoxCellRenderer());
        }
        key = new CellEditorManager.Registry.Key(boolean.class, BooleanCheckBoxCellEditor.CONTEXT);
        if (!RENDERERS.contains(key)) {
            RENDERERS.put(key, new BooleanCheckBoxCellRenderer());
        }
    }

    /** The renderer registered for the type and context (see the class comment), or null. */
    public static synchronized TableCellRenderer getRenderer(Class<?> clazz, EditorContext context) {
        CellEditorManager.Registry.Key key = RENDERERS.find(clazz, context);
        return key == null ? null : RENDERERS.get(key);
    }
}
