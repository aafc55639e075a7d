/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.CellEditorManager: a small working replacement built on
 * Swing and jide-oss. A static registry of cell editor factories keyed by (type, EditorContext).
 *
 * getEditor returns the same editor instance for the same registration until that registration changes (callers push
 * values into the live editors they got earlier). Lookup order: (type or a supertype, context), then any registration
 * under that (non-default) context, then (type or a supertype, default context), then a built-in editor for the type
 * (check box for booleans, combo box for enums, a text field converting through jide-oss ObjectConverterManager
 * otherwise).
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;

import com.jidesoft.converter.ObjectConverterManager;

public class CellEditorManager {

    private static final Registry<CellEditorFactory> FACTORIES = new Registry<CellEditorFactory>();

    /** Editors already created, by the registration they came from. */
    private static final Map<Registry.Key, CellEditor> EDITORS = new HashMap<Registry.Key, CellEditor>();

    /** Built-in editors, by requested type, for types nothing is registered for. */
    private static final Map<Class<?>, CellEditor> BUILT_IN = new HashMap<Class<?>, CellEditor>();

    protected CellEditorManager() {
    }

    public static void registerEditor(Class<?> clazz, CellEditorFactory factory) {
        registerEditor(clazz, factory, EditorContext.DEFAULT_CONTEXT);
    }

    public static synchronized void registerEditor(Class<?> clazz, CellEditorFactory factory, EditorContext context) {
        Registry.Key key = new Registry.Key(clazz, context);
        FACTORIES.put(key, factory);
        EDITORS.remove(key);
    }

    public static synchronized void unregisterEditor(Class<?> clazz, EditorContext context) {
        Registry.Key key = new Registry.Key(clazz, context);
        FACTORIES.remove(key);
        EDITORS.remove(key);
    }

    /**
     * Registers the editors the grid offers out of the box (the check box under BooleanCheckBoxCellEditor.CONTEXT).
     * Existing registrations are kept, so calling this again does not replace editors registered since.
     */
    public static synchronized void initDefaultEditor() {
        CellEditorFactory checkBox = new CellEditorFactory() {
            public CellEditor create() {
                return new BooleanCheckBoxCellEditor();
            }
        };
        if (!FACTORIES.contains(new Registry.Key(Boolean.class, BooleanCheckBoxCellEditor.CONTEXT))) {
            registerEditor(Boolean.class, checkBox, BooleanCheckBoxCellEditor.CONTEXT);
        }
        if (!FACTORIES.contains(new Registry.Key(boolean.class, BooleanCheckBoxCellEditor.CONTEXT))) {
            registerEditor(boolean.class, checkBox, BooleanCheckBoxCellEditor.CONTEXT);
        }
    }

    /**
     * The editor for the type and context; never null. The same instance comes back for the same registration.
     */
    public static synchronized CellEditor getEditor(Class<?> clazz, EditorContext context) {
        CellEditor editor = getRegisteredEditor(clazz, context);
        if (editor != null) {
            return editor;
        }
        Class<?> type = clazz == null ? Object.class : clazz;
        editor = BUILT_IN.get(type);
        if (editor == null) {
            editor = createBuiltInEditor(type);
            BUILT_IN.put(type, editor);
        }
        return editor;
    }

    /** The editor from a registration matching the type and context, or null when nothing registered matches. */
    static synchronized CellEditor getRegisteredEditor(Class<?> clazz, EditorContext context) {
        Registry.Key key = FACTORIES.find(clazz, context);
        if (key == null) {
            return null;
        }
        CellEditor editor = EDITORS.get(key);
        if (editor == null) {
            editor = FACTORIES.get(key).create();
            if (editor != null) {
                EDITORS.put(key, editor);
            }
        }
        return editor;
    }

