/*
 * Builds the effective configuration of a user or group for one config description. It layers the
 * user's own override, then the overrides of each group listed in the user's "Groups" child, then
 * the global or instance config. All of these go into a OneToManyMap keyed by property key, whose
 * per-key sets keep insertion order, and the first entry per key becomes a child of a fresh root
 * Config. The same class also checks global and user configs against their descriptions, runs
 * one-shot migrations guarded by stored migration flags, and writes user or group overrides.
 * Config ids encode ownership: "/Users/name", "/Groups/name" or "GLOBAL", and multi-instance ids
 * add a "!instance" suffix, as in "/Users/alice!east".
 */
package com.aldavio.configuration.global;

import com.indigo.utils.Log;
import com.indigo.utils.properties.configuration.PropertyConfiguration;
import com.indigo.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.EnvPropertiesConfigManager;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.OverrideDetails;
import com.aldavio.configuration.migration.ConfigMigrationManager;
import com.aldavio.configuration.migration.PropertiesMigrationManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StringUtils;

import configdescriptor.SystemWidePropertiesConfigDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * All members are static and keep no mutable state; every read and write goes through the
 * IConfigManager returned by ConfigManagerFactory at the time of the call.
 */
public class GlobalPropertiesManager{
	
	/**
	 * Logging source used by some methods, while others pass the literal class name or a method
	 * name instead.
	 */
	private static String	CLASS_NAME	= GlobalPropertiesManager.class.getName();

	/**
	 * Passes an empty instance, so the base layer is the global config rather than an instance
	 * config, and the result's id is the user or group name; this path also applies environment
	 * population.
	 */
	public static Config getEffectiveConfig(String userorGroupName, String key) throws Exception {
		return getEffectiveConfig(userorGroupName, key, "");
	}

	/**
	 * Same lookup as the instance-less overload, but the caller chooses whether
	 * environment-configured values are filled in; the system-wide migration passes false to read
	 * raw server values.
	 */
	public static Config getEffectiveConfig(String userorGroupName, String key, boolean migrateIntelligentVariables)
			throws Exception {
		if (userorGroupName == null) {
			throw new Exception("Cannot retrieve effective config. Reason : user or group name not available");
		}
		if (key == null) {
			throw new Exception("Cannot retrieve effective config. Reason : config description key not available");
		}
		// Filled by getEffectiveConfigStructure only in the user branch, and only with the
		// attributes of the user's own override config; groups and the global config add nothing
		// to it.
		Map<String, Serializable> attributeMap = new HashMap<String, Serializable>();
		OneToManyMap<String, GlobalPropertyConfigObject> effectiveStructureMap = getEffectiveConfigStructure(userorGroupName,
				key, "", attributeMap);
		Config effectiveConfig = getEffectiveConfig(userorGroupName, key, "", effectiveStructureMap, migrateIntelligentVariables);
		// The attributes are copied onto the assembled root after it is built, so they sit
		// alongside the "EFFECTIVE_CONFIG" marker set during assembly.
		for (Entry<String, Serializable> entry : attributeMap.entrySet()) {
			effectiveConfig.addAttribute(entry.getKey(), entry.getValue());
		}
		Log.debug(GlobalPropertiesManager.class.getName(), "getEffectiveConfig", "Effective Config : " + effectiveConfig.toString(true));
		return effectiveConfig;

	}

	public static Config getEffectiveConfig(String userorGroupName, String key, String instance) throws Exception {

		if (userorGroupName == null) {
			throw new Exception("Cannot retrieve effective config. Reason : user or group name not available");
		}
		if (key == null) {
			throw new Exception("Cannot retrieve effective config. Reason : config description key not available");
		}
		Map<String, Serializable> attributeMap = new HashMap<String, Serializable>();
		OneToManyMap<String, GlobalPropertyConfigObject> effectiveStructureMap = getEffectiveConfigStructure(userorGroupName,
				key, instance, attributeMap);
		// Used only for logging; for example key "/Properties/Server" with instance "east" logs as
		// "/Properties/Server|east", and a null or empty instance logs just the key.
		String logKey = StringUtils.notNullOrEmpty(instance) ? key + '|' + instance : key;
		Log.debug(GlobalPropertiesManager.class.getName(), "getEffectiveConfig", "Attempting to load Effectve config : userorGroupName : "
				+ userorGroupName + " | key : " + logKey + "| effectiveStructureMap : " + effectiveStructureMap);
		// This four-argument overload always runs environment population before returning.
		Config effectiveConfig = getEffectiveConfig(userorGroupName, key, instance, effectiveStructureMap);
		for (Entry<String, Serializable> entry : attributeMap.entrySet()) {
			effectiveConfig.addAttribute(entry.getKey(), entry.getValue());
		}
		Log.debug(GlobalPropertiesManager.class.getName(), "getEffectiveConfig", "Effective Config : " + effectiveConfig.toString(true));
		return effectiveConfig;

	}

	/**
	 * A null instance is handled like an empty one by StringUtils.notNullOrEmpty, so the root id
	 * becomes the user or group name and environment population still runs.
	 */
	public static Config getEffectiveConfig(String userorGroupName, String key,
			OneToManyMap<String, GlobalPropertyConfigObject> effectiveStructureMap) throws Exception {
		return getEffectiveConfig(userorGroupName, key, null, effectiveStructureMap);
	}

	/**
	 * Private twin of the public four-argument overload; the only difference is the early return
	 * that skips environment population when migrateIntelligentVariables is false.
	 */
	private static Config getEffectiveConfig(String userorGroupName, String key, String instance,
			OneToManyMap<String, GlobalPropertyConfigObject> effectiveStructureMap, boolean migrateIntelligentVariables) throws Exception {
		if (userorGroupName == null) {
			throw new Exception("Cannot retrieve effective config. Reason : user or group name not available");
		}
		if (key == null) {
			throw new Exception("Cannot retrieve effective config. Reason : config description key not available");
		}
		if (effectiveStructureMap == null) {
			throw new Exception("Cannot retrieve effective config. Reason : effective config structure not available");
		}

		// The marker attribute lets isEffectiveConfig tell an assembled result apart from a stored
		// config.
		Config effectiveConfig = new Config();
		effectiveConfig.addAttribute("EFFECTIVE_CONFIG", true);
		effectiveConfig.setKey(key);
		// A non-empty instance names the root after the instance; otherwise the root carries the
		// user or group name.
		if (StringUtils.notNullOrEmpty(instance)) {
			effectiveConfig.setId(instance);
		} else {
			effectiveConfig.setId(userorGroupName);
		}
		// Each property key contributes exactly one child, and the code expects every key to map
		// to a non-empty set.
		for (String childKey : effectiveStructureMap.keySet()) {
			// Takes the first entry of the key's set; with the LinkedHashSet built by
			// getEffectiveConfigStructure that is the earliest added, so a user value beats a
			// group value, which beats the global value. Example: user Timeout=5, group
			// Timeout=10, global Timeout=30 gives a set [user, group, global] and the result 5.
			Config childConfig = effectiveStructureMap.get(childKey).iterator().next().getConfig();
			// The Config object held in the structure is tagged and attached to the new root
			// directly, with no copy made here.
			childConfig.addAttribute("EFFECTIVE_CONFIG", true);
			effectiveConfig.addChild(childConfig);
		}
		// Stops before environment substitution, so the children keep the values read from
		// storage.
		if (!migrateIntelligentVariables) return effectiveConfig;
		
		// The environment manager wraps the current config manager, and its populate call may
		// return a different Config, so the result is reassigned before it is returned.
		EnvPropertiesConfigManager envManager = new EnvPropertiesConfigManager(ConfigManagerFactory.getInstance().getConfigManager());
		effectiveConfig = envManager.populateEnvironmentConfiguredProperties(effectiveConfig, userorGroupName);
		return effectiveConfig;
	}

