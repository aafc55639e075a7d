/*
 * Pushes values from the user and group configs of one description into its GLOBAL config, or only
 * compares them against it. The constructor rejects an empty selection, takes a copy of the GLOBAL
 * config and refuses selections that have validation errors. When every user and group config of
 * the description is selected, pushToGlobal first lets PropertiesMigrationManager rewrite the
 * global copy from how often each value occurs, and asks before going on. compareSelectedToGlobal
 * then removes from copies of each selected config the properties that match the global or default
 * value, collects the changed copies in configsToBeSaved, shows them for confirmation and saves
 * them on a SaveConfigsSwingWorker behind a blocking dialog. Nothing in the class clears
 * configsToBeSaved, so results stay in it across calls.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.EnvPropertiesConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.migration.PropertiesMigrationManager;
import com.aldavio.configuration.migration.PropertiesMigrationManager.FrequencyInfo;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.SaveConfigsSwingWorker;
import com.aldavio.library.ui.BlockingDialog;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles the Push a Config to Global
 * 
 */
public class PushToGlobalManager {

	private ConfigDescription configDescription;

	private Config globalConfig;

	private Set<Config> configs;

	/**
	 * Collects the global copy, if migration changed it, and each user or group copy that lost
	 * properties; this is the set that is shown and saved.
	 */
	private HashSet<Config> configsToBeSaved = new HashSet<Config>();

	private Component parentComponent;

	private EnvPropertiesConfigManager envPropertiesManager;

	private BlockingDialog saveBlockingdialog;

	/**
	 * Set once in init from comparing selection counts.
	 */
	private boolean hasSelectedAllConfigsUnderCD;

	/**
	 * Maps each property key to a map from each of its values to a FrequencyInfo of the config ids
	 * holding that value; it is filled only on the push path.
	 */
	private Map<String, Map<Object, FrequencyInfo>> propertiesFrequencyMap;

	/**
	 * Constructor
	 */
	public PushToGlobalManager(final ConfigDescription cd, final Set<Config> configs, final Container parentComponent)
			throws Exception {
		// A null or empty selection is rejected before any lookup.
		if (configs == null || configs.isEmpty()) {
			throw new Exception("Please select Configs and proceed");
		}
		this.configs = configs;
		configDescription = cd;
		this.parentComponent = parentComponent;
		// Wraps the factory's config manager; it supplies value equality and is passed to the
		// migration step.
		envPropertiesManager = new EnvPropertiesConfigManager(ConfigManagerFactory.getInstance()
				.getConfigManager());
		init();

	}

