/*
 * Turns configuration events into one-line status messages for the preferences UI.
 * createConfigListener builds a listener with handlers for save, delete, rename, assign and
 * unassign events. Each handler drops configs whose description no longer resolves in
 * ConfigCollectionManager, then passes its text to updateStatus, or its filtered user map to
 * updateAssignabilityStatus, both inherited from ConfigStatusBar. Global descriptions are reported
 * by the last segment of their display name rather than by instance id. Save messages also leave
 * out global user configs that belong to a user other than the current one.
 */
package com.aldavio.configuration.ui;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.util.OneToManyMap;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * PreferencesStatusBar: This class is to display the status of the Preferences actions.
 */
public class PreferencesStatusBar extends ConfigStatusBar {

	protected static PreferencesStatusBar instance;

	/**
	 * @param configs
	 * @return set of unique config paths or display names for the given configs
	 */
	private Set<String> getValidConfigPaths(final Set<Config> configs) {
		// A LinkedHashSet keeps the order in which the saved configs are visited and collapses
		// duplicates, so several configs of one global description yield a single name in the
		// message.
		final Set<String> validConfigPaths = new LinkedHashSet<String>();
		for (Config config : configs) {
			// A config whose key no longer resolves to a description, meaning its property was
			// deleted, falls through both branches and is left out of the message.
			ConfigDescription configDescription = ConfigCollectionManager.getInstance()
			.getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
			if (configDescription != null) {
				if (configDescription.isGlobal()) {
					if (GlobalPropertiesManager.isUserConfig(config)) {
						// The id is split on "/" and segment index 2 is compared
						// case-insensitively with the current user; for an id A/B/bob that segment
						// is bob, and a mismatch skips the config.
						String[] nodes = (config.getId()).split("/");
						if (!nodes[2].equalsIgnoreCase(
								ConfigHelper.getCurrentUser())) { // Check for global user config is of current user?
							continue;
						}
					}
					// Global entries are named by the last path of the description's display name,
					// so every global config of one description maps to the same string.
					validConfigPaths.add(ConfigHelper.getConfigDescriptionLastPath(
								ConfigNodeUtil.getDisplayName(configDescription))); //Only retrieve the lastpath of the config
				} else {
					// Non-global configs are reported by their full id.
					validConfigPaths.add(config.getId());
				}
			}
		}
		return validConfigPaths;
	}

	/**
	 * @param key
	 * @return true if configDecription is not null.
	 * false if ConfigDescription is null. (Config property is deleted).
	 * Check to filter out the unassigning and assigning of already removed property.
	 */
	private boolean isValidConfigPath(final String key) {
		// A plain lookup by key; a null result means the property was removed, so events for it
		// are not reported.
		final ConfigDescription configDescription = ConfigCollectionManager.getInstance()
		.getConfigDescriptionCollection().lookupByConfigKey(key);
		if (configDescription != null) {
			return true;
		}
		return false;
	}

