package com.aldavio.configuration.ui.editor.mapping.gui;

import javax.swing.table.AbstractTableModel;

/**
 * @goal Interface that defines method to notifly the observers of current mapping on UI, if any
 */
public interface IMapping 
{
	/**
	 * Tells observers that the mapping for this source data type now uses the given table model.
	 */
	public void notifyMappingChange(String dataTypeSource,AbstractTableModel newTableModel);

}
