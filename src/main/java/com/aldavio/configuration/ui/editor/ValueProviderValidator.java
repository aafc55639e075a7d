/*
 * Checks each permissioned leaf description under the given config description. It looks at those
 * whose value provider is an AbstractValueProvider and that have both a non-empty getValue
 * collection and a non-empty value map. It flags the ones where that collection differs from the
 * values of the map's reverse side, then throws one ValidationException naming every flagged key.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.AbstractValueProvider;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IConfigDescriptionValidator;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.exception.ValidationException;
import com.aldavio.library.util.TwoWayMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ValueProviderValidator implements IConfigDescriptionValidator{

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(ConfigDescription configDescription) throws ValidationException {
		@SuppressWarnings("rawtypes")
		List<ConfigDescription> configDscList = ConfigPermissionManager.getPermissionedLeafConfigDescriptions(configDescription);
		List<String> validateErrorCds= new ArrayList<String>();
	
		for (ConfigDescription cd : configDscList) {
			
			ValueProvider valueProvider = cd.getValueProvider();
			
			// Only AbstractValueProvider exposes getValueMap, so other providers and null
			// providers are skipped.
			if(valueProvider == null || !(valueProvider instanceof AbstractValueProvider) ) {
				continue;
			}
				
			TwoWayMap<Serializable, String> valueMap = ((AbstractValueProvider) valueProvider).getValueMap();
			@SuppressWarnings("rawtypes")
			Collection valueList = valueProvider.getValue(); 
									
			if(valueList == null || valueMap == null) {
				continue;
			}
						
			// isEqualCollection ignores order but compares how often each element occurs: [a, b]
			// against values [b, a] passes, while [a, a, b] against [a, b] is flagged. An empty
			// collection or an empty forward map is never flagged.
			if(CollectionUtils.isNotEmpty(valueList) && MapUtils.isNotEmpty(valueMap.getForwardMap())
					&& !CollectionUtils.isEqualCollection(valueList,  valueMap.getReverseMap().values())) {
				validateErrorCds.add(cd.getKey());
			}
		}
		
		// Keys are gathered over the whole loop first, so a single exception reports every failing
		// description.
		if(!validateErrorCds.isEmpty()) {
			String errMsg = "The config descriptors " + validateErrorCds + " is having validator with getValue() and getValueMap() overridden. "
					+ "Either getValue() or getValueMap() has to be overridden" + 
					configDescription.getKey() + " is an invalid configdescriptor";
			throw new ValidationException(errMsg);
		}
	}
}
