/*
 * Holds the field names of a user record as public constants and builds the matching description.
 * The description is a multi-instance, unassignable entry keyed /User, which is distinct from the
 * /Users key used by UserGroupsConfigDescriptor and EditUsers. It has eleven children, all built
 * the same way: a new description, then key, required flag and type, then added to the parent.
 * Comp Id and User Id are required. The rest are optional strings except Connect to basket server,
 * a Boolean, and Roles, a List. The class does not implement ConfigDescriptor.
 */
package configdescriptor;

import com.aldavio.configuration.ConfigDescription;

import java.util.List;

public class UserConfigDescriptor {

	public static final String USER_CONFIGURATION_KEY = "/User";

	public static final String COMP_ID = "Comp Id";

	public static final String USER_ID = "User Id";

	public static final String SUB_ID = "Sub Id";

	public static final String FIRST_NAME = "First Name";

	public static final String LAST_NAME = "Last Name";

	public static final String USER_AUTH = "User Auth";

	public static final String PROPERITES = "Properties";

	public static final String CONNECT_TO_BASKET_SERVER = "Connect to basket server";

	public static final String LOGIN_ID = "Login Id";

	public static final String ROLES = "Roles";

	public static final String EMAIL = "Email";

	/**
	 * Returns a new parent with all eleven children on each call; children are added in the same
	 * order as the constants are declared.
	 */
	public ConfigDescription getConfigDescription() {
		ConfigDescription parentDescription = new ConfigDescription();
		parentDescription.setKey(USER_CONFIGURATION_KEY);
		parentDescription.setMultipleInstances(true);
		parentDescription.setAssignability(ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE);

		ConfigDescription compdIdDescription = new ConfigDescription();
		compdIdDescription.setKey(COMP_ID);
		// Comp Id and User Id are the only children marked required.
		compdIdDescription.setRequired(true);
		compdIdDescription.setType(String.class);
		parentDescription.addChild(compdIdDescription);

		ConfigDescription userIdDescription = new ConfigDescription();
		userIdDescription.setKey(USER_ID);
		userIdDescription.setRequired(true);
		userIdDescription.setType(String.class);
		parentDescription.addChild(userIdDescription);

		ConfigDescription subIdDescription = new ConfigDescription();
		subIdDescription.setKey(SUB_ID);
		subIdDescription.setRequired(false);
		subIdDescription.setType(String.class);
		parentDescription.addChild(subIdDescription);

		ConfigDescription firstNameDescription = new ConfigDescription();
		firstNameDescription.setKey(FIRST_NAME);
		firstNameDescription.setRequired(false);
		firstNameDescription.setType(String.class);
		parentDescription.addChild(firstNameDescription);

		ConfigDescription lastNameDescription = new ConfigDescription();
		lastNameDescription.setKey(LAST_NAME);
		lastNameDescription.setRequired(false);
		lastNameDescription.setType(String.class);
		parentDescription.addChild(lastNameDescription);

		ConfigDescription userAuthDescription = new ConfigDescription();
		userAuthDescription.setKey(USER_AUTH);
		userAuthDescription.setRequired(false);
		userAuthDescription.setType(String.class);
		parentDescription.addChild(userAuthDescription);

		ConfigDescription propertiesDescription = new ConfigDescription();
		propertiesDescription.setKey(PROPERITES);
		propertiesDescription.setRequired(false);
		propertiesDescription.setType(String.class);
		parentDescription.addChild(propertiesDescription);

		ConfigDescription connectToBasketServerDescription = new ConfigDescription();
		connectToBasketServerDescription.setKey(CONNECT_TO_BASKET_SERVER);
		connectToBasketServerDescription.setRequired(false);
		// The only child typed Boolean.
		connectToBasketServerDescription.setType(Boolean.class);
		parentDescription.addChild(connectToBasketServerDescription);

		ConfigDescription loginIdDescription = new ConfigDescription();
		loginIdDescription.setKey(LOGIN_ID);
		loginIdDescription.setRequired(false);
		loginIdDescription.setType(String.class);
		parentDescription.addChild(loginIdDescription);

		ConfigDescription rolesDescription = new ConfigDescription();
		rolesDescription.setKey(ROLES);
		rolesDescription.setRequired(false);
		// The only child typed List; every other child is a String.
		rolesDescription.setType(List.class);
		parentDescription.addChild(rolesDescription);

		ConfigDescription emailDescription = new ConfigDescription();
		emailDescription.setKey(EMAIL);
		emailDescription.setRequired(false);
		emailDescription.setType(String.class);
		parentDescription.addChild(emailDescription);

		return parentDescription;
	}
}
