package com.aldavio.configuration.ui.editor.propertyvalidators;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.IPropertyValidator;

public class PortNumberPropertyValidator implements IPropertyValidator {
	private static final long serialVersionUID = 1L;

	/**
	 * Checks for valid PortNumber
	 * 
	 * @param config
	 *            to validate
	 * @return String - exception message ,null if no exception
	 * 
	 */

	@Override
	public String validate(Config config) {

		// The config itself must not be null. A null or empty value passes.
		if (config.getValue() == null) {
			return null;
		}
		String value = config.getValue().toString();
		if (value.isEmpty() )
			return null;
		
		// allow any pattern as value.

		if (config.hasEnvironmentSupportPattern()) {
			return null;
		}
		Integer integerValue = null;
		try {
			// Text that is not a number fails here, and so does text outside int range such as
			// "99999999999".
			integerValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return "Please enter valid Port Number";
		}

		// Accepts 1 through 65535. Both 0 and values above 65535 get the limits message.
		if ((integerValue > 0) && (integerValue <= 65535))
			return null;

		return "Please enter Port Number from the following Limits : 0 to "
				+ 65535;

	}
}
