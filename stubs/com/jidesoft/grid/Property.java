/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.Property: a small working replacement built on Swing and
 * jide-oss. One row of a property sheet: a bean holding the name, display name, description, type, category, flags
 * and editor/converter contexts of a value that subclasses read and write (getValue/setValue). Value changes are
 * announced as PropertyChange events, which the owning PropertyTableModel re-fires. Column 0 of the row is the
 * property itself (shown by its display name), column 1 its value.
 */
package com.jidesoft.grid;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellEditor;
import javax.swing.table.TableCellRenderer;

import com.jidesoft.converter.ConverterContext;

public abstract class Property extends AbstractExpandableRow implements Comparable<Property> {

    /** Name of the PropertyChange event fired when the value changes. */
    public static final String PROPERTY_VALUE = "value";

    protected String _name;

    private String _displayName;

    private String _description;

    private Class<?> _type;

    private String _category;

    private boolean _editable = true;

    private boolean _hidden;

    private boolean _expert;

    private boolean _categoryRow;

    private boolean _indentNonCategoryRow = true;

    private EditorContext _editorContext;

    private ConverterContext _converterContext;

    private List<Object> _children;

    private final PropertyChangeSupport _changeSupport = new PropertyChangeSupport(this);

    protected Property(String name) {
        this(name, null);
    }

    protected Property(String name, String description) {
        this(name, description, null);
    }

    protected Property(String name, String description, Class type) {
        this(name, description, type, null);
    }

    protected Property(String name, String description, Class type, String category) {
        this(name, description, type, category, null);
    }

    protected Property(String name, String description, Class type, String category, ConverterContext context) {
        _name = name;
        _description = description;
        _type = type;
        _category = category;
        _converterContext = context;
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    /** Whether the property holds a value; without one the value cell is shown empty. */
    public boolean hasValue() {
        return true;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /** The name shown in the table; the name unless a display name was set. */
    public String getDisplayName() {
        return _displayName != null ? _displayName : _name;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    /** The name prefixed by the full names of the enclosing (non-category) properties, joined with ".". */
    public String getFullName() {
        Expandable parent = getParent();
        if (parent instanceof Property && !((Property) parent).isCategoryRow()) {
            return ((Property) parent).getFullName() + "." + getName();
        }
        return getName();
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public Class<?> getType() {
        return _type;
    }

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public boolean isEditable() {
        return _editable;
    }

    public void setEditable(boolean editable) {
        _editable = editable;
    }

    public boolean isHidden() {
        return _hidden;
    }

    /** A hidden property is left out of the table. */
    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    public boolean isExpert() {
        return _expert;
    }

    public void setExpert(boolean expert) {
        _expert = expert;
    }

    public boolean isCategoryRow() {
        return _categoryRow;
    }

    public void setCategoryRow(boolean categoryRow) {
        _categoryRow = categoryRow;
    }

    public boolean isIndentNonCategoryRow() {
        return _indentNonCategoryRow;
    }

    /** When false, the name of this (non-category) row is not indented by its level. */
    public void setIndentNonCategoryRow(boolean indentNonCategoryRow) {
        _indentNonCategoryRow = indentNonCategoryRow;
    }

    public EditorContext getEditorContext() {
        return _editorContext;
    }

    public void setEditorContext(EditorContext editorContext) {
        _editorContext = editorContext;
    }

    public ConverterContext getConverterContext() {
        return _converterContext;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Renderer and editor hooks: null lets the table pick them from CellRendererManager/CellEditorManager.

    /** The renderer of the value cell, or null. */
    public TableCellRenderer getTableCellRenderer() {
        return null;
    }

    /** The renderer for the given column of this row; by default getTableCellRenderer() for the value column. */
    public TableCellRenderer getTableCellRenderer(int column) {
        return column == 1 ? getTableCellRenderer() : null;
    }

    /** The editor of the value cell, or null. */
    public CellEditor getCellEditor() {
        return null;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Change events

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(listener);
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        _changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Row

    @Override
    public Object getValueAt(int columnIndex) {
        if (columnIndex == 0) {
            return this;
        }
        if (columnIndex == 1 && !isCategoryRow()) {
            return hasValue() ? getValue() : null;
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        if (columnIndex == 1 && !isCategoryRow()) {
            setValue(value);
        }
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return columnIndex == 1 && !isCategoryRow() && isEditable();
    }

    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        return columnIndex == 1 && !isCategoryRow() ? getType() : null;
    }

    @Override
    public EditorContext getEditorContextAt(int columnIndex) {
        return columnIndex == 1 ? getEditorContext() : null;
    }

    @Override
    public ConverterContext getConverterContextAt(int columnIndex) {
        return columnIndex == 1 ? getConverterContext() : null;
    }

    @Override
    public List<?> getChildren() {
        return _children;
    }

    @Override
    public void setChildren(List<?> children) {
        setChildrenQuietly(children);
        treeChanged();
    }

    /** Replaces the children without telling the owning model (which rebuilds its rows itself). */
    void setChildrenQuietly(List<?> children) {
        _children = children == null ? null : new ArrayList<Object>(children);
        if (children != null) {
            for (Object child : children) {
                if (child instanceof Row) {
                    ((Row) child).setParent(this);
                }
            }
        }
    }

    /** Orders by display name (ignoring case), then by name. */
    public int compareTo(Property other) {
        int result = compare(getDisplayName(), other.getDisplayName(), true);
        return result != 0 ? result : compare(getName(), other.getName(), false);
    }

    private static int compare(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
