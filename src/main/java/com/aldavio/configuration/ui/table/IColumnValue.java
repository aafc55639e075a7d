package com.aldavio.configuration.ui.table;

import com.aldavio.configuration.Config;

/**
 * Supplies the cell value for one column from a row's Config.
 */
public interface IColumnValue {

	/**
	 * Retrieve the value for the column
	 */
	public Object getValue(Config config);
	
}
