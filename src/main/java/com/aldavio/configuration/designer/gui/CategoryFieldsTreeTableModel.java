package com.aldavio.configuration.designer.gui;

import com.jidesoft.grid.TreeTableModel;

/**
 * Tree table model of the categories of the selected config node, each with its field rows.
 * Column 0 shows the alias, the only editable cell; column 1 shows the permanent name (the key)
 * of a field and stays blank for a category.
 */
public class CategoryFieldsTreeTableModel extends TreeTableModel<DataRow>
{
    private static final long serialVersionUID = 1L;

    public static final String[] COLUMN_NAMES = { "Alias", "Permanent Name" };

    public CategoryFieldsTreeTableModel()
    {
        super();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return COLUMN_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    /**
     * Only the alias can be edited; whether an edit may start at all is left to the table's cell
     * editor.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return columnIndex == 0 && getRowAt(rowIndex) != null;
    }
}
