/*
 * Saves a user's preferences as an override holding only what differs from the global config,
 * stored at /Users/<name> under the same config description key, and removes that override when
 * nothing differs. Refreshing runs on a new thread: the effective config for the session user is
 * loaded from the store, compared with the shown one, published through a save event and
 * validated. The single-config refresh asks the user on the Swing thread before replacing local
 * edits; the set refresh does not ask.
 */
package com.aldavio.configuration.preferences;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Manager Class for Configuration Paradigm Preferences
 */
public class ConfigPreferencesManager {

	/**
	 * Attribute keys stripped from a user override before it is saved.
	 */
	private static List<String> DO_NOT_SAVE_ATTRIBUTES_LIST = new ArrayList<String>();

	static {
		DO_NOT_SAVE_ATTRIBUTES_LIST.add("EFFECTIVE_CONFIG");
	}

	public static void saveUserConfig(Config config) throws Exception {
		saveUserConfig(config, ConfigHelper.getCurrentUser());
	}

	/**
	 * A null config is ignored; a missing user name or config manager, an unknown user or a null
	 * key throw before anything is loaded or saved.
	 */
	public static void saveUserConfig(Config config, String userName) throws Exception {

		if (config == null) {
			return;
		}

		if (userName == null) {
			throw new Exception(
					"Cannot perform auto override of User config. Reason : User name not available");
		}

		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();

		if (configManager == null) {
			throw new Exception(
					"Cannot perform auto override of User config. Reason : Config Manager not available");
		}

		if (!isUserPresent(configManager, userName)) {
			throw new Exception(
					"Cannot perform auto override of User config. Reason : User invalid");
		}

		String configDescriptionKey = config.getKey();

		if (configDescriptionKey == null) {
			throw new Exception(
					"Cannot perform auto override of User config. Reason : Config Key is null");
		}

		Config globalConfig = configManager.loadGlobalConfig(configDescriptionKey);

		// With no stored global config, one built from the description's defaults is saved first,
		// so the comparison has a base and later calls find it.
		if (globalConfig == null) {
			ConfigDescription cd = configManager.getConfigDescription(configDescriptionKey);
			globalConfig = GlobalPropertiesManager.getDefaultGlobalConfig(cd);
			//Create a global property file if it does not exist
			configManager.saveConfig(globalConfig);
		}

		//Check for Differences
		ConfigChangeInfo changeInfo = ConfigHelper.getConfigChangeInfo(config, globalConfig);

		//Overriding Config Path
		String id = "/Users" + "/" + userName;

		// For user u1 the path is /Users/u1. When nothing differs from global, an existing
		// override is deleted so the user falls back to global; with none stored nothing happens.
		if (!changeInfo.isModified()) {
			Config userConfig = configManager.loadConfig(new ConfigPath(configDescriptionKey, id));
			if (userConfig == null) {
				return;
			}

			configManager.deleteConfig(new ConfigPath(config.getKey(), id));
			return;
		}

		//User Config to be saved is defined here
		Config userConfig = new Config();
		// Built fresh, so the override holds the config's attributes and only the children that
		// differ, not a full copy.
		userConfig.setKey(configDescriptionKey);
		userConfig.setId(id);
		Map<String, Serializable> attributeMap = new HashMap<String, Serializable>();
		attributeMap.putAll(config.getAttributeMap());

		for (String key : DO_NOT_SAVE_ATTRIBUTES_LIST) {
			attributeMap.remove(key);
		}

		userConfig.setAttributeMap(attributeMap);

		//Compare existing to new and decide which one to retain.
		for (Map.Entry<String, Config> entry : changeInfo.getAddedConfigs().entrySet()) {
			// A child reported as added is put in as is, or as a copy replacing one of the same
			// key already present.
			Config existingChild = userConfig.getChild(entry.getKey());
			if (existingChild == null) {
				userConfig.addChild(entry.getValue());
			}
			else {
				userConfig.removeChild(existingChild);
				userConfig.addChild(entry.getValue().copy());
			}
		}

		for (Map.Entry<String, Config> entry : changeInfo.getRemovedConfigs().entrySet()) {
			userConfig.removeChild(entry.getKey());
		}

		// Both sides of a modified pair are removed before a copy of the value is added, so one
		// child remains for the pair.
		for (Map.Entry<Config, Config> entry : changeInfo.getModifiedConfigs().entrySet()) {
			userConfig.removeChild(entry.getKey());
			userConfig.removeChild(entry.getValue());
			userConfig.addChild(entry.getValue().copy());
		}

		configManager.saveConfig(userConfig);
	}

