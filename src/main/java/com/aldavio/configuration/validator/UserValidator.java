/*
 * Checks a config whose value is a list of user names against the full user set from the
 * configuration manager, and reports names missing from that set and names listed more than once.
 * It returns null when the value is null or nothing is wrong; otherwise it returns one message
 * naming invalid users first, then duplicates. If fetching the user set throws, the error is
 * logged and every name is treated as valid, so only duplicates are reported. A private helper
 * joins each set's names with commas.
 */
package com.aldavio.configuration.validator;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IPropertyValidator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the IPropertyValidator used to validate the user .
 * 
 */
public class UserValidator implements IPropertyValidator {

	/**
	 * This implementation checks for invalid and duplicate users. If any are
	 * found returns an error message containing the invalid and duplicate
	 * user/s.
	 * 
	 * @param config
	 *            The Config object holding properties to be validated.
	 */
	@Override
	public String validate(Config config) {
		if (config.getValue() == null) {
			return null;
		}
		List<String> userList = (List<String>) config.getValue();
		Set userSetWithOutDuplicate = new HashSet<String>();
		Set<String> inValidUserSet = new HashSet<String>();
		Set<String> duplicateUserSet = new HashSet<String>();
		Set<String> users = null;
		try {
			users = ConfigManagerFactory.getInstance().getConfigManager()
					.getAllUsers();
		} catch (Exception e) {
			Log.error(getClass().getName(), "validate",
					"Error while getting the users from config manager factopry");
		}
		String message = null;
		for (Iterator<String> userIterator = userList.iterator(); userIterator
				.hasNext();) {
			String user = userIterator.next();
			// A name found invalid skips the duplicate check, so a repeated invalid name appears
			// once, as invalid only.
			if (users != null && !users.contains(user)) {
				inValidUserSet.add(user);
			} else {
				if (!userSetWithOutDuplicate.add(user)) {
					duplicateUserSet.add(user);
				}
			}
		}
		String invaliUserMessage = getMessage(inValidUserSet);

		String duplicateUserMessage = getMessage(duplicateUserSet);
		// Example: invalid {x} and duplicate {a} give " x are invalid users . a are duplicate
		// users .".
		if (invaliUserMessage != null) {
			message = " " + invaliUserMessage + " are invalid users .";
		}
		if (duplicateUserMessage != null) {
			if (message != null) {
				message = message + " " + duplicateUserMessage
						+ " are duplicate users .";
			} else {
				message = duplicateUserMessage + " are duplicate users .";
			}
		}
		return message;
	}

	private String getMessage(Collection collection) {
		String message = null;
		if (collection != null && collection.size() > 0) {
			Iterator<String> inValidUserListIterator = collection.iterator();
			while (inValidUserListIterator.hasNext()) {
				String invalidUser = inValidUserListIterator.next();
				if (message == null) {
					message = invalidUser;
				} else {
					// Each name is prepended, so the output runs opposite to the set's iteration
					// order, which a HashSet leaves unspecified.
					message = invalidUser + "," + message;
				}
			}
		}
		return message;
	}
}
