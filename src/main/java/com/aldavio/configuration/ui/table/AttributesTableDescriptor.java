package com.aldavio.configuration.ui.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An AttributesTableDescriptor describes a typed set of attributes which is used to model table descriptor.
 *
 */
public class AttributesTableDescriptor implements Serializable {
    private static final long serialVersionUID = 0L;
    /**
     * These defaults apply until a setter overrides them; nothing in this class checks the ranges
     * of values set later.
     */
    public static final int DEFAULT_VISIBLE_DATA_COLUMNS = 3;
    public static final int DEFAULT_PANEL_HEIGHT = 200;
    public static final int DEFAULT_DISPLAY_VALUE_COLUMN = 0;

    private int visibleDataColumns = DEFAULT_VISIBLE_DATA_COLUMNS;
    private int panelHeight = DEFAULT_PANEL_HEIGHT;
    /**
     * Index is 0 based into the descriptor's columns; the setter stores any value without a bounds
     * check.
     */
    private int displayValueColumn = DEFAULT_DISPLAY_VALUE_COLUMN;

    /**
     * The default list is synchronized, but setTableColumns stores the caller's list as given, so
     * the wrapper only applies until the list is replaced.
     */
    private List<AttributeColumn> tableColumns = Collections.synchronizedList(new ArrayList<AttributeColumn>());
    private boolean tableHeaderVisible = true;

    // This flag is to let UI component know the table descriptor is used by enumeration editor for table.
    private boolean usedAsTableEditor = false;

    /**
     * Check if the table header is visible.
     * @return true  If the table header is visible.
     */
    public boolean isTableHeaderVisible() {
        return tableHeaderVisible;
    }

    /**
     * Set if the table header is visible.
     *
     * @param tableHeaderVisible True if the table header is visible.
     */
    public void setTableHeaderVisible(boolean tableHeaderVisible) {
        this.tableHeaderVisible = tableHeaderVisible;
    }

    /**
     * Sets the display value's column index.
     *
     * @param displayValueColumnIndex The column index where display value is. 0 based.
     */
    public void setDisplayValueColumn(int displayValueColumnIndex) {
        this.displayValueColumn = displayValueColumnIndex;
    }

    /**
     * Returns the column index where display value is. 0 based.
     *
     * @return The column index where display value is. 0 based.
     */
    public int getDisplayValueColumn() {
        return this.displayValueColumn;
    }

    /**
     * Get the number of visible data columns.
     *
     * @return The number of visible data columns.
     */
    public int getVisibleDataColumns() {
        return visibleDataColumns;
    }

    /**
     * Set the number of visible data columns.
     *
     * @param visibleDataColumns The number of visible data columns.
     */
    public void setVisibleDataColumns(int visibleDataColumns) {
        this.visibleDataColumns = visibleDataColumns;
    }

    /**
     * Returns the target panel height.
     *
     * @return The target panel height.
     */
    public int getPanelHeight() {
        return panelHeight;
    }

    /**
     * Sets the target panel height.
     * @param panelHeightPercentage The target panel height.
     */
    public void setPanelHeight(int panelHeightPercentage) {
        this.panelHeight = panelHeightPercentage;
    }

    /**
     * Set the flag which is to let UI component know the table descriptor is used by table-based enumeration editor.
     *
     * @param usedAsTableEditor True if the descriptor is used by a table-based enumeration editor.
     */
    public void setUsedAsTableEditor(boolean usedAsTableEditor) {
        this.usedAsTableEditor = usedAsTableEditor;
    }

    public boolean isUsedAsTableEditor() {
        return usedAsTableEditor;
    }

    /**
     * Returns All the columns describing the attributes defined in the descriptor.
     *
     * @return The attribute descriptor object array list.
     */
    public List<AttributeColumn> getTableColumns() {
        // Returns the live list, so adding or removing entries through it changes this descriptor
        // directly.
        return tableColumns;
    }

    /**
     * Sets all the columns describing the attributes defined in the descriptor.
     *
     * @param tableColumns The attribute descriptor object array list.
     */
    public void setTableColumns(List<AttributeColumn> tableColumns) {
        this.tableColumns = tableColumns;
    }

    /**
     * Add a new column to the descriptor.
     *
     * @param columnName
     *
     * @return The added column.
     */
    public AttributeColumn addColumn(String columnName) {
        // Shorthand for a plain String column with the time-only flag off.
        return addColumn(columnName, String.class);
    }

    /**
     * Add a new column to the descriptor table.
     *
     * @param columnName
     * @param typeOfColumn
     *
     * @return The added column.
     */
    public AttributeColumn addColumn(String columnName, Class<?> typeOfColumn) {
        return addColumn(columnName, typeOfColumn, false);
    }

    /**
     * Add a new table column which has enumeration values to the descriptor.
     *
     * @param columnName
     * @param values
     * @return The added column.
     */
    public AttributeColumn addColumn(String columnName, String... values) {
        // Varargs enumeration column that defaults to single selection.
        return addColumn(columnName, ValueSelectionMode.SINGLE_SELECTION, values);
    }

    /**
     * Add a new table column which has enumeration values and define single or multiselection to the descriptor.
     *
     * @param columnName
     * @param values
     * @return The added column.
     */
    public AttributeColumn addColumn(String columnName, ValueSelectionMode selectionMode, String... values) {
        AttributeColumn column = new AttributeColumn();

        column.setColumnName(columnName);
        column.setEnumeration(true);
        // Single selection gives String cells; any other mode gives String[] cells holding the
        // chosen values.
        column.setType(selectionMode == ValueSelectionMode.SINGLE_SELECTION ? String.class : String[].class);
        column.setItemSelectionMode(selectionMode);

        // A null values array leaves the column's values at AttributeColumn's own default.
        if (values != null) {
            column.setValues(values);
        }

        tableColumns.add(column);
        return column;
    }

    /**
     * Add a new column to the descriptor.
     *
     * @param columnName
     * @param typeOfColumn
     * @param setTimeOnly
     *
     * @return The added column.
     */
    public AttributeColumn addColumn(String columnName, Class<?> typeOfColumn, boolean setTimeOnly) {
        AttributeColumn column = new AttributeColumn();

        column.setType(typeOfColumn);
        column.setColumnName(columnName);

        // The time-only flag is applied only to Date columns; for any other type the argument is
        // ignored.
        if (typeOfColumn == Date.class) {
            column.setSetTimeOnly(setTimeOnly);
        }

        // Names are not checked for duplicates, so the same name can be added more than once.
        tableColumns.add(column);
        return column;
    }

    /**
     * Delete a column from the descriptor.
     *
     * @param columnName
     */
    public void deleteColumn(String columnName) {
        // Only the first column whose name matches is removed; an unknown name leaves the list
        // unchanged.
        AttributeColumn selectedCol = null;

        for (AttributeColumn column : tableColumns) {
            if (column.getColumnName().equals(columnName)) {
                selectedCol = column;
                break;
            }
        }

        if (selectedCol != null) {
            tableColumns.remove(selectedCol);
        }
    }
}