	private static boolean isUserPresent(IConfigManager configManager, String userName)
			throws Exception {

		// A user exists when any config under /Users has an id equal to the name.
		Set<Config> userConfigs = configManager.loadConfigs("/Users");

		for (Config userConfig : userConfigs) {
			if (userName.equals(userConfig.getId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns at once after starting the worker; only a null config throws to the caller, and
	 * later errors are logged and shown in an error dialog on the Swing thread.
	 */
	public static void refreshConfig(final Config config) throws Exception {

		if (config == null) {
			throw new Exception("Config cannot be null");
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					ConfigDescription cd = ConfigCollectionManager.getInstance()
							.getConfigDescriptionCollection().lookupByConfigKey(config.getKey());

					ConfigManagerStartup startup = ConfigManagerStartup.getInstance();
					String configId = config.getId();
					// Without an id, the last path of the key is used, which needs a non-null key.
					if (configId == null) {
						if (config.getKey() == null) {
							throw new Exception("Config Key is null");
						}
						configId = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
					}
					ConfigPath path = new ConfigPath(config.getKey(), configId);
					Config dbConfig = startup.getConfigManager().loadEffectiveConfig(
							startup.getSessionUser(), cd.getKey());
					// The stored config gets the same id form used above for id-less configs
					// before the two are compared.
					dbConfig.setId(ConfigHelper.getConfigDescriptionLastPath(cd.getKey()));

					if (!ConfigHelper.isEqual(config, dbConfig)) {
						Config dbCacheConfig = ConfigCollectionManager.getInstance()
								.getConfigCollection().lookupByConfigPath(path);

						// Differing from the cached copy as well means the shown config has
						// changes of its own, so the user must agree before they are replaced.
						if (!ConfigHelper.isEqual(config, dbCacheConfig)) {
							// A one-element array carries the dialog result out of the Swing
							// runnable; invokeAndWait blocks this worker until the user answers.
							final int[] retVal = new int[1];
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									retVal[0] = JOptionPane
											.showConfirmDialog(
													null,
													"Config modified. Are you sure you want to refresh ?",
													"Confirm refresh?", JOptionPane.YES_NO_OPTION);
								}
							});

							// Any answer but Yes, including closing the dialog, cancels without
							// validating.
							if (retVal[0] != JOptionPane.YES_OPTION) {
								return;
							}
						}

						// The stored version is published as saved, then validated against its
						// description.
						SaveConfigEvent saveConfigEvent = new SaveConfigEvent(
								ConfigHelper.getCurrentUser(), dbConfig);
						ConfigEventController.getInstance().notifyConfigSaved(
								saveConfigEvent);
						ConfigEventController.getInstance().handleValidationErrors(
								dbConfig, cd);
					}

					// The given config is validated on every path that was not cancelled, whether
					// or not it differed.
					ConfigEventController.getInstance().handleValidationErrors(config, cd);

				} catch (final Exception e) {
					Log.logException(5, e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							UIUtils.showError(e.getMessage(), null);
						}

					});
				}

			}

		}).start();
	}

	/**
	 * Does not prompt; each config whose stored effective version differs is gathered and one save
	 * event fires for them all, even when none differ. An exception on any config stops the rest
	 * and nothing is published.
	 */
	public static void refreshConfig(final Set<Config> configsToBeRefreshed) {

		if ((configsToBeRefreshed == null) || (configsToBeRefreshed.isEmpty())) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					Set<Config> modifiedConfigs = new HashSet<Config>();
					for (Config config : configsToBeRefreshed) {

						ConfigDescription cd = ConfigCollectionManager.getInstance()
								.getConfigDescriptionCollection().lookupByConfigKey(
										config.getKey());

						ConfigManagerStartup startup = ConfigManagerStartup.getInstance();
						String configId = config.getId();
						if (configId == null) {
							if (config.getKey() == null) {
								throw new Exception("Config Key is null");
							}
							configId = ConfigHelper.getConfigDescriptionLastPath(config
									.getKey());
						}
						Config dbConfig = startup.getConfigManager()
								.loadEffectiveConfig(startup.getSessionUser(), cd.getKey());
						dbConfig.setId(ConfigHelper.getConfigDescriptionLastPath(cd.getKey()));

						if (!ConfigHelper.isEqual(config, dbConfig)) {
							modifiedConfigs.add(dbConfig);
						}
					}

					SaveConfigEvent saveConfigEvent = new SaveConfigEvent(
							ConfigHelper.getCurrentUser(), modifiedConfigs);
					ConfigEventController.getInstance().notifyConfigSaved(saveConfigEvent);
					ConfigEventController.getInstance()
							.handleValidationErrors(modifiedConfigs);

				} catch (final Exception e) {
					Log.logException(5, e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							UIUtils.showError(e.getMessage(), null);
						}

					});
				}
			}

		}).start();

	}

	/**
	 * On a load failure, or when no global config is stored, falls back to the config description's
	 * defaults. The config argument is used only in the log message.
	 */
	public static Config getDefaultConfig(ConfigDescription configDescription, Config config) {

		try {
			Config globalConfig = ConfigManagerFactory.getInstance().getConfigManager().loadGlobalConfig(configDescription.getKey());
			return globalConfig != null ? globalConfig : configDescription.getDefaultConfig();
		} catch (Exception e) {
			Log.error("PreferencesDefaultConfigProviderImpl", "getDefaultConfig",
					"Could not load defaults for : " + config.getId() + " , returning Config Description defaults");
			return configDescription.getDefaultConfig();
		}
	}
}
