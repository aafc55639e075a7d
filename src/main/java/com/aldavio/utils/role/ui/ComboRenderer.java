package com.aldavio.utils.role.ui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * ComboRenderer.java Renders ui and handling list selection
 * 
 */
public class ComboRenderer extends JComboBox implements
	TableCellRenderer {
    private static final long serialVersionUID = 1L;

    protected JTable table;

    /**
     * Default constructor to build combo box.
     * 
     */
    public ComboRenderer() {
	this(new Object[] {});
    }

    /**
     * Constructor to render combo box with object.
     * 
     * @param items
     *            An object item.
     */
    public ComboRenderer(Object[] items) {
	// Empty border and no focus so the combo sits flush inside a cell; the popup shows at most
	// eight rows.
	super(items);
	setBorder(BorderFactory.createEmptyBorder());
	setFocusable(false);
	setMaximumRowCount(8);
    }

    /**
     * Renders the combo box as a table cell component.
     */
    public Component getTableCellRendererComponent(JTable table,
	    Object value, boolean isSelected, boolean hasFocus, int row,
	    int column) {
	// One instance paints every cell, so it only records the table and shows this cell's value
	// before returning itself.
	this.table = table;
	setSelectedItem(value);
	return this;
    }

}