	public void pushToGlobal() throws Exception {
		Log.info(getClass().getName(), "pushToGlobal", "Performing Push to global on selected configs");
		if (hasSelectedAllConfigsUnderCD) {
			Log.info(getClass().getName(), "init",
					"All the configs under config description have been selected. Global Config will be modified");
			populatePropertiesFrequencyMap();
			// The question is asked only when migration actually changed the global copy;
			// declining aborts the whole push, including the per-config comparison, so nothing is
			// saved.
			if (modifyGlobalProperties()) {
				int option = JOptionPane.showConfirmDialog(parentComponent,
						"All the configs under config description have been selected. Global Config will be modified. \n Do you want to modify Global Config during push to Global?",
						"Update Global Config?", JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
			}
		}
		// Reached when not all configs were selected, when the global copy was unchanged, or after
		// the user agreed.
		compareSelectedToGlobal(true);
	}

	/**
	 * Also the entry point for comparing only: with isPushToGlobal false, every property equal to
	 * the global value is removed and the global config is not modified.
	 */
	public void compareSelectedToGlobal(final boolean isPushToGlobal) throws Exception {
		performPushToGlobalOnAllConfigs(isPushToGlobal);
		confirmAndSaveChanges(isPushToGlobal);
	}

	/**
	 * Initialises the manager. Copies the Global config and checks the selected Configs for Validation Errors. If any
	 * of them has Validation Error, exeption is thrown
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		Log.info(getClass().getName(), "init", "Initialising Push to Global Manager");
		// The GLOBAL instance of this description is looked up, and the result of copy() is what
		// later steps edit and save.
		globalConfig = ConfigCollectionManager.getInstance().getConfigCollection()
				.lookupByConfigPath(new ConfigPath(configDescription.getKey(), "GLOBAL")).copy();
		// Validation comes before the selection count, so a failing selection throws with that
		// message.
		boolean hasValidationErrors = hasValidationErrors();
		if (hasValidationErrors) {
			throw new Exception(
					"Cannot perform Push to Global : One or more of the selected Config(s) has Validation error(s)");
		}
		hasSelectedAllConfigsUnderCD = hasSelectedAllConfigsUnderConfigDescription();
		Log.info(getClass().getName(), "init", "Initialised Push to Global Manager successfully");
	}

	/**
	 * Finds out if any of the selected Configs has Validation Error
	 */
	private boolean hasValidationErrors() {
		Log.info(getClass().getName(), "hasValidationErrors", "Checking selected configs for Validation errors");
		// Stops at the first config reported as having validation errors.
		for (Config config : configs) {
			if (ConfigEventController.getInstance().hasValidationErrors(config, true)) {
				return true;
			}
		}
		Log.info(getClass().getName(), "hasValidationErrors", "No Validation errors found in selected configs");
		return false;
	}

	/**
	 * Finds if user has selected all the configs under a ConfigDescription
	 * 
	 * @return true if user has selected all the configs under a config description else return false
	 */
	private boolean hasSelectedAllConfigsUnderConfigDescription() {
		Set<Config> allConfigs = ConfigCollectionManager.getInstance().getConfigCollection()
				.lookupByConfigKey(configDescription.getKey());
		Set<Config> userOverriddenConfigs = ConfigHelper.getConfigsUnderGivenNode("Users", allConfigs);
		Set<Config> groupOverriddenConfigs = ConfigHelper.getConfigsUnderGivenNode("Groups", allConfigs);
		// Only configs under the "Users" and "Groups" nodes are counted, and only the counts are
		// compared, not which configs they are; with 3 user and 1 group config, any 4 such
		// selected configs give true, and 0 on both sides, such as a GLOBAL-only selection, also
		// gives true.
		int allUserGroupConfigsUnderCDSize = userOverriddenConfigs.size() + groupOverriddenConfigs.size();

		Set<Config> inputUserOverriddenConfigs = ConfigHelper.getConfigsUnderGivenNode("Users", configs);
		Set<Config> inputGroupOverriddenConfigs = ConfigHelper.getConfigsUnderGivenNode("Groups", configs);
		int inputUserGroupConfigsSize = inputUserOverriddenConfigs.size() + inputGroupOverriddenConfigs.size();

		return allUserGroupConfigsUnderCDSize == inputUserGroupConfigsSize;
	}

	/**
	 * Make a map of property, property's map of [ value of property, users ]. This map helps to find the frequencies of
	 * various values of the perticular property.
	 */
	private void populatePropertiesFrequencyMap() {
		propertiesFrequencyMap = new HashMap<String, Map<Object, FrequencyInfo>>();
		for (Config userOrGroupConfig : configs) {
			// Global configs and ids without "/" are skipped, and null values below are not
			// counted.
			if (userOrGroupConfig.isGlobal() || !userOrGroupConfig.getId().contains("/")) {
				continue;
			}
			for (Config childConfig : userOrGroupConfig.getChildren()) {
				String propertyName = childConfig.getKey();
				Object value = childConfig.getValue();
				if (value == null) {
					continue;
				}
				// Two users with timeout=30 and one with timeout=60 give {timeout: {30: [u1, u2],
				// 60: [u3]}}; values are grouped by their equals and hashCode.
				Map<Object, FrequencyInfo> valueOccurancesMap = propertiesFrequencyMap.get(propertyName);
				if (valueOccurancesMap == null) {
					valueOccurancesMap = new HashMap<Object, FrequencyInfo>();
				}
				FrequencyInfo info = valueOccurancesMap.get(value);
				if (info == null) {
					info = new FrequencyInfo();
				}
				info.addUser(userOrGroupConfig.getId());
				valueOccurancesMap.put(value, info);
				propertiesFrequencyMap.put(propertyName, valueOccurancesMap);
			}
		}
	}

	private boolean modifyGlobalProperties() {
		// Receives the global copy, the frequency map and the size of the whole selection, and
		// edits the global copy.
		PropertiesMigrationManager.updateGlobalProperties(globalConfig, configDescription, propertiesFrequencyMap,
				envPropertiesManager, configs.size(), true);
		// The global copy joins the save set only if its change info reports a modification.
		if (isConfigModified(globalConfig)) {
			configsToBeSaved.add(globalConfig);
			return true;
		}
		return false;
	}

	/**
	 * Compares each client Config with clientGlobal. All sub-elements that are same in clientGlobal and Client have to
	 * removed
	 */
	private void performPushToGlobalOnAllConfigs(final boolean isPushToGlobal) {

		Set<String> updatedConfigKeys = new HashSet<String>();

		// Fetching all the modified or added properties
		if (isPushToGlobal) {
			// In push mode only keys the global copy added or modified can be removed; if
			// migration set global timeout to 30, a user timeout=30 is dropped, but a user value
			// that matches an unchanged global key stays.
			ConfigChangeInfo info = ConfigHelper.getConfigChangeInfo(globalConfig);
			updatedConfigKeys.addAll(info.getAddedConfigs().keySet());
			updatedConfigKeys.addAll(info.getModifiedConfigKeys());
		}

		for (Config config : configs) {
			// don't process Global configs
			if (config.isGlobal() || !config.getId().contains("/")) {
				continue;
			}
			// Each config is edited as a copy, and the copy is kept only if something was removed
			// from it.
			final Config configCopy = config.copy();
			boolean isModified = false;
			Iterator<Config> iterator = configCopy.getChildren().iterator();
			while (iterator.hasNext()) {
				Config childConfig = iterator.next();

				String key = childConfig.getKey();

				Object value = childConfig.getValue();
				ConfigDescription childDescription = configDescription.getChild(key);
				Object globalValue = globalConfig.getValue(key);

				// if global config is null then use the default value
				if (globalValue == null && childDescription != null) {
					globalValue = childDescription.getDefaultValue();
				}
				// The type is null for keys without a child description, and isEqual then gets no
				// type to compare by.
				Class<?> type = childDescription != null ? childDescription.getType() : null;

				// if the values are equal, remove the Config
				if (envPropertiesManager.isEqual(value, globalValue, type)) {
					if ((isPushToGlobal && updatedConfigKeys.contains(key)) || !isPushToGlobal) {
						isModified = true;
						// Removal goes through the iterator because it happens while looping over
						// the copy's children.
						iterator.remove();
					}
				}
			}
			if (isModified) {
				configsToBeSaved.add(configCopy);
			}
		}
	}

	/**
	 * Displays the modified/ added Configs and saves the selected changes
	 * 
	 * @throws Exception
	 * 
	 */
	private void confirmAndSaveChanges(final boolean isPushToGlobal) throws Exception {
		// An empty save set ends the run with a mode-specific notice and no save.
		if (configsToBeSaved.isEmpty()) {
			String message = "There are no properties to be pushed to Global";
			if (!isPushToGlobal) {
				message = "There are no properties to be compared to Global";
			}
			Log.info(getClass().getName(), "confirmAndSaveChanges", message);
			JOptionPane.showMessageDialog(parentComponent, message);
			return;
		}
		ConfigChangeInfoTreeTableViewer viewer = new ConfigChangeInfoTreeTableViewer(configsToBeSaved);
		String confirmationMessage = "Are you sure you want to make the following changes?";
		// Display of only those Configs that have been modified or added.
		int userChoice = JOptionPane.showConfirmDialog(parentComponent, new Object[] { viewer.getConfigTreeTableComponent(),
				confirmationMessage }, "Save changes?", JOptionPane.YES_NO_OPTION);
		if (userChoice == JOptionPane.YES_OPTION) {
			saveChanges(isPushToGlobal);
			Log.info(getClass().getName(), "saveChanges", "Push to Global completed successfully");
		}
	}

	private void saveChanges(final boolean isPushToGlobal) throws Exception {
		Log.info(getClass().getName(), "saveChanges", "Saving changes");
		if (isPushToGlobal) {
			saveBlockingdialog = BlockingDialog.createBlockingDialog(parentComponent,
					"Please Wait, Push to Global in Progress ...", "Push to Global");
		} else {
			saveBlockingdialog = BlockingDialog.createBlockingDialog(parentComponent,
					"Please Wait, Compare to Global in Progress ...", "Compare to Global");
		}
		// The dialog cannot be cancelled. The worker is started first, then showing the dialog is
		// queued on the event thread, so this method returns without waiting for the save.
		saveBlockingdialog.setCancellable(false);
		SaveConfigsSwingWorker worker = new SaveConfigsSwingWorker(configsToBeSaved, configDescription, saveBlockingdialog,
				parentComponent);
		worker.start();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (saveBlockingdialog != null) {
					saveBlockingdialog.setVisible(true);
				}
			}
		});
	}

	/**
	 * Finds if a Config has been modified or added
	 * 
	 * @param globalConfig
	 *            - the Config to be checked
	 * @return - true if modified or added, else false
	 */
	private boolean isConfigModified(final Config globalConfig) {
		// Reports whether the given config has any added or modified properties according to its
		// change info.
		ConfigChangeInfo info = ConfigHelper.getConfigChangeInfo(globalConfig);
		return info.isModified();
	}
}
