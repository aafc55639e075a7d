/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.PropertyTableModel: a small working replacement built on
 * Swing and jide-oss. The rows of a property sheet, built from a list of properties (getOriginalProperties(), which
 * callers may change and then refresh()):
 * - categorized order (the default): each category gets a category row made by createCategory, in the order the
 *   categories first appear, with its properties below it in list order; properties without a category stay on top level;
 * - sorted order: all properties on top level, by display name; unsorted order: on top level, in list order.
 * Hidden properties are left out. Column 0 holds the property, column 1 its value. The model listens to every property
 * and re-fires its PropertyChange events to its own listeners, repainting the property's row.
 */
package com.jidesoft.grid;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyTableModel<T extends Property> extends TreeTableModel<T> {

    private static final long serialVersionUID = 1L;

    static final int ORDER_CATEGORIZED = 0;

    static final int ORDER_SORTED = 1;

    static final int ORDER_UNSORTED = 2;

    private static final String[] COLUMN_NAMES = { "Name", "Value" };

    private final List<T> _originalProperties;

    private int _order = ORDER_CATEGORIZED;

    /** Category rows by name, kept across rebuilds so that they keep their expanded state. */
    private final Map<String, T> _categories = new HashMap<String, T>();

    /** The properties the model listens to. */
    private final List<T> _listened = new ArrayList<T>();

    private final PropertyChangeSupport _changeSupport = new PropertyChangeSupport(this);

    private final PropertyChangeListener _propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            Object source = evt.getSource();
            int row = source instanceof Row ? getRowIndex((Row) source) : -1;
            if (row >= 0) {
                fireTableRowsUpdated(row, row);
            }
            _changeSupport.firePropertyChange(evt);
        }
    };

    public PropertyTableModel(List<T> properties) {
        _originalProperties = properties != null ? properties : new ArrayList<T>();
        refresh();
    }

    /** The properties the rows are built from; after changing the list, call refresh(). */
    public List<T> getOriginalProperties() {
        return _originalProperties;
    }

    /** The property (or category row) at the row, or null when the row is out of range. */
    public T getPropertyAt(int rowIndex) {
        return getRowAt(rowIndex);
    }

    /** The first property with the name among the properties of the model and their children, or null. */
    public T getProperty(String name) {
        return find(_originalProperties, name);
    }

    @SuppressWarnings("unchecked")
    private T find(List<?> properties, String name) {
        if (properties == null || name == null) {
            return null;
        }
        for (Object o : properties) {
            if (o instanceof Property) {
                Property property = (Property) o;
                if (name.equals(property.getName())) {
                    return (T) property;
                }
                T child = find(property.getChildren(), name);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The row of the property, or -1 when it is not shown. */
    public int getPropertyIndex(Property property) {
        return getRowIndex(property);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(listener);
    }

    /** Rebuilds the rows from the original properties (see the class comment). */
    @Override
    public void refresh() {
        setOriginalRows(buildRows());
    }

    /** Re-reads the properties: rebuilds the rows and repaints them. */
    public void reloadProperties() {
        refresh();
    }

    int getOrder() {
        return _order;
    }

    void setOrder(int order) {
        if (_order != order) {
            _order = order;
            refresh();
        }
    }

    private List<T> buildRows() {
        for (T property : _listened) {
            property.removePropertyChangeListener(_propertyListener);
        }
        _listened.clear();
        List<T> properties = new ArrayList<T>();
        for (T property : _originalProperties) {
            if (property == null) {
                continue;
            }
            property.addPropertyChangeListener(_propertyListener);
            _listened.add(property);
            if (!property.isHidden()) {
                properties.add(property);
            }
        }
        if (_order == ORDER_SORTED) {
            Collections.sort(properties);
        }
        if (_order != ORDER_CATEGORIZED) {
            return properties;
        }
        List<T> top = new ArrayList<T>();
        Map<String, List<Object>> categoryChildren = new LinkedHashMap<String, List<Object>>();
        for (T property : properties) {
            String category = property.getCategory();
            if (property.isCategoryRow() || category == null || category.trim().length() == 0) {
                top.add(property);
                continue;
            }
            List<Object> children = categoryChildren.get(category);
            if (children == null) {
                children = new ArrayList<Object>();
                categoryChildren.put(category, children);
                T categoryRow = _categories.get(category);
                if (categoryRow == null) {
                    categoryRow = createCategory(category);
                    categoryRow.setCategoryRow(true);
                    categoryRow.setExpanded(true);
                    _categories.put(category, categoryRow);
                }
                top.add(categoryRow);
            }
            children.add(property);
        }
        for (Map.Entry<String, List<Object>> entry : categoryChildren.entrySet()) {
            _categories.get(entry.getKey()).setChildrenQuietly(entry.getValue());
        }
        return top;
    }

    /** Creates the row shown for a category; subclasses may decorate it (for example with a description). */
    @SuppressWarnings("unchecked")
    protected T createCategory(String category) {
        return (T) new CategoryProperty(category);
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column >= 0 && column < COLUMN_NAMES.length ? COLUMN_NAMES[column] : super.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? Property.class : Object.class;
    }

    /** The row of a category: it has a name and a description, no value. */
    static class CategoryProperty extends Property {

        CategoryProperty(String name) {
            super(name, null, null, name);
            setCategoryRow(true);
            setEditable(false);
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public void setValue(Object value) {
        }
    }
}