	public static Config getEffectiveConfig(String userorGroupName, String key, String instance,
			OneToManyMap<String, GlobalPropertyConfigObject> effectiveStructureMap) throws Exception {
		if (userorGroupName == null) {
			throw new Exception("Cannot retrieve effective config. Reason : user or group name not available");
		}
		if (key == null) {
			throw new Exception("Cannot retrieve effective config. Reason : config description key not available");
		}
		if (effectiveStructureMap == null) {
			throw new Exception("Cannot retrieve effective config. Reason : effective config structure not available");
		}

		Config effectiveConfig = new Config();
		effectiveConfig.addAttribute("EFFECTIVE_CONFIG", true);
		effectiveConfig.setKey(key);
		if (StringUtils.notNullOrEmpty(instance)) {
			effectiveConfig.setId(instance);
		} else {
			effectiveConfig.setId(userorGroupName);
		}
		for (String childKey : effectiveStructureMap.keySet()) {
			Config childConfig = effectiveStructureMap.get(childKey).iterator().next().getConfig();
			childConfig.addAttribute("EFFECTIVE_CONFIG", true);
			effectiveConfig.addChild(childConfig);
		}
		EnvPropertiesConfigManager envManager = new EnvPropertiesConfigManager(ConfigManagerFactory.getInstance().getConfigManager());
		effectiveConfig = envManager.populateEnvironmentConfiguredProperties(effectiveConfig, userorGroupName);
		// The reassigned Config, not necessarily the root built above, is what callers receive.
		return effectiveConfig;
	}

	/**
	 * Insertion order into the map sets the precedence: the owner's override goes in first, then
	 * group overrides (users only), then the global or instance config. Attributes of a user's
	 * override are written into attributeMap as a side effect.
	 */
	private static OneToManyMap<String, GlobalPropertyConfigObject> getEffectiveConfigStructure(String userorGroupName, String key,
			String instance, Map<String, Serializable> attributeMap) throws Exception {

		if (userorGroupName == null) {
			throw new Exception("Cannot retrieve effective config. Reason : user or group name not available");
		}
		if (key == null) {
			throw new Exception("Cannot retrieve effective config. Reason : config description key not available");
		}
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();

		if (configManager == null) {
			throw new Exception("Cannot retrieve effective config. Reason : config manager not available");
		}
		// The anonymous subclass overrides createSet so each key's values keep insertion order;
		// getEffectiveConfig relies on this order to pick the winning layer.
		OneToManyMap<String, GlobalPropertyConfigObject> effectiveConfigStructure = new OneToManyMap<String, GlobalPropertyConfigObject>() {
			private static final long	serialVersionUID	= 1L;

			@Override
			protected Set<GlobalPropertyConfigObject> createSet() {
				return new LinkedHashSet<GlobalPropertyConfigObject>();
			}
		};
		String configId = null;
		// The name is tried as a user first, so if a user and a group share a name, the user
		// branch handles it.
		Config userConfig = configManager.loadConfig(new ConfigPath("/Users", userorGroupName));
		if (userConfig != null) {
			// Example: user "alice" gives "/Users/alice", and with instance "east" the id becomes
			// "/Users/alice!east".
			configId = new StringBuilder("/Users/").append(userorGroupName).toString();
			if (StringUtils.notNullOrEmpty(instance)) {
				configId = getMultiInstanceGlobalConfigId(instance, configId);
			}
			// The override may not exist; a null result adds nothing to the structure and is
			// checked before its attributes are read.
			Config userOverriddenConfig = configManager.loadConfig(new ConfigPath(key, configId));
			addConfigPropertiesToEffectiveConfigStructure(userOverriddenConfig, effectiveConfigStructure);
			if (userOverriddenConfig != null) {
				Map<String, Serializable> userAttributeMap = userOverriddenConfig.getAttributeMap();
				if (MapUtils.isNotEmpty(userAttributeMap)) {
					attributeMap.putAll(userAttributeMap);
				}
			}
			// These two calls must keep this order: group entries have to be added before global
			// entries so that groups take precedence over the global config.
			addUserGroupsPropertiesToEffectiveConfigStructure(key, instance, userConfig, effectiveConfigStructure);
			addGlobalConfigPropertiesToEffectiveConfigStructure(key, instance, effectiveConfigStructure);
			return effectiveConfigStructure;
		}

		/*
		 * No user config exists for the name. Check for a group whose name matches.
		 */

		Config groupConfig = configManager.loadConfig(new ConfigPath("/Groups", userorGroupName));
		// A group name gets its own override and then the global layer; no membership lookup
		// happens here.
		if (groupConfig != null) {
			configId = "/Groups/" + userorGroupName;
			if (StringUtils.notNullOrEmpty(instance)) {
				configId = getMultiInstanceGlobalConfigId(instance, configId);
			}
			Config groupOverriddenConfig = configManager.loadConfig(new ConfigPath(key, configId));
			addConfigPropertiesToEffectiveConfigStructure(groupOverriddenConfig, effectiveConfigStructure);
			addGlobalConfigPropertiesToEffectiveConfigStructure(key, instance, effectiveConfigStructure);
			return effectiveConfigStructure;
		}
		// The name matches neither a user nor a group, so the structure holds only the global or
		// instance properties.
		addGlobalConfigPropertiesToEffectiveConfigStructure(key, instance, effectiveConfigStructure);
		return effectiveConfigStructure;
	}

	/**
	 * Public wrappers that throw away the attribute map, so override attributes are not available
	 * to their callers.
	 */
	public static OneToManyMap<String, GlobalPropertyConfigObject> getEffectiveConfigStructure(String userorGroupName, String key)
			throws Exception {
		return getEffectiveConfigStructure(userorGroupName, key, null, new HashMap<>());
	}

	public static OneToManyMap<String, GlobalPropertyConfigObject> getEffectiveConfigStructure(String userorGroupName, String key,
			String instance) throws Exception {
		return getEffectiveConfigStructure(userorGroupName, key, instance, new HashMap<>());
	}

	/*
	 * Add the children of the global (or instance) config of a CD to the effective config structure
	 */
	private static void addGlobalConfigPropertiesToEffectiveConfigStructure(String key, String instance,
			OneToManyMap<String, GlobalPropertyConfigObject> effectiveConfigStructure) throws Exception {
		// With an instance, the base is the config stored under the description key with the
		// instance name as its id; without one, it is the description's global config.
		try {
			Config globalConfig = null;
			if (StringUtils.notNullOrEmpty(instance)) {
				globalConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(new ConfigPath(key, instance));
			} else {
				globalConfig = ConfigManagerFactory.getInstance().getConfigManager().loadGlobalConfig(key);
			}
			addConfigPropertiesToEffectiveConfigStructure(globalConfig, effectiveConfigStructure);
		} catch (Exception e) {
			Log.error("GlobalPropertiesManager", "addGlobalConfigPropertiesToEffectiveConfigStructure",
					"Cannot load global config for the below key : " + key + " : \n" + e.getMessage());
			// Any load failure is logged and rethrown as a plain Exception carrying only the
			// original message.
			throw new Exception("Cannot retrieve effective config. Reason : " + e.getMessage());
		}
	}

