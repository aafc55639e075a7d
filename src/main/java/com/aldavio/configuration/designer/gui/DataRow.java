/*
 * Turns configuration design items into rows of an expandable tree table. A category or a bare
 * label becomes a category row, and each field becomes a child row. Children are built recursively
 * at construction from nested field lists, and each child is linked to its parent. Column 0 shows
 * the alias and column 1 shows the key.
 */
package com.aldavio.configuration.designer.gui;

import com.jidesoft.grid.AbstractExpandableRow;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.Field;

import java.util.ArrayList;
import java.util.List;

public class DataRow extends AbstractExpandableRow implements Comparable<DataRow>{
    private List<DataRow> children = new ArrayList<>();
    private String key;
    private String alias;
    /**
     * Stays false for rows built from a Field; the table's drag-and-drop rules branch on this
     * flag.
     */
    private boolean isCategory;
    
    public DataRow(Category item){
       // Category rows have an empty key, so column 1 shows nothing for them.
       key = "";
       alias = item.getAlias();
       isCategory = true;
       addChildren(item.getFieldsList());
    }
    
    public DataRow(Field field) {
        key = field.getKey();
        alias = field.getAlias();
        addChildren(field.getFieldsList());
    }
    
    public DataRow(String extraItem) {
         key = "";
         alias = extraItem;
         isCategory = true;
    }
    
    private void addChildren(List<Field> fields) {
        if(fields != null) {
           for(int i = 0; i < fields.size(); i++) {
               DataRow row = new DataRow(fields.get(i));
               row.setParent(this);
               children.add(row);
           }
        }
    }

    @Override
    public Object getValueAt(int columnIndex) {           
        switch(columnIndex) {
            case 0:
                return alias;
            case 1:
                return key;
        }
        return null;
    }

    @Override
    public void setValueAt(Object obj, int columnIndex) {
        // Only the alias is stored locally; an edit to column 1 leaves key unchanged.
        if(columnIndex == 0) {
           alias = (String)obj;
        }
        super.setValueAt(obj, columnIndex);
    }

    @Override
    public void setChildren(List<?> children) {
    }

    @Override
    public List<?> getChildren() {        
        return this.children;
    }
    
    public boolean isCategory() {
        return isCategory;
    }

    @Override
    public int compareTo(DataRow other) {
        return 0;
    }
}
