/*
 * Supplies the mapping type choices as a list holding the direct mapping value followed by the
 * alternate mapping value, and marks them not sortable.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;

import java.util.ArrayList;
import java.util.List;

public class MappingValueProvider implements ValueProvider
{
	private static final long serialVersionUID = 1L;

	@Override
	public List<String> getValue() 
	{
		// A new list on each call, so a caller's changes never affect later calls.
		List<String> mappingTypes = new ArrayList<String>();
		mappingTypes.add(CustomMappingConsatnts.MAPPING_TYPES.DIRECT_MAPPING.getValue());
		mappingTypes.add(CustomMappingConsatnts.MAPPING_TYPES.ALTERNATE_MAPPING.getValue());
		return mappingTypes;
	}

	@Override
	public boolean isSortable()
	{
		return false;
	}
}