    private static CellEditor createBuiltInEditor(Class<?> type) {
        if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            return new BooleanCheckBoxCellEditor();
        }
        if (type.isEnum()) {
            return new DefaultCellEditor(new JComboBox(type.getEnumConstants()));
        }
        return new ConverterCellEditor(type);
    }

    /**
     * Text-field editor that shows the value as text and turns the text back into the cell's type through
     * ObjectConverterManager. Text that does not convert keeps the editor open with a red border.
     */
    static class ConverterCellEditor extends DefaultCellEditor {

        private static final long serialVersionUID = 1L;

        private final Class<?> _type;

        private final Border _border;

        ConverterCellEditor(Class<?> type) {
            super(new JTextField());
            _type = type;
            _border = ((JTextField) getComponent()).getBorder();
        }

        private boolean isText() {
            return String.class.equals(_type) || Object.class.equals(_type);
        }

        @Override
        public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                int column) {
            JTextField field = (JTextField) getComponent();
            field.setBorder(_border);
            field.setText(value == null ? "" : isText() ? value.toString() : ObjectConverterManager.toString(value, _type));
            return field;
        }

        @Override
        public Object getCellEditorValue() {
            String text = ((JTextField) getComponent()).getText();
            if (isText()) {
                return text;
            }
            if (text == null || text.trim().length() == 0) {
                return null;
            }
            return ObjectConverterManager.fromString(text.trim(), _type);
        }

        @Override
        public boolean stopCellEditing() {
            Object value = getCellEditorValue();
            String text = ((JTextField) getComponent()).getText();
            if (!isText() && text.trim().length() > 0 && (value == null || !wrap(_type).isInstance(value))) {
                ((JTextField) getComponent()).setBorder(BorderFactory.createLineBorder(java.awt.Color.RED));
                return false;
            }
            return super.stopCellEditing();
        }
    }

    private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();
    static {
        WRAPPERS.put(boolean.class, Boolean.class);
        WRAPPERS.put(byte.class, Byte.class);
        WRAPPERS.put(char.class, Character.class);
        WRAPPERS.put(short.class, Short.class);
        WRAPPERS.put(int.class, Integer.class);
        WRAPPERS.put(long.class, Long.class);
        WRAPPERS.put(float.class, Float.class);
        WRAPPERS.put(double.class, Double.class);
        initDefaultEditor();
    }

    static Class<?> wrap(Class<?> type) {
        Class<?> wrapper = WRAPPERS.get(type);
        return wrapper == null ? type : wrapper;
    }

    /**
     * Registrations keyed by (type, context), kept in registration order; shared with CellRendererManager.
     */
    static class Registry<V> {

        static final class Key {
            final Class<?> type;
            final EditorContext context;

            Key(Class<?> type, EditorContext context) {
                this.type = type == null ? Object.class : type;
                this.context = context == null ? EditorContext.DEFAULT_CONTEXT : context;
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof Key && ((Key) o).type.equals(type) && ((Key) o).context.equals(context);
            }

            @Override
            public int hashCode() {
                return type.hashCode() * 31 + context.hashCode();
            }
        }

        private final Map<Key, V> _map = new LinkedHashMap<Key, V>();

        void put(Key key, V value) {
            _map.remove(key);
            _map.put(key, value);
        }

        void remove(Key key) {
            _map.remove(key);
        }

        boolean contains(Key key) {
            return _map.containsKey(key);
        }

        V get(Key key) {
            return _map.get(key);
        }

        /** The registration that serves the type and context, or null. */
        Key find(Class<?> type, EditorContext context) {
            EditorContext ctx = context == null ? EditorContext.DEFAULT_CONTEXT : context;
            List<Class<?>> lineage = lineage(type);
            for (Class<?> c : lineage) {
                Key key = new Key(c, ctx);
                if (_map.containsKey(key)) {
                    return key;
                }
            }
            if (!EditorContext.DEFAULT_CONTEXT.equals(ctx)) {
                for (Key key : _map.keySet()) {
                    if (key.context.equals(ctx)) {
                        return key;
                    }
                }
                for (Class<?> c : lineage) {
                    Key key = new Key(c, EditorContext.DEFAULT_CONTEXT);
                    if (_map.containsKey(key)) {
                        return key;
                    }
                }
            }
            return null;
        }

        /** The type, its wrapper (for primitives), superclasses, interfaces, and Object last. */
        static List<Class<?>> lineage(Class<?> type) {
            List<Class<?>> out = new ArrayList<Class<?>>();
            if (type == null) {
                out.add(Object.class);
                return out;
            }
            if (type.isPrimitive()) {
                out.add(type);
                type = wrap(type);
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                out.add(c);
            }
            for (int i = 0; i < out.size(); i++) {
                for (Class<?> itf : out.get(i).getInterfaces()) {
                    if (!out.contains(itf)) {
                        out.add(itf);
                    }
                }
            }
            out.add(Object.class);
            return out;
        }
    }
}