	/**
	 * @param userConfigPathMap
	 * @return valid set of configPaths from particular config.
	 */
	private OneToManyMap<String, ConfigPath> getValidUserConfigPathMap(final Set<String> users,
		final OneToManyMap<String, ConfigPath> userConfigPathMap) {
		// The map holds, for each user, only the paths whose description path still resolves.
		final OneToManyMap<String, ConfigPath> validUserConfigPathMap = new OneToManyMap<String, ConfigPath>();
		for (String user : users) {
			Set<ConfigPath> configPaths = userConfigPathMap.get(user);
			for (ConfigPath configPath : configPaths) {
				if (isValidConfigPath(configPath.getConfigDescriptionPath())) {
					// The per-user set is created lazily on the first valid path, so a user whose
					// paths were all filtered out gets no entry at all.
					Set<ConfigPath> configPaths1 = validUserConfigPathMap.get(user);
					if (configPaths1 == null) {
						configPaths1 = new HashSet<ConfigPath>();
						validUserConfigPathMap.put(user, configPaths1);
					}
					configPaths1.add(configPath);
				}
			}
		}
		return validUserConfigPathMap;
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldavio.configuration.ui.ConfigStatusBar#createConfigListener()
	 */
	protected ConfigListener createConfigListener() {
		return new ConfigListenerAdapter() {
			private static final long serialVersionUID = 1L;

			public void configSaved(final SaveConfigEvent saveConfigEvent) {
				Set<Config> savedConfigs = saveConfigEvent.getConfigs();
				// Events with no configs produce no message.
				if (savedConfigs == null || savedConfigs.isEmpty()) {
					return;
				}
				final Set<String> validConfigPaths = getValidConfigPaths(savedConfigs);
				// A message is shown only if at least one config survived filtering; ids A and B
				// give "A,B saved successfully".
				if (validConfigPaths != null && !validConfigPaths.isEmpty()) {
				    updateStatus(StringUtils.join(validConfigPaths, ",") + " saved successfully");
				}
			}

			public void configDeleted(final DeleteConfigEvent deleteConfigEvent) {
				List<String> configsList = new LinkedList<String>();
				final Map<ConfigPath, Set<String>> unassignedUsersMap = deleteConfigEvent.getUnassignedUsersMap();
				// An empty unassigned-users map ends the handler; the map itself is used without a
				// null check.
				if (unassignedUsersMap.isEmpty()) {
					return;
				}
				for (Map.Entry<ConfigPath, Set<String>> entry : unassignedUsersMap.entrySet()) {
					ConfigPath configPath = entry.getKey();
					if (isValidConfigPath(configPath.getConfigDescriptionPath())) {
						ConfigDescription cd = ConfigCollectionManager.getInstance()
						   .getConfigDescriptionCollection().lookupByConfigKey(configPath.getConfigDescriptionPath());
						// A global description whose instance name contains "/Users/" is reported
						// by its display-name last path instead of the instance name; the list is
						// not deduplicated, unlike the save message.
						if (cd != null && cd.isGlobal() && configPath.getInstanceName().contains("/Users/")) {
							configsList.add(ConfigHelper.getConfigDescriptionLastPath(
									ConfigNodeUtil.getDisplayName(cd))); //Only retrieve the lastpath of the config
							continue;
						}
						// Every other valid path is reported by its instance name.
						configsList.add(configPath.getInstanceName());
					}
				}
				if (!configsList.isEmpty()) {
   				    updateStatus(StringUtils.join(configsList, ",") + " deleted successfully");
				}
			}

			public void configRenamed(final RenameConfigEvent renameConfigEvent) {
				final ConfigPath oldPath = renameConfigEvent.getOldPath();
				if (isValidConfigPath(oldPath.getConfigDescriptionPath())) {
					final ConfigDescription configDescription =
						ConfigCollectionManager.getInstance()
								.getConfigDescriptionCollection().lookupByConfigKey(oldPath.getConfigDescriptionPath());
					final String displayName = ConfigNodeUtil.getDisplayName(configDescription);
					// The message reads "D/old renamed to D/new", where D is the display name of
					// the old path's description; nothing is shown if that description is gone.
					updateStatus(displayName + "/" + renameConfigEvent.getOldPath().getInstanceName() + " renamed to "
							+ displayName + "/" + renameConfigEvent.getNewPath().getInstanceName());
				}
			}

			public void configAssigned(final AssignConfigEvent assignEvent) {
				final OneToManyMap<String, ConfigPath> userConfigPathMap = assignEvent.getUserToConfigPathMap();
				Set<String> users = userConfigPathMap.keySet();
				// users is the key set of the unfiltered map, so updateAssignabilityStatus also
				// receives users whose paths were all filtered out.
				OneToManyMap<String, ConfigPath> validUserConfigPathMap = getValidUserConfigPathMap(users, userConfigPathMap);
				updateAssignabilityStatus(validUserConfigPathMap, users, assignEvent);
			}

			public void configUnassigned(final UnassignConfigEvent unassignEvent) {
				final OneToManyMap<String, ConfigPath> userConfigPathMap = unassignEvent.getUserToConfigPathMap();
				Set<String> users = userConfigPathMap.keySet();
				OneToManyMap<String, ConfigPath> validUserConfigPathMap = getValidUserConfigPathMap(users, userConfigPathMap);
				// Same flow as configAssigned, with the unassign event passed on.
				updateAssignabilityStatus(validUserConfigPathMap, users, unassignEvent);
			}
			};
	}

}