	/**
	 * Group memberships come from the "Groups" child of the user's node; if that child is missing
	 * or its value is not a Collection, no group layer is added.
	 */
	private static void addUserGroupsPropertiesToEffectiveConfigStructure(String configDescriptionKey, String instance, Config userConfig,
			OneToManyMap<String, GlobalPropertyConfigObject> effectiveConfigStructure) throws Exception {
		try {
			IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
			Config child = userConfig.getChild("Groups");
			if (child == null) {
				return;
			}

			Object value = child.getValue();

			if (!(value instanceof Collection)) {
				return;
			}
			Collection<?> groups = (Collection<?>) value;
			for (Object group : groups) {
				// Each member's toString is used as the group name, and groups are visited in the
				// collection's iteration order, so an earlier group wins over a later one for the
				// same key.
				String configId = "/Groups/" + group.toString();
				if (StringUtils.notNullOrEmpty(instance)) {
					configId = getMultiInstanceGlobalConfigId(instance, configId);
				}
				Config groupConfig = configManager.loadConfig(new ConfigPath(configDescriptionKey, configId));
				// Groups that have no override for this description are skipped without error.
				if (groupConfig == null) {
					continue;
				}
				addConfigPropertiesToEffectiveConfigStructure(groupConfig, effectiveConfigStructure);
			}
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getEffectiveGroupConfigStructure",
					"Cannot load group config structure for the below key : " + configDescriptionKey + " : user name : " + userConfig.getId()
							+ "\n" + e.getMessage());
			throw new Exception("Cannot retrieve effective config. Reason : " + e.getMessage());
		}
	}

	/**
	 * A null config is ignored. Each child is stored under its own key, tagged with the parent
	 * config's id as the source; GlobalPropertyConfigObject strips any "!instance" suffix from
	 * that id.
	 */
	private static void addConfigPropertiesToEffectiveConfigStructure(Config config,
			OneToManyMap<String, GlobalPropertyConfigObject> effectiveConfigStructure) {

		if (config == null) {
			return;
		}
		for (Config currentConfigChild : config.getChildren()) {
			effectiveConfigStructure.put(currentConfigChild.getKey(),
					new GlobalPropertyConfigObject(config.getId(), currentConfigChild));
		}
	}

	/**
	 * Returns true only when the marker attribute is a Boolean true; a missing attribute, false,
	 * or a value of any other type such as the String "true" gives false.
	 */
	public static boolean isEffectiveConfig(Config config) {
		Serializable effectiveConfigProperty = config.getAttribute("EFFECTIVE_CONFIG");
		if (effectiveConfigProperty == null) {
			return false;
		}
		if (effectiveConfigProperty instanceof Boolean) {
			return (Boolean) effectiveConfigProperty;
		}
		return false;
	}

	/**
	 * Runs only when all three system properties DB_User, DB_URL and DB_Password are set;
	 * otherwise it returns silently. Failures are logged and not propagated.
	 */
	public static void verifyGlobalConfigs() {
		String dbUser = (System.getProperty("DB_User"));
		String dbUrl = (System.getProperty("DB_URL"));
		String dbPassword = (System.getProperty("DB_Password"));
		if ((dbUser == null) || (dbUrl == null) || (dbPassword == null)) {
			return;
		} else {
			Log.info("GlobalPropertiesManager", "verifyGlobalConfigs", "verifying Global Configs");
			try {
				IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
				verifyGlobalConfigs(configManager);
			} catch (Exception e) {
				Log.error("GlobalPropertiesManager", "verifyGlobalConfigs", "Failed Verifying GLOBAL configs", new Object[] { e.getMessage() });
				return;
			}
		}
	}

	public static void verifyGlobalConfigs(IConfigManager configManager) throws Exception {

		// create missing global configs, otherwise update the children of the existing ones
		List<ConfigDescription> configDescriptions = configManager.loadConfigDescriptions();
		for (ConfigDescription cd : configDescriptions) {
			if (!cd.isGlobal()) {
				continue;
			}
			Config globalConfig = configManager.loadGlobalConfig(cd.getKey());
			if (globalConfig == null) {
				Log.info("GlobalPropertiesManager", "verifyGlobalConfigs", "Global Config doesn't exist for key : " + ConfigNodeUtil.getDisplayName(cd));
				globalConfig = getDefaultGlobalConfig(cd);

				List<ConfigDescription> childCds = cd.getChildren();
				List<String> configsToBeObfuscated = new ArrayList<String>();
				for (ConfigDescription cdesc : childCds) {
					if (cdesc.isObfuscate() && !cdesc.hasEnvironmentSupportPattern()) configsToBeObfuscated.add(cdesc.getKey());
				}
				for (String obfuscateChild : configsToBeObfuscated) {
					Config obfuscateConfig = globalConfig.getChild(obfuscateChild);
					if (obfuscateConfig.getValue() != null) {
						Log.notice("GlobalPropertiesManager", "verifyGlobalConfigs", "Encrypting password...for property "+obfuscateChild);
						// If encryption fails, the failure is logged, the value stays as it was,
						// and the config is still saved below.
						try {
							obfuscateConfig.setValue(ConfigHelper.encrypt((String) obfuscateConfig.getValue()));
						} catch (Exception e) {
							Log.notice("GlobalPropertiesManager", "verifyGlobalConfigs", "Exception while trying to encrypt default passwords");
						}
					}
				}

				configManager.saveConfig(globalConfig);
				Log.info("GlobalPropertiesManager", "verifyGlobalConfigs", "Global Config saved for key : " + ConfigNodeUtil.getDisplayName(cd));
				// Skips the reconcile step, because a freshly built default config already matches
				// its description.
				continue;

			}
			// updateGlobalConfig changes globalConfig in place, so the save below writes those
			// changes.
			boolean isGlobalConfigUpdated = updateGlobalConfig(cd, globalConfig);
			if (isGlobalConfigUpdated) {
				Log.notice(GlobalPropertiesManager.class.getName(), "verifyGlobalConfigs",
						"Global Config saved for key : " + ConfigNodeUtil.getDisplayName(cd));
				configManager.saveConfig(globalConfig);
			}

		}

	}

	/**
	 * Reconciles the stored "/Users" configs with the user set from the config manager. Matched
	 * ids are removed from the set, so the names left over need new configs, and configs whose id
	 * is not a known user are deleted. Example: users {a, b} and configs {a, c} create b and
	 * delete c.
	 */
	public static void verifyUserConfigs(IConfigManager configManager, ConfigDescription userConfigDescription) {
		try {
			Set<String> users = configManager.getAllUsers();
			Set<Config> userConfigs = configManager.loadConfigs("/Users");
			Set<Config> configsToBeAdded = new HashSet<Config>();
			Set<Config> configsToBeDeleted = new HashSet<Config>();
			for (Config userConfig : userConfigs) {
				String id = userConfig.getId();
				// Configs with a null id are neither kept as matches nor deleted.
				if (id != null) {
					if (users.contains(id)) {
						users.remove(id);
					} else {
						configsToBeDeleted.add(userConfig);
					}
				}
			}
			for (String user : users) {
				// New configs take the plain user name as their id, which is the form
				// loadConfig(new ConfigPath("/Users", name)) looks up.
				Config config = ConfigHelper.getDefaultConfig(null, userConfigDescription);
				config.setId(user);
				configsToBeAdded.add(config);
			}
			if (!configsToBeAdded.isEmpty()) {
				Log.info(CLASS_NAME, "verifyUserConfigs", "Creating configs for following users : " + configsToBeAdded);
				configManager.saveConfig(configsToBeAdded);
			}
			if (!configsToBeDeleted.isEmpty()) {
				Log.info(CLASS_NAME, "verifyUserConfigs", "Deleting configs for following users : " + configsToBeDeleted);
				configManager.deleteConfig(ConfigPath.getConfigPaths(configsToBeDeleted));
			}
			// The completion message is logged only when something was created or deleted.
			if (CollectionUtils.isNotEmpty(configsToBeAdded) || CollectionUtils.isNotEmpty(configsToBeDeleted)) {
				Log.info(CLASS_NAME, "verifyUserConfigs", "Verified User Configs Done");
			}
		} catch (Exception e) {
			Log.error(CLASS_NAME, "VerifyUserConfigs", "Failed verifying User Configs : " + e);
		}
	}

	public static void verifyUserConfigs(IConfigManager configManager) {
		try {
			// A missing "/Users" description is turned into an exception that the catch below
			// logs.
			ConfigDescription cd = configManager.getConfigDescription("/Users");
			if (cd == null) {
				throw new Exception("Failed fetching USer ConfigDescriptor");
			}
			verifyUserConfigs(configManager, cd);
		} catch (Exception e) {
			Log.error(CLASS_NAME, "VerifyUserConfigs", "Failed verifying User Configs : " + e);
		}
	}

	/**
	 * Starts from the description's defaults and strips optional children when the description
	 * asks for required properties only. The "GLOBAL" id is the one isGlobalConfig recognises.
	 */
	public static Config getDefaultGlobalConfig(ConfigDescription configDescription) {
		Config globalConfig = ConfigHelper.getDefaultConfig(null, configDescription);
		if (configDescription.addOnlyRequiredPropertiesInDefaultConfig()) {
			globalConfig = removeOptionalFields(globalConfig, configDescription);
		}
		globalConfig.setId("GLOBAL");
		globalConfig.setGlobal(true);
		return globalConfig;
	}

	/**
	 * A missing child is added when it is required, or when the description does not restrict
	 * defaults to required ones. Example: in required-only mode a missing optional child stays
	 * absent while a missing required one is added. Children the description no longer allows are
	 * then removed. Returns true if anything was added or removed.
	 */
	private static boolean updateGlobalConfig(ConfigDescription configDescription, Config globalConfig) {
		Iterator<ConfigDescription> it = configDescription.getChildren().iterator();
		boolean isRequiredPropOnly = configDescription.addOnlyRequiredPropertiesInDefaultConfig();
		ConfigDescription childCd = null;
		boolean isConfigUpdated = false;
		while (it.hasNext()) {
			childCd = it.next();

			if (globalConfig.getChild(childCd.getKey()) == null && (childCd.isRequired() || !isRequiredPropOnly)) {
				// Called with globalConfig as the parent; the following lines read the new child
				// back from globalConfig by its key.
				ConfigHelper.getDefaultConfig(globalConfig, childCd);
				if (childCd.isObfuscate() && !childCd.hasEnvironmentSupportPattern()) {
					Config obfuscateConfig = globalConfig.getChild(childCd.getKey());
					if (obfuscateConfig.getValue() != null) {
						Log.notice("GlobalPropertiesManager", "updateGlobalConfig", "Encrypting password...for property "+childCd.getKey());
						try {
							obfuscateConfig.setValue(ConfigHelper.encrypt((String) obfuscateConfig.getValue()));
						} catch (Exception e) {
							Log.notice("GlobalPropertiesManager", "updateGlobalConfig", "Exception while trying to encrypt default passwords");
						}
					}
				}
				isConfigUpdated = true;
			}

		}
		boolean childrenRemoved = ConfigHelper.removeInvalidChildrenFromConfigObject(globalConfig, configDescription);
		// Taken together with the check above, the result is true when children were added or
		// removed.
		if (childrenRemoved && !isConfigUpdated) {
			isConfigUpdated = childrenRemoved;
		}
		return isConfigUpdated;
	}

	/**
	 * Removal goes through the iterator so that children can be dropped while iterating. Every
	 * child key must have a matching child description, because its isRequired flag is read
	 * without a null check.
	 */
	private static Config removeOptionalFields(Config globalConfig, ConfigDescription cd) {
		Iterator<Config> it = globalConfig.getChildren().iterator();
		while (it.hasNext()) {
			Config child = it.next();
			if (!cd.getChild(child.getKey()).isRequired()) {
				it.remove();
			}
		}
		return globalConfig;
	}

	/**
	 * Substring test on the id, so any id containing "/Users/", including ones with an instance
	 * suffix, counts; a null id throws NullPointerException.
	 */
	public static boolean isUserConfig(Config config) {
		if (config.getId().contains("/Users/")) {
			return true;
		}
		return false;
	}

	public static boolean isGroupConfig(Config config) {
		if (config.getId().contains("/Groups/")) {
			return true;
		}
		return false;
	}

	public static boolean isUserOrGroupConfig(Config config) {
		if (config.getId().contains("/Users/") || config.getId().contains("/Groups/")) {
			return true;
		}
		return false;
	}

	/**
	 * Case-insensitive, so "global" also matches.
	 */
	public static boolean isGlobalConfig(Config config) {
		if (config.getId().equalsIgnoreCase("GLOBAL")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for configs that are neither user nor group configs. Otherwise it returns the
	 * last path segment without any instance suffix; for example "/Users/alice!east" gives
	 * "alice".
	 */
	public static String getUserOrGroupName(Config config) {
		String usrOrGrpName = null;
		if (!isUserConfig(config) && !isGroupConfig(config)) {
			return usrOrGrpName;
		}
		String configId = config.getId();
		if (configId != null && !configId.isEmpty()) {
			return getUserOrGroupName(configId);
		}
		return usrOrGrpName;
	}

	private static String getUserOrGroupName(String configId) {
		String usrOrGrpName = null;
		// Example: "/Users/alice!east" splits into ["", "Users", "alice!east"], and the last
		// element is the one used.
		String[] ids = configId.split("/");
		// An id made only of slashes splits into an empty array and yields null.
		if (ids.length == 0) {
			return usrOrGrpName;
		}
		String id = ids[ids.length - 1];
		// "alice!east" gives "alice"; "!east" gives an empty string; "!" alone splits into nothing
		// and yields null.
		if (id.contains("!")) {
			String[] multiIds = id.split("!");
			if (multiIds.length < 1) {
				return usrOrGrpName;
			}
			return multiIds[0];
		} else {
			usrOrGrpName = id;
		}
		return usrOrGrpName;
	}

	/**
	 * One-shot migration that moves the FIX message cache property out of the system-wide config.
	 * The done flag is stored only after a successful move, so a failed or skipped attempt runs
	 * again on the next call.
	 */
	public static void migrateFixCacheMsgConfigurations() throws Exception {
		boolean isFixMsgCacheMigrated = ConfigMigrationManager.getInstance().isMigrationSuccessful(
				ConfigConstants.MigrationKeys.FIX_MSG_CACHE_MIGRATION.getKey());

		if (isFixMsgCacheMigrated) {
			Log.notice("GlobalPropertiesManager", "migrateFixConfigurations", "Migration of FIX msg cache property already done.");
			return;
		}
		// May create and save a default system-wide config if none is stored.
		Config systemWidePropertiesConfig = getSystemWidePropertiesConfig();

		if (!isFixMsgCacheMigrated) {
			boolean isFixMigratedSuccessful = handleFixMsgCacheMigration(systemWidePropertiesConfig);
			if (isFixMigratedSuccessful) {
				try {
					// A failure to store the flag is only logged, so the move can run again later
					// against the already-moved data.
					ConfigMigrationManager.getInstance().saveMigrationStatus(ConfigConstants.MigrationKeys.FIX_MSG_CACHE_MIGRATION.getKey(), true);
					Log.notice("GlobalPropertiesManager", "migrateFixConfigurations", "Migration completed successfully");
				} catch (Exception e) {
					Log.notice("GlobalPropertiesManager", "migrateFixConfigurations", "Failed saving migration status to DB "
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Uses two flags: the general system-wide migration and the strategy-server password
	 * migration. If the general one is not done, every system-wide property is copied from the
	 * server's effective config; if it is done, only TradeDBPwd and SMFDBPwd are copied. Both
	 * flags are stored as done at the end, even if some properties failed.
	 */
	public static void migrateSystemWideProperties() throws Exception {
		boolean isMigrationSuccessful = ConfigMigrationManager.getInstance().isMigrationSuccessful(
				ConfigConstants.MigrationKeys.SYSTEMWIDE_PROPERTIES_MIGRATION.getKey());
		boolean isPwdMigrated = ConfigMigrationManager.getInstance().isMigrationSuccessful(
				ConfigConstants.MigrationKeys.STRATEGYSERVER_UDFPwds_MIGRATION.getKey());

		if (isMigrationSuccessful && isPwdMigrated) {
			Log.notice("migrateSystemWideProperties", "migrateSystemWideProperties", "Migration of systemwide properties already done.");
			return;
		}
		Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties", "Migrating System wide properties");
		// Passes false so the values are the stored server-level values, without environment
		// substitution.
		Config serverConfig = getEffectiveConfig("server", "/Properties/Server", false);
		if (serverConfig == null) {
			throw new Exception("System wide properties migration failed. Server effective config cannot be null.");
		}
		Set<PropertyConfiguration> systemWidePropConfigurations = new HashSet<PropertyConfiguration>();
		Set<PropertyConfiguration> allSystemWidePropConfigurations = SystemWidePropertyConfigurations.getInstance()
				.getPropertyConfigurations();
		if (!isMigrationSuccessful) {
			systemWidePropConfigurations.addAll(allSystemWidePropConfigurations);
		} else { // Migrate system wide properties password only
			for (PropertyConfiguration propertyConfiguration : allSystemWidePropConfigurations) {
				String propertyKey = propertyConfiguration.getKey();
				propertyConfiguration.isObfuscate();
				// Only the two database password properties are re-copied when the general
				// migration already ran.
				if (propertyKey.equals(SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.TradeDBPwd.getKey())
						|| propertyKey.equals(SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.SMFDBPwd.getKey())) {
					systemWidePropConfigurations.add(propertyConfiguration);
				}
			}
		}
		Config systemWidePropertiesConfig = getSystemWidePropertiesConfig();
		boolean isSystemWideConfigUpdated = false;
		for (PropertyConfiguration property : systemWidePropConfigurations) {
			try {
				Config serverPropertyConfig = serverConfig.getChild(property.getKey());
				// Properties the server config does not carry are left as they are in the
				// system-wide config.
				if (serverPropertyConfig == null) {
					Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties",
							"No property found in serverConfig for the key : " + property.getKey());
					continue;
				}
				Config systemWideChildConfig = systemWidePropertiesConfig.getChild(property.getKey());
				if (systemWideChildConfig != null) {

					// System wide configuration key exists.
					// Migrate server override value to system wide configuration
					if (property.getType() != null) {
						Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties", "In server config, for property "
								+ property.getKey() + " value is " + (property.isObfuscate() ? "******" : serverPropertyConfig.getValue()));
						if (serverPropertyConfig.getValue() != null) {
							PropertiesMigrationManager.setConfigValue(property.getType(), systemWideChildConfig, serverPropertyConfig.getValue());
						} else {
							systemWideChildConfig.setValue(serverPropertyConfig.getValue());
						}
					} else {
						Log.error("GlobalPropertiesManager", "migrateSystemWideProperties", "Could not find type for the following key : "
								+ property.getKey());
						systemWideChildConfig.setValue(serverPropertyConfig.getValue());
					}
					isSystemWideConfigUpdated = true;
				} else {
					// System wide configuration key doesn't exist.
					// Create a System wide configuration for the above property
					Config newConfig = serverPropertyConfig.copy();
					systemWidePropertiesConfig.addChild(newConfig);
					isSystemWideConfigUpdated = true;
				}
			} catch (Exception e) {
				Log.error("GlobalPropertiesManager", "migrateSystemWideProperties",
						"Exception occurred while setting server property value to system wide property" + e.getMessage());
			}
		}

		if (!isPwdMigrated) {
			// The strategy-server step can turn the update flag on but never turns it off, because
			// it starts from the value passed in.
			isSystemWideConfigUpdated = handleStrategyServerMigration(systemWidePropertiesConfig, isSystemWideConfigUpdated);
		}
		if (isSystemWideConfigUpdated) {
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(systemWidePropertiesConfig);
			Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties", "Migrated System wide properties successfully "
					+ systemWidePropertiesConfig.toString(true));
		} else {
			Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties",
					"No migration required. System wide properties were not overridden in server effective config.");
		}

		// Both flags are stored even when nothing needed changing, so later calls return early.
		try {
			ConfigMigrationManager.getInstance().saveMigrationStatus(ConfigConstants.MigrationKeys.SYSTEMWIDE_PROPERTIES_MIGRATION.getKey(), true);
			ConfigMigrationManager.getInstance().saveMigrationStatus(ConfigConstants.MigrationKeys.STRATEGYSERVER_UDFPwds_MIGRATION.getKey(), true);
		} catch (Exception e) {
			Log.error("GlobalPropertiesManager", "migrateSystemWideProperties", "Failed saving migration status to DB " + e.getMessage());
		}
	}

	/**
	 * Copies the system-wide FIX_MSG_CACHE value into the global client and server configs, either
	 * by overwriting an existing child or by adding a copy, then removes it from the system-wide
	 * config. All three configs are saved in one call. Returns true only after that save succeeds.
	 */
	private static boolean handleFixMsgCacheMigration(Config systemWidePropertiesConfig) throws Exception {
		Config fixMsgCacheConfig = systemWidePropertiesConfig.getChild(SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.FIX_MSG_CACHE.getKey());
		Log.notice("GlobalPropertiesManager", "handleFixMsgCacheMigration", "Begin migrating FIX msg cache property from system wide to client/server");
		if (fixMsgCacheConfig == null) {
			Log.notice("GlobalPropertiesManager", "handleFixMsgCacheMigration", "Did not find FIX msg cache property from system wide");
			return false;
		} else {
			Config clientConfig = ConfigManagerFactory.getInstance().getConfigManager().loadGlobalConfig("/Properties/Client");
			Config serverConfig = ConfigManagerFactory.getInstance().getConfigManager().loadGlobalConfig("/Properties/Server");
			// Both the client and the server global config are needed; otherwise nothing is
			// changed and false is returned.
			if (clientConfig != null && serverConfig != null) {
				Config clientFixMsgCacheConfig = clientConfig.getChild(fixMsgCacheConfig.getKey());
				if (clientFixMsgCacheConfig != null) {
					clientFixMsgCacheConfig.setValue(fixMsgCacheConfig.getValue());
				} else {
					clientConfig.addChild(fixMsgCacheConfig.copy());
				}
				Config serverFixMsgCacheConfig = serverConfig.getChild(fixMsgCacheConfig.getKey());
				if (serverFixMsgCacheConfig != null) {
					serverFixMsgCacheConfig.setValue(fixMsgCacheConfig.getValue());
				} else {
					serverConfig.addChild(fixMsgCacheConfig.copy());
				}
				// The removal happens only in memory until the combined save below succeeds.
				systemWidePropertiesConfig.removeChild(fixMsgCacheConfig);
				try {
					ConfigManagerFactory.getInstance().getConfigManager().saveConfig(clientConfig, serverConfig, systemWidePropertiesConfig);
				} catch (Exception e) {
					Log.notice("GlobalPropertiesManager", "handleFixMsgCacheMigration", "Failed saving configuration to DB : {0}", e);
					return false;
				}
				Log.notice("GlobalPropertiesManager", "handleFixMsgCacheMigration",
						"Migrated FIX msg cache configuration from system wide to client/server");
				return true;
			} else {
				Log.notice("GlobalPropertiesManager", "handleFixMsgCacheMigration",
						"Unable to retrieve existing client/server configurations.  Skipping migration.");
				return false;
			}
		}
	}

	/**
	 * Moves password overrides off the client override of "/Users/stratuser". For SMFDBPwd, the
	 * system-wide value is decrypted and compared with the user's value, and a mismatch stores the
	 * user's value, encrypted, in the system-wide config. TradeDBPwd is handled the same way
	 * against the active environment. The user's entries are removed in either case. The user and
	 * environment configs are saved here; the system-wide save is left to the caller and signalled
	 * by the return value.
	 */
	public static boolean handleStrategyServerMigration(Config systemWidePropertiesConfig, boolean isSystemWideConfigUpdated) throws Exception {
		boolean isStratUserConfigUpdated = false;
		boolean isEnvironmentUpdated = false;
		boolean isSystemWideUpdated = isSystemWideConfigUpdated;

		String stratUserConfigName = new StringBuilder("/Users/").append("stratuser").toString();
		Config stratUserConfig = ConfigManagerFactory.getInstance().getConfigManager()
				.loadConfig(new ConfigPath("/Properties/Client", stratUserConfigName));
		// Without a strategy user override there is nothing to move, and the caller's flag is
		// returned unchanged.
		if (stratUserConfig == null) {
			return isSystemWideUpdated;
		}

		String key = SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.SMFDBPwd.getKey();
		Config childConfig = null;
		childConfig = stratUserConfig.getChild(key);
		if (childConfig != null) {
			// The system-wide config must already have an SMFDBPwd child.
			String sysConfigValue = (String) systemWidePropertiesConfig.getChild(key).getValue();
			String stratConfigValue = (String) childConfig.getValue();
			if (sysConfigValue != null)
				sysConfigValue = ConfigHelper.decrypt(sysConfigValue);
			// If the system-wide value is null, nothing is copied, but the user's entry is still
			// removed below.
			if (sysConfigValue != null && !sysConfigValue.equals(stratConfigValue)) {
				systemWidePropertiesConfig.getChild(key).setValue(ConfigHelper.encrypt(stratConfigValue));
				isSystemWideUpdated = true;
			}
			stratUserConfig.removeChild(childConfig);
			Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties", "Removing childConfig from stratUser"
					+ childConfig.getKey());
			isStratUserConfigUpdated = true;
		}

		// The active environment is loaded even when the user has no TradeDBPwd entry.
		Config envConfig = new EnvPropertiesConfigManager(ConfigManagerFactory.getInstance().getConfigManager()).getActiveEnvironment();
		key = SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.TradeDBPwd.getKey();
		childConfig = stratUserConfig.getChild(key);
		if (childConfig != null) {
			String envConfigValue = (String) envConfig.getValue(key);
			String stratConfigValue = (String) childConfig.getValue();
			if (envConfigValue != null)	envConfigValue = ConfigHelper.decrypt(envConfigValue);
			// A mismatch marks the environment for saving; a null environment value leaves it
			// unchanged.
			if (envConfigValue != null && !envConfigValue.equals(stratConfigValue)) {
				envConfig.getChild(key).setValue(ConfigHelper.encrypt(stratConfigValue));
				isEnvironmentUpdated = true;
			}
			stratUserConfig.removeChild(childConfig);
			Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties", "Removing childConfig from stratUser"
					+ childConfig.getKey());
			isStratUserConfigUpdated = true;
		}
		if (isStratUserConfigUpdated) {
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(stratUserConfig);
			Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties", "Migration done for password properties for Strategy server user"
					+ stratUserConfig.toString(true));
		}
		if (isEnvironmentUpdated) {
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(envConfig);
			Log.notice("GlobalPropertiesManager", "migrateSystemWideProperties",
					"Migrated TradeDBPwd from Strategy server user to Environment config " + envConfig.toString(true));
		}
		return isSystemWideUpdated;
	}

	public static Config getSystemWidePropertiesConfig() throws Exception {
		Config systemWideConfig = ConfigManagerFactory.getInstance().getConfigManager()
				.loadSingleInstanceConfig("/Properties/System Wide");
		if (systemWideConfig == null) {
			ConfigDescription systemwideConfigDescription = new SystemWidePropertiesConfigDescriptor().getConfigDescriptions().get(0);
			systemWideConfig = ConfigHelper.getDefaultConfig(null, systemwideConfigDescription);

			List<ConfigDescription> childCds = systemwideConfigDescription.getChildren();
			List<String> configsToBeObfuscated = new ArrayList<String>();
			for (ConfigDescription cdesc : childCds) {
				if (cdesc.isObfuscate() && !cdesc.hasEnvironmentSupportPattern()) configsToBeObfuscated.add(cdesc.getKey());
			}
			for (String obfuscateChild : configsToBeObfuscated) {
				Config obfuscateConfig = systemWideConfig.getChild(obfuscateChild);
				if (obfuscateConfig.getValue() != null) {
					Log.notice(CLASS_NAME, "getSystemWidePropertiesConfig", "Encrypting password for child property :" + obfuscateChild);
					try {
						obfuscateConfig.setValue(ConfigHelper.encrypt((String) obfuscateConfig.getValue()));
					} catch (Exception e) {
						Log.notice(CLASS_NAME, "getSystemWidePropertiesConfig", "Exception while trying to encrypt default passwords");
					}
				}
			}

			Log.notice(CLASS_NAME, "getSystemWidePropertiesConfig", "SystemwideConfig not present in DB. Trying to save SystemwideConfig");
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(systemWideConfig);
			Log.notice(CLASS_NAME, "getSystemWidePropertiesConfig", "SystemwideConfig saved successfully");
		}
		return systemWideConfig;
	}

	/**
	 * Looks up the description by key and reports its multi-instance-global flag.
	 */
	public static boolean isMultiInstanceGlobal(String cdKey) throws Exception {
		ConfigDescription configDescription = ConfigManagerFactory.getInstance().getConfigManager().getConfigDescription(cdKey);
		if (configDescription.isMultiInstanceGlobal()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the id of the given config carries a multi instance suffix ("!").
	 */
	public static boolean isMultiInstanceUserOrGrpConfig(Config config) {
		// A config with a null id makes contains throw; the catch logs that and returns false.
		try {
			if (!config.getId().contains("!")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.error(CLASS_NAME, "isMultiInstanceUserOrGrpConfig",
					"Exception occurred while checking if given config is a multi instance user or group config " + config,
					new Object[] { e.getMessage() });
		}
		return false;
	}

	/**
	 * Checks whether the given config id carries a multi instance suffix ("!").
	 */
	public static boolean isMultiInstanceUserOrGrpConfig(String configId) {
		// No null guard: a null id throws.
		return configId.contains("!");
	}

	/**
	 * Builds "<userOrGroupId>!<instance>"; note that the instance comes first in the arguments.
	 * Example: ("east", "/Groups/ops") gives "/Groups/ops!east".
	 */
	public static String getMultiInstanceGlobalConfigId(String instance, String userOrGroupId) {
		StringBuffer id = new StringBuffer();
		id.append(userOrGroupId);
		id.append("!");
		id.append(instance);
		return id.toString();
	}

	/**
	 * Inverse of getMultiInstanceGlobalConfigId: "/Users/alice!east" gives "/Users/alice". Ids
	 * whose split does not produce exactly two parts, such as "a!b!c" or "a!", are returned
	 * unchanged.
	 */
	public static String getUserOrGrpId(String multiInstanceGlobalId) {
		if (!multiInstanceGlobalId.contains("!")) {
			return multiInstanceGlobalId;
		}
		String[] ids = multiInstanceGlobalId.split("!");
		if (ids.length != 2) {
			return multiInstanceGlobalId;
		}
		return ids[0];
	}

	/**
	 * Returns the instance part, or the whole id when there is no "!" or the split does not give
	 * two parts, so "/Users/alice" comes back as itself rather than null.
	 */
	public static String getInstanceName(String configId) {
		if (!configId.contains("!")) {
			return configId;
		}
		String[] names = configId.split("!");
		if (names.length != 2) {
			return configId;
		}
		return names[1];
	}

	/**
	 * One layer's value for a property key in the effective structure: the child config plus the
	 * id of the config it came from.
	 */
	public static class GlobalPropertyConfigObject {

		private String	sourceConfigID;
		private Config	childConfig;

		public GlobalPropertyConfigObject(String id, Config childConfig) {
			// The instance suffix is stripped so the prefix checks below also work for
			// multi-instance ids; an id such as "GLOBAL" matches neither prefix.
			this.sourceConfigID = getUserOrGrpId(id);
			this.childConfig = childConfig;
		}

		public String getId() {
			return sourceConfigID;
		}

		public boolean isUserConfig() {
			return sourceConfigID.startsWith("/Users/");
		}

		public boolean isGroupConfig() {
			return sourceConfigID.startsWith("/Groups/");

		}

		public Config getConfig() {
			return childConfig;
		}

		@Override
		public String toString() {
			return childConfig + " , Source ID : " + sourceConfigID;
		}

	}
	

	/**
	 * Single-property convenience form; failures are logged with the property name and rethrown
	 * unchanged.
	 */
	public static void overrideConfig(String configDescriptionKey, OverrideDetails details, String propertyName, Object value) throws Exception {
		Map<String, Object> propertyToValueMap = new HashMap<>();
		propertyToValueMap.put(propertyName, value);
		try{
			overrideConfig(configDescriptionKey, details, propertyToValueMap);
		}catch(Exception e){
			Log.error(CLASS_NAME, "overrideConfig", "Failed to override property "+propertyName, e);
			throw e;
		}
		
	}
	
	/**
	 * Passes a null instance, which validation rejects for multi-instance global descriptions.
	 */
	public static void overrideConfig(String configDescriptionKey, OverrideDetails details, Map<String, Object> propertyToValueMap) throws Exception{
		overrideConfig( configDescriptionKey,  details,  propertyToValueMap, null);
		
	}

	/**
	 * Override configuration properties for the users or groups given in the override details. Properties that are
	 * already overridden or not defined are logged and skipped.
	 * 
	 * @param configDescriptionKey
	 *            = key of config description for which the override needs to be set
	 * @param details
	 *            = Override details of user or group name
	 * @param propertyToValueMap
	 *            = map of values which needs to be set for particular property , eg property name vs value
	 * @param instanceName
	 *            = instance name, required for multi instance global config descriptions
	 * @throws Exception
	 *             <ul>
	 *             <li>In case of empty or Null user or group names or property map
	 *             <li>if config description is not available
	 *             <li>if the instance name is missing for a multi instance global config description
	 *             <li>if the parent config is not available
	 *             </ul>
	 */
	
	public static void overrideConfig(String configDescriptionKey, OverrideDetails details, Map<String, Object> propertyToValueMap,
			String instanceName) throws Exception {
		// Order of steps: validate the inputs, load the base (global or instance) config, take the
		// description's default config, then handle each name. Names not known to the config
		// manager are logged and skipped. Each name is saved on its own, so an exception part-way
		// leaves the earlier names saved.
		Log.notice(CLASS_NAME, "overrideConfig", "Attempting to Override config - configDescriptionKey : " + configDescriptionKey
				+ "| OverrideDetails " + details + "| propertyToValueMap : " + propertyToValueMap + "| instanceName : " + instanceName);
		ConfigDescription configDescription = null;
		Set<String> userOrGroupNames = details.getNames();
		boolean isUser = !details.isGroup();
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
		configDescription = validateOverridenConfig(userOrGroupNames, propertyToValueMap, configDescriptionKey, instanceName);
		Config parentConfig = getParentConfig(configDescription, instanceName);
		Config defaultConfig = configDescription.getDefaultConfig();
		// The isGroup flag in the details picks whether names are checked against users or groups.
		Set<String> validUserGroups = isUser ? configManager.getAllUsers() : configManager.getAllGroups();
		Config userConfig = null;
		for (String userOrGroupName : userOrGroupNames) {
			if (!validUserGroups.contains(userOrGroupName)) {
				Log.error(CLASS_NAME, "overrideUserConfig", "The userName or group name passed is not valid" + userOrGroupNames);
				continue;
			}
			if (isUser) {
				userConfig = getExistingOverridenConfig(configDescription.getKey(), "/Users/",
						configDescription.isMultiInstanceGlobal(), userOrGroupName, instanceName);
			} else {
				userConfig = getExistingOverridenConfig(configDescription.getKey(), "/Groups/",
						configDescription.isMultiInstanceGlobal(), userOrGroupName, instanceName);
			}
			Config configToSave = null;
			// An existing override only gains properties it does not have yet; otherwise a new
			// override config is built.
			if (userConfig != null) {
				Log.info(CLASS_NAME, "overrideUserConfig", "User or Group name is already overrideb.Adding Properties");
				configToSave = getExistingOverriddenConfigWithNewProperties(configDescription, userOrGroupName, propertyToValueMap,
						userConfig, defaultConfig, parentConfig);
			} else {
				configToSave = getNewOverriddenConfig(configDescription, userOrGroupName, propertyToValueMap, parentConfig, defaultConfig,
						isUser);
			}
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(configToSave);
			Log.notice(CLASS_NAME, "overrideConfig", "Saved Overriden COnfig Successfuly , configToSave : " + configToSave);
		}
	}

	/**
	 * Builds the owner id, for example "/Users/alice", or "/Users/alice!east" for multi-instance
	 * descriptions, and loads that override under the description key. A missing override comes
	 * back as null.
	 */
	private static Config getExistingOverridenConfig(String configDescriptionKey, String usersOrGroupConfigPrefix, boolean isMultiInstance,
			String userOrGroupName, String instanceName) throws Exception {
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
		String name = null;
		if (isMultiInstance) {
			name = new StringBuilder(usersOrGroupConfigPrefix).append(userOrGroupName).append("!").append(instanceName).toString();
		} else {
			name = new StringBuilder(usersOrGroupConfigPrefix).append(userOrGroupName).toString();
		}
		return configManager.loadConfig(new ConfigPath(configDescriptionKey, name));
	}

	/**
	 * Existing keys are never changed, only logged. A missing key takes its child from the
	 * description's default config and sets the value there. If the default config has no such
	 * child, a copy of the base config's child is used, which covers properties that exist only in
	 * the base config. Keys found in neither are logged and skipped.
	 */
	private static Config getExistingOverriddenConfigWithNewProperties(ConfigDescription configDescription, String userOrGroupName,
			Map<String, Object> propertyToValueMap, Config userConfig, Config defaultConfig, Config parentConfig) throws Exception {

		for (Entry<String, Object> entry : propertyToValueMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (userConfig.getChild(key) == null) {
				Config childConfig = defaultConfig.getChild(key);
				Config udf = null;
				if (childConfig != null) {
					childConfig.setValue(value);
					userConfig.addChild(childConfig);
				} else {
					udf = parentConfig.getChild(key);
					if (udf != null) {
						Config udfCopy = udf.copy();
						udfCopy.setValue(value);
						userConfig.addChild(udfCopy);
					}
				}
				if (childConfig == null && udf == null) {
					Log.error(CLASS_NAME, "overrideUserConfig", "no  such property " + key + " is defined for user :" + userOrGroupName);
				}
				continue;
			}
			Log.error(CLASS_NAME, "overrideUserConfig", "property" + key + " already overriden for user :" + userOrGroupName);
		}
		return userConfig;
	}

	/**
	 * Builds a new override under the description key, resolving each property the same way as for
	 * an existing override, then sets the owner id with "/Users/" or "/Groups/" and, for
	 * multi-instance descriptions, a "!" suffix.
	 */
	private static Config getNewOverriddenConfig(ConfigDescription configDescription, String userOrGroupName,
			Map<String, Object> propertyToValueMap, Config parentConfig, Config defaultConfig, boolean isUser) throws Exception {
		Config newConfig = new Config();
		newConfig.setKey(configDescription.getKey());
		for (Entry<String, Object> entry : propertyToValueMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			Config childConfig = defaultConfig.getChild(key);
			Config udf = null;
			if (childConfig != null) {
				childConfig.setValue(value);
				newConfig.addChild(childConfig);
			} else {
				udf = parentConfig.getChild(key);
				if (udf != null) {
					Config udfCopy = udf.copy();
					udfCopy.setValue(entry.getValue());
					newConfig.addChild(udfCopy);
				}
			}

			if (childConfig == null && udf == null) {
				Log.error(CLASS_NAME, "overrideUserConfig", "no  such property " + key + " is defined for user :" + userOrGroupName);
			}
		}
		String nodeName = null;

		Config nodeConfig = newConfig;
		if (isUser) {
			nodeName = "/Users/" + userOrGroupName.toString();
		} else {
			nodeName = "/Groups/" + userOrGroupName.toString();
		}
		if (configDescription.isMultiInstanceGlobal()) {
			// The suffix is the base config's id, taken from the config getParentConfig loaded
			// with the instance name.
			nodeName = getMultiInstanceGlobalConfigId(parentConfig.getId(), nodeName);
		}
		nodeConfig.setId(nodeName);
		return nodeConfig;
	}

	/**
	 * The base is the instance config for multi-instance global descriptions and the global config
	 * otherwise; a missing base aborts the whole override.
	 */
	private static Config getParentConfig(ConfigDescription configDescription, String instanceName) throws Exception {
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
		Config parentConfig = null;
		if (configDescription.isMultiInstanceGlobal()) {
			parentConfig = configManager.loadConfig(new ConfigPath(configDescription.getKey(), instanceName));
		} else {
			parentConfig = configManager.loadGlobalConfig(configDescription.getKey());
		}
		if (parentConfig == null) {
			throw new Exception("Failed retrieving parent config, for ConfigDescreiption : " + configDescription.getKey() + ", instanceName : "
					+ instanceName);
		}
		return parentConfig;
	}

	/**
	 * Checks run in order: empty names, empty property map, unknown description, then a null
	 * instance for a multi-instance global description. An empty-string instance passes the last
	 * check.
	 */
	private static ConfigDescription validateOverridenConfig(Set<String> userOrGroupNames, Map<String, Object> propertyToValueMap,
			String configDescriptionKey, String instanceName) throws Exception {

		if (CollectionUtils.isEmpty(userOrGroupNames)) {
			Log.error(CLASS_NAME, "overrideUserConfig", "user or group name cannot be empty");
			throw new Exception("user or group names cannot be empty");
		}

		if (MapUtils.isEmpty(propertyToValueMap)) {
			Log.error(CLASS_NAME, "overrideUserConfig", "Property map cannot be empty.Cannot create new instance without overriding children");
			throw new Exception("Property map cannot be empty.Cannot create new instance without overriding children");
		}
		ConfigDescription configDescription = ConfigManagerFactory.getInstance().getConfigManager().getConfigDescription(configDescriptionKey);
		if (configDescription == null) {
			throw new Exception("Failed retrieveing config description for Key : " + configDescriptionKey);
		}
		if (configDescription.isMultiInstanceGlobal() && instanceName == null) {
			Log.error(CLASS_NAME, "overrideUserConfig", "Please provide the instance name to be overriden");
			throw new Exception("For Global Multi Instance, Please provide the instance name to be overriden");
		}
		return configDescription;
	}
}
