/*
 * Mapping editor whose get stops cell editing, checks the table and returns a new MappingData
 * built from copies of the metadata and grid data. The check rejects a table with no rows, marks
 * each row whose source (key column) value is blank, runs the panel's own validation, and throws
 * if either check failed.
 */
package com.aldavio.configuration.ui.editor.mapping;

import com.indigo.utils.StringUtils;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlternateMappingEditor extends MappingEditor {

	String invalidSourceValue = null;

	public AlternateMappingEditor(MetaData metaData) {
		super(metaData);
	}

	public AlternateMappingEditor(MetaData metaData, GridData gridData) {
		super(metaData, gridData);
	}

	public Object get() throws Exception {
		editorPanel.stopEditing();
		MappingData value = editorPanel.getMappingData();
		validateData(value);
		return new MappingData(value.getMetadata().getCopy(), value.getGridData().getCopy());
	}
	
	/**
	 * Rows with a blank source are marked before the panel check runs, so those row errors are set
	 * even when the duplicate check throws first.
	 */
	private void validateData(MappingData value) throws Exception{
		Set<String> invalidSourceValueSet = new HashSet<String>();
		if (value.getGridData().getRows().isEmpty()) {
			throw new Exception("Alternate Mapping Data cannot be empty");
		}
		for (GridData.Row row1 : value.getGridData().getAllRows()) {
			String childKeyColumnValue = (String) row1.getColumnValue(row1.getKeyColumn());
			// The trimmed check also catches whitespace-only values such as "   ".
			if (StringUtils.isNullOrEmpty(childKeyColumnValue) || StringUtils.isNullOrEmpty(childKeyColumnValue.trim())) {
				row1.setError("Source Value cannot be empty for Alternate mapping.");
				// The same fixed text is added for every blank row, so the set holds at most one
				// entry.
				invalidSourceValueSet.add("Source Value cannot be empty for Alternate mapping.");
			}
		}
		// Any non-null result from the panel is reported as duplicate source values, whatever the
		// returned text says.
		String errors = editorPanel.validateData();
		if (errors != null) {
			throw new Exception("Duplicates are seen for the Source Value");
		}
		
		String invalidMappingMessage = getMessage(invalidSourceValueSet);
		if(!StringUtils.isNullOrEmpty(invalidMappingMessage)) {
			throw new Exception("Source Value cannot be empty for Alternate mapping.");
		}
		
	
	}
	
	/**
	 * Joins the entries with commas in reverse iteration order (a, b, c gives "c,b,a") and returns
	 * null for a null or empty collection, so a non-null result means at least one blank source
	 * was found.
	 */
	private String getMessage(Collection collection) {
		String message = null;
		if (collection != null && collection.size() > 0) {
			Iterator<String> inValidIterator = collection.iterator();
			while (inValidIterator.hasNext()) {
				String invalid = inValidIterator.next();
				if (message == null) {
					message = invalid;
				} else {
					message = invalid + "," + message;
				}
			}
		}
		return message;
	}

}
