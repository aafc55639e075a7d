/*
 * Decides whether the session user may save, read or see configs and config descriptions, using
 * the permission sets those objects hold per user, role and group. hasPermissionsToSave applies a
 * fixed precedence: admin shortcuts first, then any child that can be saved, then the config's own
 * user, role, group and "GLOBAL" entries, then the same entries on its config description. The
 * other checks ask a config or description for the user's resolved set and test it for ALL_ACCESS
 * or the wanted permission. The filter methods drop configs or descriptions that fail those tests.
 * All state comes from the PropertyFile, ConfigManagerStartup and ConfigCollectionManager
 * singletons; the class keeps none of its own.
 */
package com.aldavio.configuration;

import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.Permissions.PERMISSION;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.util.ConfigHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConfigPermissionManager {

	/**
	 * Returns true if the user has permissions to save the config passed to this method, false otherwise
	 * @param user
	 * @param config Config whose permissions has to be checked
	 * @return Boolean value indicating if the user has permissions to save the given config
	 */
	public static boolean hasPermissionsToSave(String user, Config config) {

		// BIG MASSIVE HACK! If the user is of type aldavio then he always has rights to save
		if (ConfigHelper.isAldavioAdmin())
			return true;

		// The group property defaults to "CLIENT" when unset, and "ADMIN" in any letter case
		// grants save rights without looking at the config.
		String group = PropertyFile.getInstance().getProperty(ConfigConstants.CONFIGURABLE_PROPERTY.CONFIG_PERMISSION_GROUP.getValue(), "CLIENT");
		if (group.equalsIgnoreCase("ADMIN"))
			return true;

		// The config can be saved if any of its children can be saved
		if (config.hasChildren()) {
			// Children are checked recursively before this config's own entries, so one savable
			// descendant gives true even if this config's entries say NO_ACCESS; a child returning
			// false does not end the check.
			List<Config> childConfigs = config.getChildren();
			for (Config childConfig : childConfigs) {
				boolean childLevelPermissions = hasPermissionsToSave(user, childConfig);
				if (childLevelPermissions)
					return true;
			}
		}

		Permissions configPermissions = config.getPermissions();
		if (configPermissions != null) {
			// Within each level, a set holding ALL_ACCESS or MODIFY grants, and one holding only
			// NO_ACCESS or READ denies. A missing or undeciding set falls through to the next
			// level: user, roles, group, "GLOBAL".
			Set<Permissions.PERMISSION> configPermission = configPermissions.getUserPermissions().get(user);
			if (configPermission != null) {
				if (configPermission.contains(PERMISSION.ALL_ACCESS) || configPermission.contains(PERMISSION.MODIFY)){
					return true;
				} else if (configPermission.contains(PERMISSION.NO_ACCESS) || configPermission.contains(PERMISSION.READ)){
					return false;
				}
			}

			List<String> userRoles = ConfigHelper.getUserRoles();
			// The sets of all the user's roles are merged before testing, so a grant from one role
			// beats a denial from another; roles A {READ} and B {MODIFY} merge to {READ, MODIFY},
			// which returns true.
			Set<Permissions.PERMISSION> rolesPermissions = new HashSet<Permissions.PERMISSION>();
			if (configPermissions != null) {
				for (String r : userRoles) {
					if (configPermissions.getRolesPermissions().get(r) != null) {
						rolesPermissions.addAll(configPermissions.getRolesPermissions().get(r));
					}
				}
			}
			if (rolesPermissions != null){
				if (rolesPermissions.contains(PERMISSION.ALL_ACCESS) || rolesPermissions.contains(PERMISSION.MODIFY)){
					return true;
				} else if (rolesPermissions.contains(PERMISSION.NO_ACCESS) || rolesPermissions.contains(PERMISSION.READ)){
					return false;
				}
			}

			// Group entries are keyed by the configured group name read above, for example
			// "CLIENT".
			Set<Permissions.PERMISSION> groupPermissions = null;
			if (configPermissions != null)
				groupPermissions = configPermissions.getGroupPermissions().get(group);

			if (groupPermissions != null) {
				if (groupPermissions.contains(PERMISSION.ALL_ACCESS) || groupPermissions.contains(PERMISSION.MODIFY)){
					return true;
				} else if (groupPermissions.contains(PERMISSION.NO_ACCESS) || groupPermissions.contains(PERMISSION.READ)){
					return false;
				}
			}

			// "GLOBAL" is an entry in the same group map and is consulted only after the user's
			// own group gave no decision.
			Set<Permissions.PERMISSION> globalPermissions = null;
			if (configPermissions != null)
				globalPermissions = configPermissions.getGroupPermissions().get("GLOBAL");

			if (globalPermissions != null) {
				if (globalPermissions.contains(PERMISSION.ALL_ACCESS) || globalPermissions.contains(PERMISSION.MODIFY)){
					return true;
				} else if (globalPermissions.contains(PERMISSION.NO_ACCESS) || globalPermissions.contains(PERMISSION.READ)){
					return false;
				}
			}
		}

		// 	fall back to the permissions of the config description
		ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
		// When no description is registered under the config's key, the description of the
		// parent's key is looked up and its child named by this config's key is used; a config
		// without a parent gets no description.
		if (cd == null) {
			String cdKey = config.getParent() != null ? config.getParent().getKey() : null;
			if (cdKey != null) {
				ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();
				if (cdCollection != null)
					cd = cdCollection.lookupByConfigKey(cdKey) != null ? cdCollection.lookupByConfigKey(cdKey).getChild(config.getKey()) : null;
			}
		}
		// The description's permissions are tested in the same user, roles, group, "GLOBAL" order
		// as the config's own.
		if (cd != null) {
			Permissions configDescriptionPermissions = cd.getPermissions();
			if (configDescriptionPermissions != null) {
				Set<Permissions.PERMISSION> childCDPermission = configDescriptionPermissions.getUserPermissions().get(user);
				if (childCDPermission != null) {
					if (childCDPermission.contains(PERMISSION.ALL_ACCESS) || childCDPermission.contains(PERMISSION.MODIFY)){
						return true;
					} else if (childCDPermission.contains(PERMISSION.NO_ACCESS) || childCDPermission.contains(PERMISSION.READ)){
						return false;
					}
				}

				List<String> userRoles = ConfigHelper.getUserRoles();
				Set<Permissions.PERMISSION> rolesPermissions = new HashSet<Permissions.PERMISSION>();
				if (configDescriptionPermissions != null) {
					for (String r : userRoles) {
						if (configDescriptionPermissions.getRolesPermissions().get(r) != null) {
							rolesPermissions.addAll(configDescriptionPermissions.getRolesPermissions().get(r));
						}
					}
				}
				if (rolesPermissions != null){
					if (rolesPermissions.contains(PERMISSION.ALL_ACCESS) || rolesPermissions.contains(PERMISSION.MODIFY)){
						return true;
					} else if (rolesPermissions.contains(PERMISSION.NO_ACCESS) || rolesPermissions.contains(PERMISSION.READ)){
						return false;
					}
				}

				Set<Permissions.PERMISSION> groupPermissions = null;
				if (configDescriptionPermissions != null)
					groupPermissions = configDescriptionPermissions.getGroupPermissions().get(group);

				if (groupPermissions != null) {
					if (groupPermissions.contains(PERMISSION.ALL_ACCESS) || groupPermissions.contains(PERMISSION.MODIFY)){
						return true;
					} else if (groupPermissions.contains(PERMISSION.NO_ACCESS) || groupPermissions.contains(PERMISSION.READ)){
						return false;
					}
				}

				Set<Permissions.PERMISSION> globalPermissions = null;
				if (configDescriptionPermissions != null)
					globalPermissions = configDescriptionPermissions.getGroupPermissions().get("GLOBAL");

				if (globalPermissions != null) {
					if (globalPermissions.contains(PERMISSION.ALL_ACCESS) || globalPermissions.contains(PERMISSION.MODIFY)){
						return true;
					} else if (globalPermissions.contains(PERMISSION.NO_ACCESS) || globalPermissions.contains(PERMISSION.READ)){
						return false;
					}
				}
			}
		}
		// Reached when no level held a deciding entry, or there was neither a config permission
		// object nor a description, so saving is denied by default.
		return false;
	}

	/**
	 * ALL_ACCESS counts as satisfying any asked permission here.
	 */
	public static boolean hasPermission(Config config, PERMISSION permission) {
		return hasPermission(config, permission, true);
	}

	/**
	 * Every config must grant ALL_ACCESS or the asked permission; the first one that does not
	 * returns false, and an empty set returns true.
	 */
	public static boolean hasPermissions(Set<Config> configs, PERMISSION permission) throws Exception {
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		for (Iterator<Config> it = configs.iterator(); it.hasNext();) {
			Config config = it.next();
			Set<PERMISSION> permissions = config.getPermissions(user);
			boolean hasPermission = permissions.contains(PERMISSION.ALL_ACCESS) || permissions.contains(permission);
			if (!hasPermission)
				return false;
		}
		return true;
	}

	/**
	 * Uses the same property and "CLIENT" default as hasPermissionsToSave.
	 */
	public static boolean isAdminMode() {
		String group = PropertyFile.getInstance().getProperty(ConfigConstants.CONFIGURABLE_PROPERTY.CONFIG_PERMISSION_GROUP.getValue(),"CLIENT");
		if (group.equalsIgnoreCase("ADMIN"))
			return true;
		return false;
	}

	/**
	 * Filters the list from ConfigHelper in place, keeping a leaf only if the user holds READ,
	 * MODIFY or ALL_ACCESS on it.
	 */
	public static List<ConfigDescription> getPermissionedLeafConfigDescriptions(ConfigDescription configDescription) {
		List<ConfigDescription> cdList = ConfigHelper.getLeafConfigDescriptions(configDescription);
		for (Iterator<ConfigDescription> iter = cdList.iterator(); iter.hasNext();) {
			ConfigDescription cd = iter.next();
			if ((!hasPermission(cd, PERMISSION.READ)) && (!hasPermission(cd, PERMISSION.MODIFY)))
				iter.remove();
		}
		return cdList;
	}

	public static boolean hasPermission(ConfigDescription cd, PERMISSION permission) {
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		// The second argument is the flag that getPermissions below passes as
		// checkParentPermissions; here it is always true, and a null set means no permission.
		Set<Permissions.PERMISSION> permissions = cd.getPermissions(user, true);
		if (permissions == null)
			return false;
		// Any set holding the asked permission or ALL_ACCESS returns true, so asking for NO_ACCESS
		// against {ALL_ACCESS} also gives true.
		if (permission.equals(PERMISSION.NO_ACCESS) && permissions.contains(permission))
			return true;
		else if (permissions.contains(permission) || permissions.contains(PERMISSION.ALL_ACCESS))
			return true;
		return false;
	}

	/**
	 * With includeAllAccessPermission false, ALL_ACCESS alone does not count: asking for READ
	 * against {ALL_ACCESS} returns false.
	 */
	public static boolean hasPermission(Config config, PERMISSION permission, boolean includeAllAccessPermission) {
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		Set<PERMISSION> permissions = config.getPermissions(user);
		if (includeAllAccessPermission) {
			return permissions.contains(PERMISSION.ALL_ACCESS) || permissions.contains(permission);
		} else if (permissions.contains(permission)) {
			return true;
		}
		return false;
	}

	public static Set<Config> getUserPermissionedConfigs(Set<Config> configs,
			Set<String> unPermissionedConfigDetails) {

		// Read-only configs and those whose set lacks both ALL_ACCESS and MODIFY are removed from
		// the caller's own set, with a reason added to unPermissionedConfigDetails for each. The
		// result holds copies of the configs that remain.
		Set<Config> validConfigs = new HashSet<Config>();
		for (Iterator<Config> iterator = configs.iterator(); iterator.hasNext();) {
			Config config = iterator.next();
			if(config.isReadOnly())	{
				unPermissionedConfigDetails.add(config.toString()+" is a Read only config & hence cannot be modified");
				iterator.remove();
				continue;
			}
			String user = ConfigManagerStartup.getInstance().getSessionUser();
			Set<PERMISSION> permissions = config.getPermissions(user);
			if (!(permissions.contains(PERMISSION.ALL_ACCESS) || permissions.contains(PERMISSION.MODIFY))) {
				unPermissionedConfigDetails.add(config.toString() + " : Logged in User do not have sufficient permissions");
				iterator.remove();
			}
		}

		// Copies are taken only after filtering, so the caller's set is left holding the permitted
		// originals.
		for (Config config : configs) {
			validConfigs.add(config.copy());
		}
		return validConfigs;
	}

	public static Set<Config> getUserPrivilegedConfigs(Collection<Config> inputConfigs) {
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		Set<Config> privilegedConfigs = new LinkedHashSet<Config>();
		
		// A null input gives an empty set rather than null.
		if ((inputConfigs == null))	return privilegedConfigs;

		// LinkedHashSet keeps the configs in their input order
		Set<Config> configs = new LinkedHashSet<Config>(inputConfigs);
		
		if (configs != null) {

			// The ALDAVIO user gets every config
			if (user.equalsIgnoreCase("ALDAVIO"))
				return configs;

			// A config whose set is null is left out; one whose set lacks NO_ACCESS is kept even
			// if the set is empty.
			for (Config config : configs) {
				Set<PERMISSION> permissions = config.getPermissions(user);
				if (permissions != null && !permissions.contains(PERMISSION.NO_ACCESS))
					privilegedConfigs.add(config);
			}
			return privilegedConfigs;
		} else {
			return privilegedConfigs;
		}
	}

	/**
	 * Parent permissions are not consulted. A description with a set lacking NO_ACCESS is
	 * included; one with no set only for a aldavio admin.
	 */
	public static ConfigDescriptionCollection getUserPrivilegedConfigDescriptions() {
		ConfigDescriptionCollection privilegedCDs = new ConfigDescriptionCollection();
		String sessionUser = ConfigManagerStartup.getInstance().getSessionUser();
		ConfigDescriptionCollection cc = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();

		// Values of the collection are cast to ConfigDescription, and each kept one is added with
		// a null second argument.
		for (Object o : cc.values()) {
			ConfigDescription cd = (ConfigDescription) o;
			Set<Permissions.PERMISSION> userPermissions = cd.getPermissions(sessionUser, false);
			if (userPermissions != null) {
				if (!userPermissions.contains(PERMISSION.NO_ACCESS))
					privilegedCDs.add(cd, null);
			} else{
				if (ConfigHelper.isAldavioAdmin())
					privilegedCDs.add(cd, null);
			}
		}
		return privilegedCDs;
	}

	/* Returns Permissions of Parent & Child (if any) of a ConfigDescription = ored together	 */
	public static Set<PERMISSION> getPermissions(String user, ConfigDescription configDescription, boolean checkParentPermissions, boolean includeChildPermissions){

		Set<PERMISSION> permissions = new HashSet<PERMISSION>();

		// Only the top description honours checkParentPermissions; descendants are always queried
		// with false.
		Set<PERMISSION> parentPermissions = configDescription.getPermissions(user, checkParentPermissions);
		if(parentPermissions != null)	permissions.addAll(parentPermissions);

		// Descendants are visited depth first and every set is merged, so parent {READ} with child
		// {MODIFY} returns {READ, MODIFY}; a null set adds nothing.
		if(includeChildPermissions && configDescription.hasChildren()){
			for(ConfigDescription childCd : configDescription.getChildren())
				permissions.addAll(getPermissions(user, childCd, false, includeChildPermissions));
		}
		return permissions;
	}
}
