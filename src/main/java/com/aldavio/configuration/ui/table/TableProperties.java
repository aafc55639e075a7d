package com.aldavio.configuration.ui.table;

import java.io.Serializable;

/**
 * Display hints for a column of a table-typed config description, kept in the description's
 * TABLE_PROPERTIES custom property.
 */
public class TableProperties implements Serializable {

	private static final long serialVersionUID = 0L;

	/** Preferred width of the column in pixels; 0 leaves the width to the table. */
	private int columnWidth;

	public TableProperties(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	public int getColumnWidth() {
		return columnWidth;
	}
}
