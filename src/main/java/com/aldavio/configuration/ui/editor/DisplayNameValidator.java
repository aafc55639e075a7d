/*
 * Rejects a config description when two of its permissioned leaf descriptions in the same category
 * share a display name. validate groups the leaves by category, then within each category
 * remembers the first description seen for each display name and collects every later one as a
 * duplicate. If any duplicate exists, it builds one message line per affected category and throws
 * ValidationException.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IConfigDescriptionValidator;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.exception.ValidationException;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.util.OneToManyMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * <br>
 * The validation rule this validator implements is the following:
 * <ul>
 * <li>cannot have two config-items with same display names (in the same category).</li>
 * </ul>
 * </p>
 */
public class DisplayNameValidator implements IConfigDescriptionValidator {

	private static final long serialVersionUID = 1L;
	/**
	 * Platform line separator placed after each per-category line of the error message.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.aldavio.configuration.IConfigDescriptionValidator#validate(com.aldavio.configuration.ConfigDescription)
	 */
	@Override
	public void validate(ConfigDescription configDescription) throws ValidationException {
		// Only the leaves this call returns are compared; nothing else under configDescription is
		// checked.
		List<ConfigDescription> configDscList = ConfigPermissionManager.getPermissionedLeafConfigDescriptions(configDescription);
		OneToManyMap<String, ConfigDescription> categorizedCds = new OneToManyMap<String, ConfigDescription>();
		for (ConfigDescription childCd : configDscList) {
			// The group key comes from the category-property lookup for DISPLAY_NAME, and the same
			// string names the category in the error text.
			categorizedCds.put(ConfigNodeUtil.getConfigNodeCategoryProperty(childCd, childCd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME), childCd);
		}

		OneToManyMap<String, ConfigDescription> multipleCdsWithSameDisplayName = new OneToManyMap<String, ConfigDescription>();
		for (String category : categorizedCds.keySet()) {
			Map<String, ConfigDescription> displayNameToCd = new HashMap<String, ConfigDescription>();
			Set<ConfigDescription> cds = categorizedCds.get(category);
			for (ConfigDescription cd : cds) {
				// Example: if a then b are iterated in one category and both have display name
				// Port, a stays in displayNameToCd and only b is added as a duplicate, so the
				// message lists b's key.
				if (!displayNameToCd.containsKey(ConfigNodeUtil.getDisplayName(cd))) {
					displayNameToCd.put(ConfigNodeUtil.getDisplayName(cd), cd);
				} else {
					multipleCdsWithSameDisplayName.put(category, cd);
				}
			}
		}

		if (!multipleCdsWithSameDisplayName.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (String category : multipleCdsWithSameDisplayName.keySet()) {
				String keys = "";
				String displayName = null;
				for (ConfigDescription childCd : multipleCdsWithSameDisplayName.get(category)) {
					keys += childCd.getKey();
					// The reported display name is taken from the first duplicate iterated in this
					// category.
					if (displayName == null) {
						displayName = ConfigNodeUtil.getDisplayName(childCd);
					}
				}
				buffer.append("The Category: " + category + " has multiple config descriptions [" + keys + "]  with same display name: " + displayName + ".").append(DisplayNameValidator.NEW_LINE);
			}
			// A closing sentence naming the validated parent's key follows all the category lines.
			buffer.append(" ").append(configDescription.getKey() + " is an invalid configdescriptor");
			throw new ValidationException(buffer.toString());
		}
	}

}
