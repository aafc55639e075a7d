/*
 * Lets a user import configs from an XML file chosen in a dialog. The chooser repeats until a
 * valid XML file is picked or the user cancels, and the file's configs come back grouped by config
 * description key. Each config is then checked for permission, key match, user existence and
 * validation, and sorted into new or existing, with failure reasons gathered per key. After the
 * user confirms a summary, the accepted configs and their assigned users go to a background save
 * worker while a blocking dialog is shown.
 */
package com.aldavio.configuration.preferences.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.action.ConfigAction;
import com.aldavio.configuration.ui.action.ConfigActionUtils;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.LinkedOneToManyMap;
import com.aldavio.configuration.util.importexport.ConfigCollectionWrapper;
import com.aldavio.configuration.util.importexport.ConfigImportExportGUIUtility;
import com.aldavio.configuration.util.importexport.ConfigImportExportUtility;
import com.aldavio.configuration.util.importexport.PreferencesSaveConfigs;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class PreferencesGUIImportAction extends ConfigAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Field initializers run in declaration order, so the config manager is fetched before the two
	 * utilities below are built from it.
	 */
	private IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
	private ConfigImportExportUtility utility = ConfigImportExportUtility.getInstance(configManager);
	private ConfigImportExportGUIUtility gUtility = ConfigImportExportGUIUtility.getInstance(configManager);

	public PreferencesGUIImportAction(ConfigMutableTreeNode configMutableTreeNode) {
		// Wraps the single node in a one-element array so both constructors share the same setup.
		this(new ConfigMutableTreeNode[] { configMutableTreeNode });
	}

	public PreferencesGUIImportAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
		// Registers the action under the IMPORT_XML id with the "Import" label and the import
		// icon.
		super(configMutableTreeNodes, ConfigActionUtils.ActionId.IMPORT_XML.toString(), "Import", IconsFactory
				.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.IMPORT_CONFIG.toString()));
		putValue(Action.SHORT_DESCRIPTION, "Import from a XML file");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The superclass handling runs first; the inherited parent component then serves as owner
		// for every dialog of the import.
		super.actionPerformed(e);
		importConfigsFromXml(parent);
	}

	/**
	 * Picks the file, reads it and hands its grouped configs on; returns silently on cancel or
	 * when nothing could be read.
	 */
	public void importConfigsFromXml(Component parent) {

		File importFile = null;
		try {
			// A null file means the user cancelled, so the method returns; a non-XML file shows an
			// error and reopens the chooser; only a valid file breaks out of the loop.
			while(true) {
				//choose a xml file 		
				importFile = gUtility.chooseImportFile(parent);
				if (importFile == null) {
					return;
				}
				// display error message for a non xml file 
				else if (!gUtility.isValidXmlFile(importFile)) {
					UIUtils.showError("Incorrect file type selected: " + importFile + "\nPlease select the valid .xml file", parent);
					continue;
				}
				break;
			}				
			// Read the xml file and loads the data into bean objects 
			ConfigCollectionWrapper configCollection = utility.getAllConfigs(importFile);
			// A null collection ends the import quietly, without an error dialog.
			if (configCollection == null) {
				return;
			}
			OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = configCollection.getAllExtendedConfigsMap();
			importConfigs(allExtendedConfigsMap, importFile, parent);
		} catch (Exception ex) {
			Log.logException(5, ex);
			UIUtils.showError(ex.getMessage(), parent);
			return;
		}
	}

	/** Validate configs */
	@SuppressWarnings("unchecked")
	private void importConfigs(OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap, File importFile, Component parent) {

		// Contains all configsdescriptions-list of New Configs which needs to be imported
		OneToManyMap<String, Config> allNewConfigsMap = new LinkedOneToManyMap<String, Config>();
		// Contains all configsdescriptions-list of Existing Configs which needs to be updated
		OneToManyMap<String, Config> allExistingConfigsMap = new LinkedOneToManyMap<String, Config>();

		// Contains ConfigPath-List(Configdescriptions-list of New and Existing Configs) which needs to be updated, rendered
		OneToManyMap<String, Config> allConfigsMap = new LinkedOneToManyMap<String, Config>();
		// Keyed by ConfigPath(description key, config id) and filled for each config that reaches
		// validateConfig and carries a non-empty list of assigned users.
		OneToManyMap<ConfigPath, String> configToUsersMap = new OneToManyMap<ConfigPath, String>();
		// Failure reasons per description key; this is what the confirmation dialog reports as
		// failed.
		OneToManyMap<String, String> failedAllConfigReasons = new LinkedOneToManyMap<String, String>();
		// Loaded at most once, and only when a config under the "/Users" description needs its id
		// checked.
		Set<String> users = null;

		try {
			String user = ConfigManagerStartup.getInstance().getSessionUser();
			Set<String> failedConfigReasons = null;
			Set<Config> existingConfigs = null;
			Set<Config> newConfigs = null;
			// A null map returns before any confirmation is shown.
			if (allExtendedConfigsMap == null) {
				return;
			}
			//loop data , new config's & existing config's is segregated
			// differentials are obtained and List of new & existing configs are add-up.
			for (String configDescKey : allExtendedConfigsMap.keySet()) {
				// A fresh set per key keeps one key's reasons out of another key's report.
				failedConfigReasons = new LinkedHashSet<String>();
				ConfigDescription cd = null;
				try {
					// If the lookup throws or returns null, the whole key is skipped and only
					// logged, so it does not appear among the failures.
					cd = (ConfigDescription) ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByKey(configDescKey);
				} catch (Exception e) {					
					Log.error(this.getClass().getName(),"importConfigs","Unable to load ConfigDescription with Key: " + configDescKey,e);
					continue;
				}
				// verify the config configdescription
				if(cd == null){
					Log.error(this.getClass().getName(),"importConfigs",	"Failed fetching configDescription from collection : " + configDescKey);	
					continue;
				}									
				// verify the import permission of the logged in user
				Set<Permissions.PERMISSION> permissions = cd.getPermissions(user, true);
				boolean hasImportPermission = permissions != null
						&& (permissions.contains(Permissions.PERMISSION.ALL_ACCESS) || permissions.contains(Permissions.PERMISSION.CREATE));
				if (!hasImportPermission) {
					String message = "Logged in user : " + user + ", has no permissions to import configs for " + configDescKey;
					Log.error(this.getClass().getName(),"importConfigs",	message);	
					failedConfigReasons.add("Cannot import config's : " + message);
					failedAllConfigReasons.put(configDescKey, failedConfigReasons);
					// Skipping here means the reasons for this key are stored only by the put
					// above, not again at the end of the loop.
					continue;
				}
				// Fresh sets per key, so each key's new and existing configs are stored
				// separately.
				existingConfigs = new LinkedHashSet<Config>();
				newConfigs = new LinkedHashSet<Config>();
				for (ExtendedConfig extConfig : allExtendedConfigsMap.get(configDescKey)) {
					Config config = extConfig.getConfig();
					// The key comparison ignores case; on a mismatch only the config id is
					// recorded as the reason.
					if (!config.getKey().equalsIgnoreCase(configDescKey)) {
						String message = importFile.getAbsolutePath() + "xml " + config.getKey() + " config properties doesn't match the given configdescription " + configDescKey;
						Log.error(this.getClass().getName(),"importConfigs",	message);	
						failedConfigReasons.add(config.getId());
						continue;
					}
					// verify is there is any user is importing and if yes then check whether that user is in the vlaid user-list.
					if("/Users".equalsIgnoreCase(cd.getKey()) ) {
						if(users == null) {
							users = gUtility.getUsers();								
						}
						if(!users.contains(config.getId())) {
							String message = config.getId() + ": User doesn't exist in the system";
							Log.error(this.getClass().getName(),"importConfigs",	message);	
							failedConfigReasons.add(config.getId() + ": User doesn't exist in the system");
							continue;
						}
					}
					// Adds the config to exactly one of existingConfigs or newConfigs, or adds a
					// reason instead.
					validateConfig(config, cd, failedConfigReasons, existingConfigs, newConfigs);
					// Assigned users are recorded here whatever the validation outcome.
					if (extConfig.getAssignedUsers() != null && !extConfig.getAssignedUsers().isEmpty()) {
						configToUsersMap.put(new ConfigPath(config.getKey(), config.getId()), extConfig.getAssignedUsers());
					}
				}
				// New configs go into both the confirmation map and the save map.
				if(!newConfigs.isEmpty()) {
					allNewConfigsMap.put(configDescKey, newConfigs);
					allConfigsMap.put(configDescKey, newConfigs);
				}
				if(!existingConfigs.isEmpty()) {
					allExistingConfigsMap.put(configDescKey, existingConfigs);
					// When the key already holds new configs, a combined set is rebuilt with new
					// configs first; for example 2 new and 1 existing give one entry of 3 configs.
					if(allConfigsMap.containsKey(configDescKey)){
						Set<Config> configs = new LinkedHashSet<Config>();
						configs.addAll(allConfigsMap.get(configDescKey));
						allConfigsMap.remove(configDescKey);
						configs.addAll(existingConfigs);
						allConfigsMap.put(configDescKey, configs);
					}
					else{
						allConfigsMap.put(configDescKey, existingConfigs);
					}
				}
				// Only keys with at least one reason are reported as failed.
				if(!failedConfigReasons.isEmpty()){
					failedAllConfigReasons.put(configDescKey, failedConfigReasons);
				}
			}
		} catch (Exception ex) {
			Log.logException(5, ex);
			UIUtils.showError(ex.getMessage(), parent);
			return;
		}
		// Shows new, existing and failed configs under the "import" verb; a false result means the
		// user declined and nothing is saved.
		if (!ConfigImportExportGUIUtility.importExportConfirmAction(allNewConfigsMap,
				allExistingConfigsMap,failedAllConfigReasons, null, "import", parent)) {
			return;
		}
		// Only the merged new-plus-existing map is saved, together with the assigned users.
		importXMLData(allConfigsMap, configToUsersMap, importFile, parent);

	}

	/**
	 * Decides whether the config is new or existing by looking it up under (description key, id);
	 * a blank id or a failed lookup makes it new. Validation errors add one reason string and keep
	 * the config out of both sets.
	 */
	private void validateConfig(Config config, ConfigDescription configDesc, Set<String> failedConfigReasons, Set<Config> existingConfigs, Set<Config> newConfigs) {
		String id = config.getId();
		boolean isExistingConfig = false;
		Config existingConfig = null;
		if (StringUtils.notNullOrEmpty(id)) {
			ConfigPath path = new ConfigPath(configDesc.getKey(), id);
			try {
				existingConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);
			} catch (Exception e) {
				Log.error(ConfigImportExportGUIUtility.class.getName(),	"validateConfig","Unable to load Config with path: " + path,e);
			}				
		}
		if (existingConfig != null) {
			isExistingConfig = true;
		}
		// perform config validation
		ConfigEventController eventController = ConfigEventController.getInstance();
		// Clears earlier errors first, so markers from a previous run do not count against this
		// one.
		eventController.clearValidationError(config, true);
		eventController.validateSaveConfig(config, configDesc);
		// When the event controller reports errors, the reason is its display-path map, extended
		// with one entry per descendant that ConfigImportExportUtility flags, keyed by display
		// key.
		if(eventController.hasValidationErrors(config, true)) {
			Map<String, String> validationMap = new LinkedHashMap<String, String>();
			if(ConfigImportExportUtility.hasValidationErrors(config, true)) {
				validationMap.putAll(eventController.getValidationMapWithDisplayPath(config));
				for(Config childConfig : config.getAllDescendents()) {
					if(ConfigImportExportUtility.hasValidationErrors(childConfig)) {
						validationMap.put(ConfigHelper.getConfigDisplayKey(childConfig, configDesc.getChild(childConfig.getKey()), null), ConfigImportExportUtility.getValidationMessage(childConfig));
					}
				}
				failedConfigReasons.add(validationMap.toString());
				
			}
			else {
				failedConfigReasons.add(eventController.getValidationMapWithDisplayPath(config).toString());
			}
			// Clears the errors again so the rejected config keeps no validation markers after the
			// check.
			eventController.clearValidationError(config, true);	
			return;
		}
		else {
			// With no controller errors but utility errors, only descendants are listed, keyed by
			// unique config key; if none of them is flagged, the reason is the empty map text
			// "{}".
			if(ConfigImportExportUtility.hasValidationErrors(config, true)) {
				Map<String, String> validationMap = new LinkedHashMap<String, String>();
				for(Config childConfig : config.getAllDescendents()) {
					if(ConfigImportExportUtility.hasValidationErrors(childConfig)) {
						validationMap.put(ConfigHelper.getUniqueConfigKey(childConfig, null), ConfigImportExportUtility.getValidationMessage(childConfig));
					}
				}
				failedConfigReasons.add(validationMap.toString());
				return;
			}
		}
		// Only configs with no errors from either source get this far.
		if(isExistingConfig) {
			existingConfigs.add(config);
		} else {
			newConfigs.add(config);
		}	
	}

	/** save all imported configs */
	private void importXMLData(OneToManyMap<String, Config> allConfigsMap, OneToManyMap<ConfigPath, String> configToUsersMap, File importFile, Component parent) {

		// The dialog is made non-cancellable and handed to the worker along with the maps, parent
		// and file.
		final BlockingDialog saveBlockingdialog = BlockingDialog.createBlockingDialog(parent,
				"Please Wait, Import Configs in Progress ...", "Importing Configs");
		saveBlockingdialog.setCancellable(false);
		// create and start the worker thread
		PreferencesSaveConfigs worker = new PreferencesSaveConfigs(allConfigsMap, configToUsersMap, saveBlockingdialog, parent, importFile);
		worker.start();

		/* Show the dialog after the worker has been started */
		SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Showing the dialog is queued on the Swing event thread, so this method
						// returns right after starting the worker.
						if (saveBlockingdialog != null) {
							saveBlockingdialog.setVisible(true);
						}
					}
				});
	}
}
