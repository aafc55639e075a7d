/*
 * Rejects a ConfigDescription if any leaf description under it is multi-instance. It looks only at
 * the leaves that ConfigPermissionManager returns, and it lists every offending key in one
 * ValidationException.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IConfigDescriptionValidator;
import com.aldavio.configuration.exception.ValidationException;

import java.util.ArrayList;
import java.util.List;

public class MultipleInstanceChildValidator implements IConfigDescriptionValidator {
	
	private static final long	serialVersionUID	= 1L;


	public void validate( ConfigDescription configDescription ) throws ValidationException {
		// Only leaves that this permission lookup returns are checked; a leaf it leaves out cannot
		// cause a failure.
		List<ConfigDescription> configDscList = ConfigPermissionManager.getPermissionedLeafConfigDescriptions( configDescription );
		List<String> multiInstanceCds = new ArrayList<String>();
		for ( ConfigDescription cd : configDscList ) {
			if ( cd.hasMultipleInstances() ) {
				multiInstanceCds.add( cd.getKey() );
			}
		}
		// For example, leaves a (multi-instance) and b (single) give the message "The config
		// descriptors [a] is configured…", because the key list is shown by its toString.
		if ( !multiInstanceCds.isEmpty() ) {
			String errMsg = "The config descriptors " 
				+ multiInstanceCds + " is configured as Multiple instance configdescriptions. " 
				+ configDescription.getKey() + " is an invalid configdescriptor";
			throw new ValidationException( errMsg );
		}
	}
}
