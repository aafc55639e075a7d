/*
 * Adapts a library Editor to a JTable cell, handing out the same editor component for both
 * rendering and editing. The cell value comes from Editor.get, with any failure logged and
 * reported as null. Editability is taken from the editor, not from the triggering event.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.utils.Log;
import com.aldavio.library.ui.editor.Editor;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;

public class LibraryTableCellEditor extends AbstractCellEditor implements IEditorCumRenderer  
{
	private static String CLASS_NAME = LibraryTableCellEditor.class.getName();
	Editor libraryEditor;
	
	public LibraryTableCellEditor(Editor editor)
	{
		libraryEditor = editor;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Every cell gets the one shared editor component, whatever its value, row or column.
		return libraryEditor.getEditorComponent();
	}

	@Override
	public Object getCellEditorValue()
	{
		try
		{
			return libraryEditor.get();
		}
		catch(Exception e)
		{
			Log.error(CLASS_NAME, "getCellEditorValue", "Error from Editor.get : "+e.getMessage());
		}
		// Reached only when get throws, so the table receives null as the edited value.
		return null;
	}
	
	@Override
	public boolean isCellEditable(EventObject anEvent)
	{
		return libraryEditor.isEditable();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int row, int column)
	{
		
		return libraryEditor.getEditorComponent();
	}

}
