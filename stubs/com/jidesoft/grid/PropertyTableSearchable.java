/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.PropertyTableSearchable: a small working replacement built
 * on jide-oss TableSearchable. Type-to-search on the property names (display names) of a PropertyTable. When recursive,
 * collapsed rows are expanded before a search so that the properties inside them are found too.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

import com.jidesoft.swing.TableSearchable;

public class PropertyTableSearchable extends TableSearchable {

    private boolean _recursive;

    public PropertyTableSearchable(PropertyTable table) {
        super(table);
        setMainIndex(0);
    }

    public void setRecursive(boolean recursive) {
        _recursive = recursive;
    }

    @Override
    protected int getElementCount() {
        if (_recursive && getComponent() instanceof PropertyTable && hasCollapsedRows((PropertyTable) getComponent())) {
            ((PropertyTable) getComponent()).expandAll();
        }
        return super.getElementCount();
    }

    private static boolean hasCollapsedRows(PropertyTable table) {
        TableModel model = table.getPropertyTableModel();
        if (model == null) {
            return false;
        }
        for (int row = 0; row < model.getRowCount(); row++) {
            Property property = ((PropertyTableModel<?>) model).getPropertyAt(row);
            if (property != null && property.hasChildren() && !property.isExpanded()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String convertElementToString(Object element) {
        if (element instanceof Property) {
            String name = ((Property) element).getDisplayName();
            return name == null ? "" : name;
        }
        return super.convertElementToString(element);
    }
}
