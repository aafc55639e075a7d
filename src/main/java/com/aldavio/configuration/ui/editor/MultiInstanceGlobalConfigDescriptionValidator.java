/*
 * Rejects a ConfigDescription whose global flags conflict. It runs two checks in order, and the
 * first one that fails throws a ValidationException with its own message.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.IConfigDescriptionValidator;
import com.aldavio.configuration.exception.ValidationException;

public class MultiInstanceGlobalConfigDescriptionValidator implements
		IConfigDescriptionValidator {

	private static final long	serialVersionUID	= 1L;


	public void validate( ConfigDescription configDescription ) throws ValidationException {
		String errMsg = null;
		// Both flags on is refused, even when the description has multiple instances.
		if ( configDescription.isGlobal() && configDescription.isMultiInstanceGlobal() ) {
			errMsg = "Configdescriptor " + configDescription.getKey()
					+ " is invalid. Either Global or Multiple instance Global flags should be "
					+ "turned on, not both.";
			throw new ValidationException( errMsg );
		}
		// For example, global off and multi-instance global on, with a single instance, passes the
		// first check and fails this one.
		if ( configDescription.isMultiInstanceGlobal() && !configDescription.hasMultipleInstances() ) {
			errMsg = "Configdescriptor "
					+ configDescription.getKey()
					+ " is invalid. Multiple instance Global flag cannot be turned on for single "
					+ "instance configdescription.";
			throw new ValidationException( errMsg );
		}
	}
}
