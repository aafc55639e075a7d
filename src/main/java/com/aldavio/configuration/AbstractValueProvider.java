/*
 * Default ValueProvider that reports itself sortable and builds getValue from getValueMap, which
 * subclasses override to supply values. The base getValueMap returns a new empty map, so getValue
 * yields the shared immutable empty list unless getValueMap is overridden.
 */
package com.aldavio.configuration;

import com.aldavio.library.util.TwoWayMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.MapUtils;

public abstract class AbstractValueProvider implements ValueProvider {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public List<?> getValue() {
		TwoWayMap<Serializable, String> valueMap = getValueMap();
		if (MapUtils.isNotEmpty(valueMap.getForwardMap())) {
			List<Serializable> values = new LinkedList<Serializable>();
			values.addAll(valueMap.getReverseMap().values());
			return values;
		}
		return Collections.EMPTY_LIST;
	}

	public TwoWayMap<Serializable, String> getValueMap() {
		return new TwoWayMap<Serializable, String>();
	}
}
