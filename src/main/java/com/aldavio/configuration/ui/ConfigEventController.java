/*
 * Coordinates the config editor's add, duplicate, rename, delete, save, refresh, assign and
 * unassign actions. It checks the session user's permissions and read-only flags, then hands the
 * work to the config manager or fires matching events to registered UI listeners. Most actions
 * compare two collections from the collection manager: the GUI collection, which holds what the
 * editor shows, and the DB-cache collection, which holds committed configs; refresh also compares
 * them with configs freshly loaded from the manager. Validation results build up in two keyed
 * maps, one filled by this class's own checks and one by external callers, each paired with a map
 * from config key to display path. Set saves and persisting deletes, duplicates and renames run on
 * new threads and report back through a StatusListener or through dialogs queued on the Swing
 * event thread.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.EnvPropertiesConfigManager;
import com.aldavio.configuration.IConfigDescriptionValidator;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IPropertyValidator;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.DuplicateConfigEvent;
import com.aldavio.configuration.event.ErrorConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.editor.DisplayNameValidator;
import com.aldavio.configuration.ui.editor.MultiInstanceGlobalConfigDescriptionValidator;
import com.aldavio.configuration.ui.editor.MultipleInstanceChildValidator;
import com.aldavio.configuration.ui.editor.ValueProviderValidator;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.BlockingStatusListener;
import com.aldavio.library.util.ExceptionCollection;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.StringUtils;
import com.aldavio.library.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.UnhandledException;

/**
 * Process-wide singleton reached through getInstance. Its validation maps and listener lists are
 * shared by every caller, including the threads its own methods start.
 */
public class ConfigEventController {
	private static ConfigEventController instance;
	/**
	 * Text of the exit confirmation dialog; setOptionPaneMessage can replace it.
	 */
	private String optionPaneMessage = "Exit Config Viewer";
	
	/**
	 * Synchronized list, yet the notify methods still lock it explicitly, because iterating or
	 * copying a synchronizedList is atomic only while its monitor is held.
	 */
	private List<ConfigUIListener> listenerList = Collections.synchronizedList(new ArrayList<ConfigUIListener>());
	private List<ConfigSelectionListener> configSelectionListenerList = Collections.synchronizedList(new ArrayList<ConfigSelectionListener>());
	
	/**
	 * Unique config key (from ConfigHelper.getUniqueConfigKey) mapped to the message from this
	 * class's own checks. Because it is a ConcurrentHashMap, a null key or a null message throws
	 * NullPointerException.
	 */
	private Map<String, String> validationMap = new ConcurrentHashMap<String, String>();
	/**
	 * Same keys as validationMap, mapped to the display path shown to the user; addToValidationMap
	 * appends a category suffix when two keys would otherwise share one path.
	 */
	private Map<String, String> keyPathToDisplayPath = new ConcurrentHashMap<String, String>();
	/**
	 * Filled once by the constructor in a fixed order and handed out as-is by
	 * getConfigDescriptionValidatorImpls.
	 */
	private List<IConfigDescriptionValidator> configDescriptionValidators = new ArrayList<IConfigDescriptionValidator>();
	
	/**
	 * Errors reported from outside through addToValidationMapExternal.
	 * clearValidationError(Config) leaves them in place; clearExternalValidationError and
	 * clearValidationMap remove them.
	 */
	private Map<String, String> validationMapExternal = new ConcurrentHashMap<String, String>();
	private Map<String, String> keyPathToDisplayPathExternal = new ConcurrentHashMap<String, String>();
	
	
	/**
	 * Private so that instances come only from getInstance; the validator list is built here, so
	 * it is ready before the first caller gets the instance.
	 */
	private ConfigEventController() {
		addConfigDescriptionValidatorImpls();
	}
	
	/**
	 * Creates the instance lazily; the static synchronized lock makes threads that race on the
	 * first call share one instance.
	 */
	public synchronized static ConfigEventController getInstance() {
		if (instance == null) {
			instance = new ConfigEventController();
		}
		return instance;
	}
	
	/**
	 * On the Swing event thread, the method restarts itself on a new thread and returns at once,
	 * so loading every config from the manager does not freeze the UI. Exceptions on that thread
	 * are only logged. Off the event thread, it needs a config manager from ConfigManagerStartup
	 * and refreshes each description in turn.
	 */
	@SuppressWarnings("unused")
	public void refreshAllConfigs() throws Exception {
		if(SwingUtilities.isEventDispatchThread()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						refreshAllConfigs();
					}catch(Exception e) {
						Log.error(this.getClass().getName(), "refreshAllConfigs", e);
					}
				}
			}).start();
			return;
		}
		IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
		if(configManager==null) {
			Log.error(this.getClass().getName(), "refreshAllConfigs", "ConfigManager cannot be null.");
			return;
		}
		// An exception from one description leaves the loop, so the descriptions after it are not
		// refreshed in that call.
		Collection<ConfigDescription> cds = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().values();
		for(ConfigDescription cd : cds) {
			refreshConfig(cd);
		}
	}
	
	/**
	 * Brings the GUI collection in line with the stored configs of one description. It loads the
	 * configs added, changed and deleted compared with the GUI, and returns if there are none. It
	 * asks for confirmation when unsaved edits or deletions are involved. It then publishes a
	 * SaveConfigEvent for the changed configs and a DeleteConfigEvent for the removed ones through
	 * the config manager, and revalidates the changed configs.
	 */
	public void refreshConfig(ConfigDescription configDescription) throws Exception{
		Log.debug(getClass().getName(),"refreshConfig", "Entered refreshConfig for parent configs");
		Set<Config> configsAddedOrModified = new HashSet<Config>();
		ConfigManagerStartup startup = ConfigManagerStartup.getInstance();
		String configDescriptionKey = configDescription.getKey();
		ConfigCollection configdbCacheCollection = ConfigCollectionManager.getInstance().getConfigCollection();
		ConfigCollection configGUICollection = ConfigCollectionManager.getInstance().getConfigGUICollection();
		// Each helper loads the description's configs from the manager separately, so this step
		// does two loads.
		Set<Config> configsAddedOrModifiedDB = getConfigsAddedOrModifiedInDB(configDescriptionKey); 
		Set<Config> configsDeleted = getConfigsDeletedFromDB(configDescriptionKey);
		Log.debug(getClass().getName(),"refreshConfig", "Modified configs size is "+configsAddedOrModifiedDB.size());
		boolean areConfigsModified = !CollectionUtils.isEmpty(configsAddedOrModifiedDB) || !CollectionUtils.isEmpty(configsDeleted);
		if(!areConfigsModified) {
			return;
		}
		// An instance name is needed to build the lookup path: the config's id if set, otherwise
		// the last segment of its key as computed by ConfigHelper. A config with neither id nor
		// key stops the whole refresh with an exception.
		for(Config configModified : configsAddedOrModifiedDB) {
			final String configId;
			if(configModified.getId()!=null) {
				configId = configModified.getId();
			}else {
				if(configModified.getKey()!=null) {
					configId = ConfigHelper.getConfigDescriptionLastPath(configModified.getKey());
				}else {
					throw new Exception ("Config Key is null");
				}
			}
			Config dbCacheConfig = configdbCacheCollection.lookupByConfigPath(new ConfigPath(configModified.getKey(), configId));
			Config guiConfig = configGUICollection.lookupByConfigPath(new ConfigPath(configModified.getKey(), configId));
			// A stored change counts as a risk to the user only when the config is in both
			// collections and the GUI copy differs from the DB-cache copy, meaning there are
			// unsaved edits. Configs new to the GUI never reach this set.
			if(	dbCacheConfig != null && guiConfig!=null &&  !ConfigHelper.isEqual(guiConfig, dbCacheConfig)) {
				configsAddedOrModified.add(configModified);
			}
		}
		// Picks the plural or singular wording. For example, 0 edited and 2 deleted gives the
		// plural prompt, and 1 edited and 0 deleted gives the singular one. With 0 and 0 there is
		// no dialog, yet the stored changes below are still applied.
		if(configsAddedOrModified.size()>1||configsDeleted.size()>1) {
			int retval = JOptionPane.showConfirmDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
					"Configs modified. Are you sure you want to refresh?", "Confirm Refresh?",
					JOptionPane.YES_NO_OPTION);
			if (retval != JOptionPane.YES_OPTION) {
				return;
			}
		}else if(configsAddedOrModified.size()==1||configsDeleted.size()==1) {
			int retval = JOptionPane.showConfirmDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
					"Config modified. Are you sure you want to refresh?", "Confirm Refresh?",
					JOptionPane.YES_NO_OPTION);
			if (retval != JOptionPane.YES_OPTION) {
				return;
			}
		}
		// External errors are cleared first, so handleValidationErrors, which runs only for
		// configs still flagged in either map, re-runs the internal checks just for configs that
		// have internal errors.
		if(!CollectionUtils.isEmpty(configsAddedOrModifiedDB)) {
			SaveConfigEvent saveConfigEvent = new SaveConfigEvent(ConfigHelper.getCurrentUser(), configsAddedOrModifiedDB);
			startup.getConfigManager().publishEvent((ConfigEvent)saveConfigEvent);
			clearExternalValidationError(configsAddedOrModifiedDB);
			handleValidationErrors (configsAddedOrModifiedDB, configDescription);
		}
		if(!CollectionUtils.isEmpty(configsDeleted)) {
			// Every deleted path maps to the same immutable empty user set, as in deleteConfigs.
			Map<ConfigPath, Set<String>> unassignedUsersMap = new HashMap<ConfigPath, Set<String>>();
			final Set<String> emptyUnassignedUsers = Collections.emptySet();
			for(Config tempConfig : configsDeleted) {
				unassignedUsersMap.put(new ConfigPath(tempConfig.getKey(), tempConfig.getId()),
							emptyUnassignedUsers);
				// The deleted configs are detached from their parent before the event is
				// published, so the tree no longer holds them while listeners react.
				Config parent = tempConfig.getParent();
				if(parent!=null) {
					tempConfig.getParent().removeChild(tempConfig);
				}
			}
			DeleteConfigEvent deleteConfigEvent = new DeleteConfigEvent(ConfigHelper.getCurrentUser(), configsDeleted, unassignedUsersMap);
			startup.getConfigManager().publishEvent((ConfigEvent)deleteConfigEvent);
		}
	}
	
	/**
	 * Refreshes one config from its stored copy. Page descriptions are refused, and a config that
	 * was never stored raises "Config not saved". When the stored copy differs, the user confirms
	 * only if the config also differs from the DB-cache copy, because that difference means
	 * unsaved edits. The stored copy is then published as saved and revalidated. Cancelling
	 * returns before the final revalidation of the passed config.
	 */
	public void refreshConfig(Config config) throws Exception{
		ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
		ConfigManagerStartup startup = ConfigManagerStartup.getInstance();
		if(cd.isPage()){
			throw new Exception("Refresh for page not allowed");
		}else if(config==null) {
			throw new Exception("Config cannot be null");
		}else {
			final String configId;
			if(config.getId()!=null) {
				configId = config.getId();
			}else {
				if(config.getKey()!=null) {
					configId = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
				}else {
					throw new Exception ("Config Key is null");
				}
			}
			ConfigPath path = new ConfigPath(config.getKey(), configId);
			// Loads the current stored copy through the manager, not from the DB-cache collection,
			// so changes made elsewhere since the cache was filled are seen.
			Config dbConfig = ConfigManagerStartup.getInstance().getConfigManager().loadConfig(path);
			if(dbConfig==null) {
				throw new Exception("Config not saved. Cannot refresh");
			}else if (!ConfigHelper.isEqual(config, dbConfig)) {
				ConfigCollection dbCacheconfigs = ConfigCollectionManager.getInstance().getConfigCollection();
				Config dbCacheConfig = dbCacheconfigs.lookupByConfigPath(path);
				// If the config still equals the cached copy, only the store has moved, so it is
				// refreshed without asking.
				if(!ConfigHelper.isEqual(config, dbCacheConfig)) {
					int retVal = JOptionPane.showConfirmDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
							"Config modified. Are you sure you want to refresh ?",
							"Confirm refresh?", JOptionPane.YES_NO_OPTION);
					if (retVal != JOptionPane.YES_OPTION) {
						return;
					}
				}
				SaveConfigEvent saveConfigEvent = new SaveConfigEvent(ConfigHelper.getCurrentUser(), dbConfig);
				startup.getConfigManager().publishEvent((ConfigEvent)saveConfigEvent);
				clearExternalValidationError(dbConfig);
				handleValidationErrors (dbConfig, cd);
			}
		}
		// Runs on every path except a cancelled dialog, so even an unchanged config has its
		// external errors cleared and its internal errors recomputed.
		clearExternalValidationError(config);
		handleValidationErrors (config, cd);
	}

	/**
	 * Returns the GUI configs of the description that are missing from the freshly loaded set.
	 * Membership uses Config's equals and hashCode. When the GUI has no set for the key, the
	 * result is empty.
	 */
	private Set<Config> getConfigsDeletedFromDB(String configDescriptionKey) throws Exception {
		Set<Config> configsDeleted = new HashSet<Config>();
		Set<Config> currentDBConfigs = ConfigManagerStartup.getInstance().getConfigManager().loadConfigs(configDescriptionKey);
		Set<Config> currentGUIConfigs = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigKey(configDescriptionKey);
		if(currentGUIConfigs!=null){
			for(Config config:currentGUIConfigs){
				if(!currentDBConfigs.contains(config)){
					configsDeleted.add(config);
				}
			}
		}
		return configsDeleted;
	}

	@SuppressWarnings("unused")
	public Set<Config> getConfigsAddedOrModifiedInDB(String configDescriptionKey) throws Exception {
		Set<Config> configsAddedOrModified = new HashSet<Config>();
		Set<Config> currentDBConfigs = ConfigManagerStartup.getInstance().getConfigManager().loadConfigs(configDescriptionKey);
		ConfigCollection configGUICollection = ConfigCollectionManager.getInstance().getConfigGUICollection();
		Set<Config> currentGUIConfigs = configGUICollection.lookupByConfigKey(configDescriptionKey);
		if(currentGUIConfigs!=null){
			for(Config config:currentDBConfigs){
				final String configId;
				if(config.getId()!=null) {
					configId = config.getId();
				}else {
					if(config.getKey()!=null) {
						configId = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
					}else {
						throw new Exception ("Config Key is null");
					}
				}
				// The path is built from the description key passed in, not from the config's own
				// key, and its id follows the same fallback as refreshConfig.
				Config guiConfig = configGUICollection.lookupByConfigPath(new ConfigPath(configDescriptionKey, configId));
				// Presence and difference are tested separately: contains relies on equals and
				// hashCode, while ConfigHelper.isEqual decides whether the GUI copy has changed.
				if(currentGUIConfigs.contains(config)){
					if(!ConfigHelper.isEqual(guiConfig, config)){
						configsAddedOrModified.add(config);
					}
				}else{
					configsAddedOrModified.add(config);
				}
			}
		}else{
			configsAddedOrModified.addAll(currentDBConfigs);
		}
		return configsAddedOrModified;
	}
		
	/**
	 * Adds a config with no parent config; uniqueness is then checked under the description's key.
	 */
	public void addConfig(String nodeName, ConfigDescription childConfigDescription, boolean shouldPersistConfig) throws Exception{
		addConfig(nodeName, null, childConfigDescription, shouldPersistConfig);
	}

	/**
	 * Creates a default config named nodeName and adds it to the GUI collection. The session user
	 * needs ALL_ACCESS or CREATE on the child description, and the name must not already exist in
	 * the GUI collection. The new config's id is set before the description's property validator
	 * runs, so the validator sees the final name.
	 */
	public void addConfig(String nodeName, Config parentConfig, ConfigDescription childConfigDescription, boolean shouldPersistConfig) throws Exception{
		Log.info(getClass().getName(), "addConfig", "Attempting to add new config "+nodeName+" to parent " +(parentConfig!=null ? parentConfig : childConfigDescription.getKey()));
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		Set<Permissions.PERMISSION> permissions = childConfigDescription.getPermissions(user, true);
		boolean hasPermission = (	permissions.contains(Permissions.PERMISSION.ALL_ACCESS) ||
									permissions.contains(Permissions.PERMISSION.CREATE)) ;
		if(!hasPermission) {
			throw new Exception("Cannot add an new instance, not a privileged user");
		}
		// The name must be unique under the parent config's key when a parent is given, and under
		// the description's key otherwise.
		if(parentConfig!=null) {
			validateForExistingConfig(nodeName, parentConfig.getKey());
		}else {
			validateForExistingConfig(nodeName, childConfigDescription.getKey());
		}
		Config newDefaultConfig = ConfigHelper.getDefaultConfig(parentConfig, childConfigDescription);

		newDefaultConfig.setId(nodeName);
		
		IPropertyValidator propertyValidator = childConfigDescription.getPropertyValidator();
		if(propertyValidator != null){
			String message = "";
			// The message starts empty, so a validator that throws is logged and the add goes
			// ahead as if validation had passed.
			try {
				message = propertyValidator.validate(newDefaultConfig);
			}catch (Exception e) {
				Log.logException(5, e);
			}
			if(StringUtils.notNullOrEmpty(message)){
				throw new Exception(message);
			}
		}
		
		notifyNewConfigAdded(newDefaultConfig, parentConfig, childConfigDescription, shouldPersistConfig);
	}

	/**
	 * Puts a new config into the GUI collection and then tells the UI listeners, so they find it
	 * already in the collection. A failure to add is reported through the error status listener
	 * and does not stop the notification.
	 */
	public void notifyNewConfigAdded(Config newDefaultConfig, Config parentConfig,
			ConfigDescription cd, boolean shouldPersistConfig) {

		AddConfigEvent event = new AddConfigEvent(newDefaultConfig, parentConfig, cd);
		// A config that is not to be persisted is marked as a local event.
		event.setLocalEvent(!shouldPersistConfig);
		ConfigCollectionManager.getInstance().getConfigGUICollection().add(event.getNewConfig(), Util.getErrorStatusListener());
		notifyConfigAdded(event);
	}
	
	/**
	 * Deletes one config. The session user needs ALL_ACCESS or DELETE on it, and read-only configs
	 * are refused. A persisting delete also requires the config to be in the DB-cache collection.
	 */
	public void deleteConfig(Config config, boolean shouldPersistinDB, final Component parentConmponent) throws Exception{
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		Set<Permissions.PERMISSION> permissions = config.getPermissions(user);
		boolean hasPermission = (	permissions.contains(Permissions.PERMISSION.ALL_ACCESS) ||
									permissions.contains(Permissions.PERMISSION.DELETE)) ;
		if(!hasPermission) {
			throw new Exception(config.toString()+" cannot be deleted : not a privileged user");
		}
		
		if(config.isReadOnly()){
			throw new Exception(config.toString()+" is read only: cannot be deleted");
		}
		Log.info(getClass().getName(), "deleteConfig", "Attempting to delete Config : "+config);
		if(shouldPersistinDB) {
			validateForCommitedConfig(config);
		}
		// A new mutable set is needed because deleteConfigs both removes entries from the set it
		// is given and adds entries to it.
		Set <Config> configs = new HashSet<Config>();
		configs.add(config);
		deleteConfigs(configs, shouldPersistinDB, parentConmponent) ;
	}
	
	/**
	 * Classifies the configs before deleting them. Configs never committed are removed from the
	 * GUI at once as a local delete. Read-only configs, and configs the user may not delete, are
	 * shown in a dialog that can stop the whole operation. The rest are detached and deleted,
	 * either by the manager on a new thread or through local listeners. The caller's set is
	 * changed in place.
	 */
	public void deleteConfigs(Set<Config> configs, boolean shouldPersistinDB, final Component parentConmponent) throws Exception{
		final Map<ConfigPath, Set<String>> unassignedUsersMap = new HashMap<ConfigPath, Set<String>>();
		final Set<String> emptyUnassignedUsers = Collections.emptySet();
		Set<Config> groupOrUserRelatedConfigs = new HashSet<Config>();
		// With the "debug" system property unset or equal to "false", a config whose id is
		// "GLOBAL" under a global description is dropped, so it survives the delete. With
		// -Ddebug=true it stays in the set.
		if("false".equals(System.getProperty("debug", "false"))) {
			for (Iterator<Config> it = configs.iterator(); it.hasNext();) {
				Config config = it.next();
				ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
				if(cd!=null && cd.isGlobal() && "GLOBAL".equals(config.getId())) {
					it.remove();
				}
			}
		}
		if(configs.isEmpty()) {
			return ;
		}
		for (Config config : configs) {
			String key = config.getKey();
			// Deleting a "/Users" or "/Groups" entry also pulls in the related global configs. For
			// a group, users' group lists are rewritten and saved here, which is before the
			// read-only confirmation below.
			if("/Users".equals(key) || "/Groups".equals(key)){
				groupOrUserRelatedConfigs.addAll(getGroupOrUserRelatedConfigs(config.getId(), key, parentConmponent));
			}
		}
		if (!groupOrUserRelatedConfigs.isEmpty()) {
			configs.addAll(groupOrUserRelatedConfigs);
		}
		// Passes a copy because getOperationResult removes uncommitted configs from the set it
		// receives; the result's input set is then the committed remainder.
		Result result = getOperationResult(new HashSet<Config>(configs), "delete");
		// Configs with no DB-cache entry were never committed, so they are removed from the GUI
		// collection and announced as a local deletion instead of being sent to the manager.
		if(result.hasLocalConfigsToBeDeleted()) {
			Set<Config> localConfigs = result.getLocalConfigsToBeDeleted();
			for(Config config : localConfigs) {
				ConfigCollectionManager.getInstance().getConfigGUICollection().remove(ConfigCollection.makeKey(config), 
					new Util.AbstractStatusListener() {
					@Override
					public void failed(Object obj, Throwable throwable) {
						Log.error("LogErrorStatusListener", "failed", obj==null?"null message":obj.toString());
					}
				});
			}
			DeleteConfigEvent deleteConfigEvent = new DeleteConfigEvent(localConfigs.toString(), localConfigs);
			deleteConfigEvent.setLocalEvent(true);
			notifyConfigDeleted(deleteConfigEvent);
		}
		// False means the user declined or every candidate was read-only, and nothing more is
		// deleted. True replaces the working set with the committed configs that passed the
		// read-only and permission checks.
		if(getMessageResult(result, parentConmponent)) {
			configs.clear();
			configs.addAll(result.getNonReadOnlyObjects());
		}else {
			return ;
		}
		if(configs.isEmpty()) {
			return ;
		}
		// Each path gets an empty unassigned-user set, and each config is detached from its parent
		// before the event is built.
		for(Config config : configs) {
			unassignedUsersMap.put(new ConfigPath(config.getKey(), config.getId()),
					emptyUnassignedUsers);
			Config parent = config.getParent();
			if(parent!=null) {
				config.getParent().removeChild(config);
			}
		}
		final DeleteConfigEvent deleteConfigEvent = new DeleteConfigEvent(configs.toString(), configs, unassignedUsersMap);
		deleteConfigEvent.setLocalEvent(!shouldPersistinDB);
		// A persisting delete goes to the manager on a new thread, and this method does not call
		// the local listeners in that case. Failures are logged and shown in a dialog queued on
		// the Swing event thread.
		if (shouldPersistinDB) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ConfigManagerStartup.getInstance().getConfigManager().deleteConfig(deleteConfigEvent.getConfigPaths());
					} catch (Exception e) {
						Log.logException(5, e);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The wrapped cause is unwrapped. When it is an
								// ExceptionCollection holding 3 exceptions, the dialog reads
								// "Failed deleting, 3 config(s), Please check logs"; otherwise it
								// shows the exception's own message.
								Throwable t = ConfigHelper.getUnderlyingException(e);
								if(t  instanceof ExceptionCollection){
									ExceptionCollection eCollection = (ExceptionCollection)t;
									UIUtils.showError("Failed deleting, "+eCollection.getExceptions().size() + " config(s), Please check logs", parentConmponent);
								}else{
									UIUtils.showError(e.getMessage(), parentConmponent);
								}
							}
						});
					}
				}
			});
			t.start();
		} else {
			notifyConfigDeleted(deleteConfigEvent);
		}
		
	}
	
	/**
	 * Finds the configs that must go with a deleted user or group. For every multi-instance global
	 * description, it collects DB-cache configs whose id equals the built id; for example, group
	 * "admins" gives "/Groups/admins". When a group is deleted, its name is also removed from each
	 * user's "Groups" list, and the changed users are saved. Keys other than "/Groups" and
	 * "/Users" give an empty set.
	 */
	private Set<Config> getGroupOrUserRelatedConfigs(String name, String key, Component parentConmponent) {
		Set<Config> configsToBeDeleted = new HashSet<Config>();
		String configId = null;
		if("/Groups".equals(key)) {
			configId = "/Groups/"+name;
			Log.info(this.getClass().getName(), "handleGroupOrUserDeletion", "Handling following Group deletion : "+name);
			
		}else if("/Users".equals(key)) {
			configId = "/Users/"+name;
			Log.info(this.getClass().getName(), "handleGroupOrUserDeletion", "Handling following User deletion : "+name);
		}else {
			return configsToBeDeleted;
		}
		Set<Config> configsToBeSaved = new HashSet<Config>();
		ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();
		for(Iterator iterator  = cdCollection.iterator(); iterator.hasNext();) {
			ConfigDescription cd = (ConfigDescription)iterator.next();
			if(cd!=null && cd.hasMultipleInstances()) {
				if(cd.isGlobal()) {
					Set<Config> configsUnderDesc = ConfigCollectionManager.getInstance().
											getConfigCollection().lookupByConfigKey(cd.getKey());
					if(configsUnderDesc!=null) {
						for(Config config : configsUnderDesc) {
							if(configId.equals(config.getId())) {
								configsToBeDeleted.add(config);
							}
						}
					}
				}
				// This step is inside the multi-instance branch, so users are updated only when
				// the "/Users" description has multiple instances.
				if("/Groups".equals(key)&&cd.getKey().equals("/Users")) {
					Set<Config> users = ConfigCollectionManager.getInstance().
							getConfigCollection().lookupByConfigKey(cd.getKey());
					if(users!=null) {
						for(Config user:users) {
							Config child = user.getChild("Groups");
							if(child!=null) {
								// The "Groups" child's value is used as a List of group names,
								// changed in place and set back on the child.
								List<String> groups = (List<String>) child.getValue();
								if(groups.contains(name)) {
									groups.remove(name);
									child.setValue(groups);
									configsToBeSaved.add(user);
								}
							}
						}
					}
					try {
						if(!configsToBeSaved.isEmpty()) {
							Log.info(this.getClass().getName(), "handleGroupOrUserDeletion", "Saving modified user configs having Group : "+name);
							// This saveConfig overload validates and then waits on a
							// BlockingStatusListener until the manager's save finishes; failures
							// are only logged, so the delete continues.
							saveConfig(configsToBeSaved,cd, true); 
						}
					}catch(Exception e) {
						Log.logException(5, e);
					}
				}
			}
		}
		return configsToBeDeleted;
	}
	
	/**
	 * Returns true without any dialog when nothing is read-only. Otherwise it lists the read-only
	 * configs, numbered from 1. If other configs remain, it asks Yes/No and returns true only on
	 * Yes. If every config is read-only, it shows an error and returns false.
	 */
	private boolean getMessageResult(Result result, Component parentComponent) throws InterruptedException, InvocationTargetException {
		final Set<Config> readOnlyObjects = result.getReadOnlyObjects();
		final Set<Config> nonReadOnlyObjects = result.getNonReadOnlyObjects();
		if(!readOnlyObjects.isEmpty()) {
			String newline = System.getProperty("line.separator");
			JPanel panel = null;
			JLabel label = new JLabel("These config(s) are read only and hence the "+result.getOperationType()+" operation cannot be performed.");
			JTextArea textArea = new JTextArea();
			textArea.setEditable(false);
			int count=1;
			for(Object object : readOnlyObjects) {
				textArea.append((count++)+ ". ");
				if(InstanceofPredicate.getInstance(Config.class).evaluate(object)) {
					Config config = (Config)object;
					textArea.append(config.getId());
				}else if(InstanceofPredicate.getInstance(ConfigPath.class).evaluate(object)){
					ConfigPath configPath = (ConfigPath)object;
					textArea.append(configPath.getInstanceName());
				}
				textArea.append(newline);
			}
			textArea.setCaretPosition(0);
			JScrollPane scrollPane = new JScrollPane(textArea);
			scrollPane.setPreferredSize(new Dimension(400,80));
			scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			panel = new JPanel(new BorderLayout());
			panel.add(label,BorderLayout.NORTH);
			panel.add(scrollPane, BorderLayout.CENTER);
			String message = "";
			if(!nonReadOnlyObjects.isEmpty()) {
				message = "Above list of config(s) will be ignored. Do you wish to proceed?";
				final Object confirmDialogObject = new Object[]{panel,message};
				// A one-element array lets the Runnable hand the choice back, because locals
				// captured by an inner class cannot be reassigned.
				final Integer[] userChoiceObj  = new Integer[1];
				if(!SwingUtilities.isEventDispatchThread()){
					// invokeAndWait makes a background caller wait for the answer, since the
					// return value depends on it.
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run(){
							userChoiceObj[0]  = JOptionPane.showConfirmDialog(
									parentComponent,
									confirmDialogObject,
									"Cannot "+result.getOperationType()+" read only config(s)",
									JOptionPane.YES_NO_OPTION);
						}
					});
				}else {
					userChoiceObj[0]  = JOptionPane.showConfirmDialog(
							parentComponent,
							confirmDialogObject,
							"Cannot "+result.getOperationType()+" read only config(s)",
							JOptionPane.YES_NO_OPTION);
				}
				Log.info(this.getClass().getName(), "getMessageResult", "userChoice1 :::: "+userChoiceObj[0]);
				if(userChoiceObj[0]==JOptionPane.YES_OPTION) {
					return true;
				}else {
					return false;
				}
			}else {
				// Nothing remains to proceed with, so the message text stays empty and only the
				// list is shown.
				final Object messageDialogObject = new Object[]{panel,message};
				if(!SwingUtilities.isEventDispatchThread()){
					// The error dialog is queued without waiting, because the outcome is false
					// whatever the user does.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							JOptionPane.showMessageDialog(parentComponent, messageDialogObject, "Cannot "+result.getOperationType()+" read only config(s)", JOptionPane.ERROR_MESSAGE);
						}
					});
				}else {
					JOptionPane.showMessageDialog(parentComponent, messageDialogObject, "Cannot "+result.getOperationType()+" read only config(s)", JOptionPane.ERROR_MESSAGE);
				}
			}
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Sorts the configs for getMessageResult. Configs with no DB-cache entry at their key and id
	 * are moved out of the input into the local-delete set. Read-only configs, and configs where
	 * the session user lacks both ALL_ACCESS and DELETE, go to the read-only set. The permission
	 * check uses DELETE whatever operationType says.
	 */
	private Result getOperationResult(Set<Config> inputConfigs, String operationType) {
		Set<Config> readOnlyObjects = new HashSet<Config>();
		Set<Config> configsToBeDeleted =  new HashSet<Config>();
		for(Iterator <Config> it = inputConfigs.iterator(); it.hasNext();) {
			Config config = it.next();
			Config dbConfig = ConfigCollectionManager.getInstance()
							  .getConfigCollection().lookupByConfigPath(new ConfigPath(config.getKey(), config.getId()));
			if(dbConfig==null) {
				configsToBeDeleted.add(config);
				it.remove();
			}
			if(config.isReadOnly()) {
				readOnlyObjects.add(config);
			}
			String user = ConfigManagerStartup.getInstance().getSessionUser();
			Set<Permissions.PERMISSION> permissions = config.getPermissions(user);
			boolean hasPermission = (	permissions.contains(Permissions.PERMISSION.ALL_ACCESS) ||
										permissions.contains(Permissions.PERMISSION.DELETE)) ;
			if(!hasPermission) {
				readOnlyObjects.add(config);
				continue;
			}
		}
		// The input set passed here has already lost the uncommitted configs removed above.
		return new Result(inputConfigs, readOnlyObjects, configsToBeDeleted, operationType);
	}

	/**
	 * Duplicates with no parent config.
	 */
	public void duplicateConfig(String newNodeName, Config oldConfig, boolean shouldPersistinDB,
			final Component parentConmponent) throws Exception {
		duplicateConfig(newNodeName, null, oldConfig, shouldPersistinDB, parentConmponent);
	}

	/**
	 * Copies a config under a new name within the same key. The user needs ALL_ACCESS or CREATE on
	 * the source, and the name must be unique under the source's key. A persisting copy also
	 * requires the source to be committed. A local copy goes straight to the listeners; a
	 * persisting one is copied by the manager on a new thread, with failures shown on the Swing
	 * event thread.
	 */
	public void duplicateConfig(String newNodeName, final Config parentConfig, final Config oldConfig, 
			boolean shouldPersistinDB, final Component parentConmponent) throws Exception{
		Log.info(getClass().getName(), "duplicateConfig", "Attempting to duplicateConfig config "+newNodeName+" to parent " +oldConfig.getKey());
		final String user = ConfigManagerStartup.getInstance().getSessionUser();
		Set<Permissions.PERMISSION> permissions = oldConfig.getPermissions(user);
		boolean hasPermission = (	permissions.contains(Permissions.PERMISSION.ALL_ACCESS) ||
										permissions.contains(Permissions.PERMISSION.CREATE)) ;
		if(!hasPermission) {
			throw new Exception(oldConfig.toString()+" cannot be duplicated : not a privileged user");
		}
		if(shouldPersistinDB) {
			validateForCommitedConfig(oldConfig);
		}
		validateForExistingConfig(newNodeName, oldConfig.getKey());
		
		Config newConfig = oldConfig.copy();
		newConfig.setId(newNodeName);
		
		// A copy of a read-only config is made writable, so the user can edit the duplicate.
		if(oldConfig.isReadOnly()) {
			newConfig.setReadOnly(false);
		}
		
		// The validator runs on the copy, which already has its new id, so it judges the name the
		// copy will be stored under.
		final ConfigDescription configDescription = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(newConfig.getKey());
		IPropertyValidator propertyValidator = configDescription.getPropertyValidator();
		if(propertyValidator != null){
			String message = "";
			try {
				message = propertyValidator.validate(newConfig);
			}catch (Exception e) {
				Log.logException(5, e);
			}
			if(StringUtils.notNullOrEmpty(message)){
				throw new Exception(message);
			}
		}
		DuplicateConfigEvent duplicateEvent = new DuplicateConfigEvent(oldConfig.getKey(), oldConfig, newConfig);
		duplicateEvent.setLocalEvent(!shouldPersistinDB);
		if(!shouldPersistinDB) {
			notifyConfigDuplicated(duplicateEvent);
			return ;
		}
		Thread t  = new Thread(new Runnable() {
			public void run(){
				try {
					// The manager copies by path, from the old id to the new name under the old
					// key; the in-memory copy built above is used only for validation and for a
					// local duplicate.
					ConfigManagerStartup.getInstance().getConfigManager().copyConfig(new ConfigPath(oldConfig.getKey(), oldConfig.getId()), 
																						new ConfigPath(oldConfig.getKey(), newNodeName));
				} catch (Exception e) {
					Log.logException(5, e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							UIUtils.showError(e.getMessage(), parentConmponent);
						}
					});
				}
			}
		});
		t.start();
	}
	
	
	/**
	 * Renames with no parent config.
	 */
	public void renameConfig(Config sourceConfig, String newName, boolean shouldPersistInDB, Component parentConmponent) throws Exception{
		renameConfig(sourceConfig, null, newName, shouldPersistInDB, parentConmponent);
	}

	/**
	 * Renames a config by changing only its id; the key stays the same. The checks run in order:
	 * read-only, non-empty name, CREATE or ALL_ACCESS permission, committed state when persisting,
	 * name uniqueness, then the property validator. A persisting rename runs in the manager on a
	 * new thread. Multi-instance global descriptions also rename the per-user and per-group
	 * instances that belong to the renamed one.
	 */
	public void renameConfig(Config sourceConfig, Config parentConfig, final String newName, final boolean shouldPersistInDB, 
			final Component parentConmponent) throws Exception {
		Log.info(getClass().getName(), "renameConfig", "Attempting to rename config, oldName : "+sourceConfig.getId()+" -> "+newName);
		if(sourceConfig.isReadOnly()) {
			throw new Exception(sourceConfig.toString()+" is read only: cannot be renamed");
		}
		if(sourceConfig==null){
			return;
		}
		
		if(StringUtils.nullOrEmpty(newName)){
			String key = sourceConfig.getKey();
			// The second segment of the key names the kind in the message; for key "/Users", split
			// gives "" and "Users", so the error reads "Users name cannot be empty."
			String tokens[] = key.split("/");
			throw new Exception(tokens[1]+" name cannot be empty.");
		}
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		Set<Permissions.PERMISSION> permissions = sourceConfig.getPermissions(user);
		boolean hasPermission = (	permissions.contains(Permissions.PERMISSION.ALL_ACCESS) ||
				permissions.contains(Permissions.PERMISSION.CREATE)) ;
		if(!hasPermission) {
			throw new Exception(sourceConfig.toString()+" cannot be Renamed : not a privileged user");
		}
		
		if(shouldPersistInDB) {
			validateForCommitedConfig(sourceConfig);
		}
		if (parentConfig != null) {
			validateForExistingConfig(newName, parentConfig.getKey());
		} else {
			validateForExistingConfig(newName, sourceConfig.getKey());
		}
		IPropertyValidator propertyValidator = null;
		final ConfigDescription configDescription = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(sourceConfig.getKey());
		if(configDescription != null){
			propertyValidator = configDescription.getPropertyValidator();
		}
		if(propertyValidator != null){
			// The validator sees a copy carrying the new name, so a rejected rename leaves the
			// source config unchanged.
			Config sourceCopy = sourceConfig.copy();
			sourceCopy.setId(newName);
			String message = "";
			try {
				message = propertyValidator.validate(sourceCopy);
			}catch (Exception e) {
				Log.logException(5, e);
			}
			if(StringUtils.notNullOrEmpty(message)){
				throw new Exception(message);
			}
		}
		final ConfigPath oldPath = new ConfigPath(sourceConfig.getKey(), sourceConfig.getId());
		final ConfigPath newPath = new ConfigPath(sourceConfig.getKey(), newName);
		RenameConfigEvent renameEvent = new RenameConfigEvent(sourceConfig.toString(), oldPath, newPath);
		renameEvent.setLocalEvent(!shouldPersistInDB);
		if(!shouldPersistInDB){
			notifyConfigRenamed(renameEvent);
			return ;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ConfigManagerStartup.getInstance().getConfigManager().renameConfig(oldPath, newPath);
					if(configDescription.isMultiInstanceGlobal()) {
						// Runs after the main rename, on the same thread, so the dependent
						// instances are renamed only if it succeeded.
						renameMultiInstanceUserOrGrpConfigs(oldPath, newPath);
					}
				} catch (Exception e) {
					Log.logException(5, e);
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							UIUtils.showError(e.getMessage(), parentConmponent);
						}
					});
				}
			}
		});
		t.start();
	}
	
	/**
	 * Uses the shared error status listener.
	 */
	public void saveConfig(Config config, ConfigDescription configDescription) {
		saveConfig(config, configDescription, Util.getErrorStatusListener());
	}
	
	public void saveConfig(Config config, ConfigDescription configDescription, StatusListener statusListener) {
		saveConfig(config, configDescription, statusListener, true);
	}
	
	/**
	 * Validates one config and reports the outcome through the status listener; this overload does
	 * not call the manager. Read-only configs and users without save permission fail at once.
	 * Otherwise internal errors for the config's tree are cleared and recomputed. The listener
	 * gets succeeded(config), or failed with a map of key to message, followed by a validation
	 * event.
	 */
	@SuppressWarnings("unchecked")
	public void saveConfig(Config config, ConfigDescription configDescription, StatusListener statusListener,
							boolean persistConfig){
		// Captured before validation, because it serves as the fallback id and as the event
		// source.
		String configId = config.toString();
		if (config.isReadOnly()) {
			String message = (config.getId() + " is a read only config. Failed saving the config.");
			statusListener.failed(message, new Exception(message));
			return;
		}
		String user = ConfigManagerStartup.getInstance().getSessionUser();
		boolean hasPermission = ConfigPermissionManager.hasPermissionsToSave(user, config);
		if (!hasPermission) {
			String message = (config.getId() + " cannot be saved. Not a privileged user.");
			statusListener.failed(message, new Exception(message));
			return;
		}
		// Only internal errors are cleared here, so an external error on this config still makes
		// the save fail.
		clearValidationError(config,true);
		validateSaveConfig(config,configDescription);
		
		// && binds tighter than ||: the save passes when both maps are empty, or when neither map
		// holds an entry for this config's tree. Errors recorded for other configs do not block
		// it.
		if(validationMap.isEmpty() && validationMapExternal.isEmpty() || !hasValidationErrors(config,true)){
			// A single-instance config without an id takes its toString value captured earlier.
			if(config.getId()==null && !configDescription.hasMultipleInstances()) {
				config.setId(configId);
			}
			statusListener.succeeded(config);
		}else{
			Map<String, String> configValidationMap =  getValidationMap(config);
			Log.warning(getClass().getName(),"saveConfig", configValidationMap.size() + " validation errors found");
			statusListener.failed(configValidationMap, new UnhandledException("Validation Errors while saving config", null));
			notifyConfigValidationErrors(new ConfigEvent(configId));
		}
	}

	/**
	 * Waits on a BlockingStatusListener until the save finishes.
	 */
	public void saveConfig(Set<Config> configs, ConfigDescription cd, boolean shouldPersistConfig, boolean validateConfigs) throws Exception {
		BlockingStatusListener bs = new BlockingStatusListener();
		saveConfig(configs, cd, shouldPersistConfig, bs, validateConfigs);
		bs.block();
	}

	public void saveConfig(Set<Config> configs, ConfigDescription cd,boolean shouldPersistConfig) throws Exception{
		saveConfig(configs,cd,shouldPersistConfig,true);
	}


	/**
	 * Saves a set of configs with one description, all or none. When validation is on, internal
	 * errors are cleared and recomputed for every config, and if any tree has errors nothing is
	 * saved. For a non-persisting save, the listener succeeds at once and the UI listeners are
	 * notified later on the Swing event thread. A persisting save goes to the manager on a new
	 * thread, and the listener is called from that thread.
	 */
	public void saveConfig(final Set<Config> configs, ConfigDescription cd,final boolean shouldPersistConfig, final StatusListener statusListener, boolean validateConfigs){
		if(validateConfigs) {
			clearValidationError(configs);
			validateSaveConfigs(configs, cd);
			// Both maps empty means no config can be in error, so walking every tree is skipped.
			if(!validationMap.isEmpty() || !validationMapExternal.isEmpty()){
				Set<Config> errorConfigList =  new HashSet<Config>();
				for(Config config : configs) {
					if(hasValidationErrors(config, true)) {
						errorConfigList.add(config);
					}
				}
				if(!errorConfigList.isEmpty()) {
					Map<String, String> configsValidationMap = getValidationMap(errorConfigList);
					statusListener.failed(configsValidationMap, new UnhandledException("Validation Errors while saving config", null));
					// The event carries the full set and the failing subset, so listeners can mark
					// just the configs in error.
					notifyConfigValidationErrors(new ErrorConfigEvent(configs, errorConfigList));
					return;
				}
			}
		}
		final SaveConfigEvent saveEvent =  new SaveConfigEvent(configs.toString(), configs);
		saveEvent.setLocalEvent(!shouldPersistConfig);
		if(!shouldPersistConfig){
			// Listeners run on the Swing event thread; succeeded is called first, on the caller's
			// thread.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					notifyConfigSaved(saveEvent);
				}
			});
			statusListener.succeeded(configs);
			return;
		}
		Thread t = new Thread(new Runnable(){
			public void run(){
				try {
					ConfigManagerStartup.getInstance().getConfigManager().saveConfig(configs);
					statusListener.succeeded(configs);
				} catch (Exception e) {
					Throwable throwable = ConfigHelper.getUnderlyingException(e);
					String message = null;
					if(throwable  instanceof ExceptionCollection){
						ExceptionCollection el = (ExceptionCollection)throwable;
						// For an ExceptionCollection of 2 the message reads "Failed Saving 2
						// Configs, Please check logs"; otherwise the cause's own message is used.
						message = "Failed Saving "+el.getExceptions().size() + " Configs, Please check logs";
					}else{
						message=throwable.getMessage();
					}
					statusListener.failed(message, new Exception(message));
				}
			}
		});
		t.start();
	}
	
	/**
	 * Validation-only form: it clears and recomputes errors, then calls the listener, with no save
	 * and no save event.
	 */
	public void saveConfig(final Set<Config> configs, ConfigDescription cd,StatusListener statusListener){
		clearValidationError(configs);
		validateSaveConfigs(configs, cd);
		if(!validationMap.isEmpty() || !validationMapExternal.isEmpty()){
			Set<Config> errorConfigList =  new HashSet<Config>();
			for(Config config : configs) {
				if(hasValidationErrors(config, true)) {
					errorConfigList.add(config);
				}
			}
			if(!errorConfigList.isEmpty()) {
				Map<String, String> configsValidationMap = getValidationMap(errorConfigList);
				statusListener.failed(configsValidationMap, new UnhandledException("Validation Errors while saving config", null));
				notifyConfigValidationErrors(new ErrorConfigEvent(configs, errorConfigList));
				return;
			}
		}
		statusListener.succeeded(configs);
	}
	
	/**
	 * Validates before saving.
	 */
	public void saveConfig(final Set<Config> configs, ConfigDescription cd, boolean shouldPersistConfig, StatusListener statusListener){
		saveConfig(configs, cd, shouldPersistConfig, statusListener, true);
	}
	
	/**
	 * Wraps one path and one user id into sets of one each.
	 */
	public void assignConfig(ConfigPath configPath,  String userId) throws Exception {
		final Set<ConfigPath> configPaths = new HashSet<ConfigPath>();
		configPaths.add(configPath);
		final Set<String> userIds = new HashSet<String>();
		userIds.add(userId);
		assignConfig(configPaths, userIds);
	}

	public void assignConfig(final Set<ConfigPath> configPaths,
		final Set<String> userIds) throws Exception {
		// Gets the manager from ConfigManagerFactory, while unassignConfig uses
		// ConfigManagerStartup.
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
		configManager.assignConfigs(configPaths, userIds);
	}

	public void unassignConfig(ConfigPath configPath, String userId) throws Exception{
		final Set<ConfigPath> configPaths = new HashSet<ConfigPath>();
		configPaths.add(configPath);
		final Set<String> userIds = new HashSet<String>();
		userIds.add(userId);
		unassignConfig(configPaths, userIds);
	}

	public void unassignConfig(final Set<ConfigPath> configPaths, final Set<String> userIds) throws Exception{
		IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
		configManager.unassignConfigs(configPaths, userIds);
	}
	
	
	/**
	 * Returns true if any path's description path, lowercased, contains "/destination"; for
	 * example "/Outputs/Destination/File" matches.
	 */
	private boolean IsConfigPathContainsDestination(Set<ConfigPath> configPaths) {

		Iterator<ConfigPath> configPathsIterator = configPaths.iterator();
		
		while(configPathsIterator.hasNext()){
			ConfigPath path = configPathsIterator.next();
			if(path.getConfigDescriptionPath().toLowerCase().contains("/destination")){
					return true;
				}
		}
		return false;
	}
	
	
	/**
	 * Looks in the GUI collection, which also holds unsaved configs, so a name taken only by an
	 * unsaved config is rejected too.
	 */
	public void validateForExistingConfig(String nodeName,String configDescKey) throws Exception{
		Config config = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigPath(new ConfigPath(configDescKey, nodeName));
		if(config!=null) {
			throw new Exception(nodeName+" already exists, provide a new name");
		}
	}
	
	/**
	 * Asks to exit only when the internal validation map is empty after the save; the external map
	 * is not consulted.
	 */
	public void saveAndExit(Config config, ConfigDescription configDescription,Component parent){
		saveConfig(config, configDescription);
		if(validationMap.isEmpty()){
			exit(parent);
		}
	}
	
	/**
	 * On Yes, hides and disposes the JFrame that contains the given component; if there is none,
	 * nothing closes.
	 */
	public void exit(Component parent){
		int retVal = JOptionPane.showConfirmDialog(parent, getOptionPaneMessage(), "Confirm exit?", JOptionPane.YES_NO_OPTION);
		if(retVal == JOptionPane.YES_OPTION){
			JFrame parentFrame =(JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, parent);
			if(parentFrame!=null) {
				Log.notice(this.getClass().getName(),"exit", parentFrame+", Closing Config Viewer");
				parentFrame.setVisible(false);
				parentFrame.dispose();
			}
		}
	}

	public String getOptionPaneMessage() {
		return optionPaneMessage;
	}

	public void setOptionPaneMessage(String optionMessage) {
		this.optionPaneMessage = optionMessage;
	}
	
	/**
	 * Registration adds to a list, so a listener registered twice is notified twice.
	 */
	public void addConfigListener(ConfigUIListener listener) {
		synchronized (listenerList) {
			listenerList.add(listener);
		}
	}
	
		
	/**
	 * Iterates the live list under its lock; a listener that registers or removes selection
	 * listeners from another thread waits until the loop ends.
	 */
	public void notifyConfigSelected(ConfigSelectionEvent selectionEvent) {
		synchronized (configSelectionListenerList) {
			for (ConfigSelectionListener listener : configSelectionListenerList) {
				listener.configSelected(selectionEvent);
			}
		}
	}
	
	public void removeConfigListener(ConfigUIListener listener) {
		synchronized (listenerList) {
			listenerList.remove(listener);
		}
	}
	
	/**
	 * A config counts as committed when the DB-cache collection holds an entry under
	 * ConfigCollection.makeKey for it.
	 */
	public void validateForCommitedConfig(Config config) throws Exception{
		Config existinngConfig = (Config)ConfigCollectionManager.getInstance().getConfigCollection().lookupByKey(ConfigCollection.makeKey(config));
		if(existinngConfig == null){
			throw new Exception("Config not saved. Please save the config : "+config.toString());
		}
	}
	
	/**
	 * Each notifier copies the list under the lock and calls the listeners on the caller's thread.
	 * Because of the copy, a listener can remove itself during the callback without breaking the
	 * loop.
	 */
	private  void notifyConfigRenamed(RenameConfigEvent renameConfigEvent){
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configRenamed(renameConfigEvent);
			}
		}
	}
	
	/**
	 * Same copy-then-notify pattern, for added configs.
	 */
	private  void notifyConfigAdded(AddConfigEvent addConfigEvent){
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configAdded(addConfigEvent);
			}
		}
	}
	
	/**
	 * Same pattern, for duplicated configs; called only for local duplicates.
	 */
	private  void notifyConfigDuplicated(DuplicateConfigEvent duplicateConfigEvent){
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configDuplicated(duplicateConfigEvent);
			}
		}
	}
	
	/**
	 * Same pattern, for deletions that are local or not persisted.
	 */
	private  void notifyConfigDeleted(DeleteConfigEvent deleteConfigEvent){
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configDeleted(deleteConfigEvent);
			}
		}
	}


	/**
	 * Public so that other code can raise validation failures. Listeners receive either a plain
	 * ConfigEvent or an ErrorConfigEvent carrying the failing subset.
	 */
	public void notifyConfigValidationErrors(ConfigEvent configEvent) {
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configValidationFailed(configEvent);
			}
		}
	}

	/**
	 * Called from the Swing event thread for non-persisting set saves.
	 */
	public void notifyConfigSaved(SaveConfigEvent saveConfigEvent) {
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configSaved(saveConfigEvent);
			}
		}
	}
	
	/**
	 * Same copy-then-notify pattern, for assignment events.
	 */
	private  void notifyConfigAssigned(AssignConfigEvent assignConfigEvent){
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configAssigned(assignConfigEvent);
			}
		}
	}
	
	/**
	 * Same copy-then-notify pattern, for unassignment events.
	 */
	private  void notifyConfigUnassigned(UnassignConfigEvent unassignConfigEvent){
		synchronized (listenerList) {
			List<ConfigUIListener> listenerListCopy = new ArrayList<ConfigUIListener>(listenerList);
			for(ConfigUIListener listener : listenerListCopy){
				listener.configUnassigned(unassignConfigEvent);
			}
		}
	}
	
	/**
	 * With isParent false, only the config itself is checked. Otherwise each config from
	 * getAllDescendents is checked, and the walk stops at the first one with an error in either
	 * map.
	 */
	public boolean hasValidationErrors(Config config, boolean isParent) {
		if(!isParent){
			return hasValidationErrors(config);
		}
		List<Config> configList =  config.getAllDescendents();
		boolean hasValidationErros = false;
		for(Config descendent : configList){
			if(hasValidationErrors(descendent)){
				hasValidationErros = true;
				break;
			}
		}
		return hasValidationErros;
	}
	
	/**
	 * Both maps share ConfigHelper's unique key, so a config is in error when either map has that
	 * key.
	 */
	public boolean hasValidationErrors(Config config){
		String key = ConfigHelper.getUniqueConfigKey(config, null);
		return validationMap.containsKey(key) || validationMapExternal.containsKey(key);
	}

	/**
	 * Read-only view of the internal map only, which follows later changes; external errors are
	 * not included.
	 */
	public Map<String, String> getValidationMap() {
		return Collections.unmodifiableMap(validationMap);
	}
	
	/**
	 * Builds an insertion-ordered map from display path to message out of the internal map only.
	 * Two keys with the same display path would collide here, which is why addToValidationMap adds
	 * a category suffix.
	 */
	public Map<String, String> getValidationMapWithDisplayPath() {
		Map<String, String> validationMapWithDisplayPath = Collections.synchronizedMap( new LinkedHashMap<String, String>());
		for (String key : validationMap.keySet()){
			validationMapWithDisplayPath.put(keyPathToDisplayPath.get(key),validationMap.get(key));
		}
		return Collections.unmodifiableMap(validationMapWithDisplayPath);
	}
	
	/**
	 * A config with children, or without an error of its own, is reported through its descendants;
	 * a leaf in error is reported alone. When both maps hold the same key, the internal entry
	 * wins.
	 */
	public Map<String, String> getValidationMapWithDisplayPath(Config config) {
		Map<String, String> configValidationMap = new HashMap<String, String>();
		if(config.hasChildren() || !hasValidationErrors(config)){
			List<Config> configList =  config.getAllDescendents();
			for(Config descendent : configList){
				if(hasValidationErrors(descendent)){
					String key = ConfigHelper.getUniqueConfigKey(descendent, null);
					if(validationMap.containsKey(key)) {
						configValidationMap.put(keyPathToDisplayPath.get(key), validationMap.get(key));
					}else if(validationMapExternal.containsKey(key)) {
						configValidationMap.put(keyPathToDisplayPathExternal.get(key), validationMapExternal.get(key));
					}
				}
			} 
		}else{
			String key = ConfigHelper.getUniqueConfigKey(config, null);
			if(validationMap.containsKey(key)) {
				configValidationMap.put(keyPathToDisplayPath.get(key), validationMap.get(key));
			}else if(validationMapExternal.containsKey(key)) {
				configValidationMap.put(keyPathToDisplayPathExternal.get(key), validationMapExternal.get(key));
			}
		}
		return 	configValidationMap;
	}
	
	/**
	 * Empties both message maps.
	 */
	public void clearValidationMap(){
		validationMap.clear();
		validationMapExternal.clear();
	}
	
	/**
	 * Removes internal errors only; with isParent true it does so for each config from
	 * getAllDescendents.
	 */
	public void clearValidationError(Config config, boolean isParent){
		if(!isParent){
			clearValidationError(config);
		}else{
			List<Config> configList =  config.getAllDescendents();
			for(Config descendent : configList){
				clearValidationError(descendent);
			}
		}
	}
	
	/**
	 * Removes the message and its display path together, so the two maps stay aligned.
	 */
	private void clearValidationError(Config config){
		String key = ConfigHelper.getUniqueConfigKey(config, null);
		validationMap.remove(key);
		keyPathToDisplayPath.remove(key);
	}
	
	public void clearValidationError(Set<Config> configs){
		for(Config config : configs){
			clearValidationError(config, true);
		}
	}

	
	/**
	 * Every config in the set is checked against the same description.
	 */
	public void validateSaveConfigs(Set<Config> configs,ConfigDescription cd) {
		for(Config config : configs){
			validateSaveConfig(config, cd);
		}
	}
		
	/**
	 * Runs the required, type and property-validator checks, plus the environment check for global
	 * descriptions, then repeats them for each child that has a matching child description. Errors
	 * only add up, so callers clear old entries first.
	 */
	public void validateSaveConfig(Config config, ConfigDescription configDescription) {
		validateRequiredFields(config,configDescription);	
		validateConfigDataTypes(config,configDescription);
		validatePropertyValidators(config,configDescription);
		if(configDescription.isGlobal()) {
			validateEnvironmentVariables(config,configDescription);
		}
		// Children the description does not allow are removed before recursing, so they are never
		// validated.
		ConfigHelper.removeInvalidChildrenFromConfigObject(config,configDescription);
		for (int i=0;i<config.getChildCount();i++){
			Config childConfig = config.getChild(i);
			if (childConfig != null){
				ConfigDescription childCd = configDescription.getChild(childConfig.getKey());
				if (childCd != null){
					validateSaveConfig(childConfig, childCd);
				}
			}
		}
	}
	
	/**
	 * Checks that each environment variable referenced by a direct child exists. A name passes if
	 * EnvPropertiesConfigManager treats it as a user variable, if the active environment config
	 * has a child of that name, or, when no environment config is active, if the "/Environment"
	 * description has one. When neither the description nor the active config exists, the check is
	 * skipped.
	 */
	private void validateEnvironmentVariables(Config currentConfig,
			ConfigDescription configDescription) {
		
		final String cdKey = "/Environment";
		final ConfigDescription environmentCD = ConfigCollectionManager.getInstance().
				getConfigDescriptionCollection().lookupByConfigKey(cdKey);
		if(environmentCD == null) {
			Log.notice(this.getClass().getName(), "validateEnvironmentVariables", "Environment Properties Config Description not found");
		}
		final Config environmentConfig = EnvPropertiesConfigManager.getActiveEnvironmentFromConfigCollection();
		if (environmentCD == null && environmentConfig == null) {
			return;
		}		
		final List<Config> children = currentConfig.getChildren();		
		for (Config config : children) {
			if (config.hasEnvironmentSupportPattern()) {
				final String[] envVariableChildKeys = config.getEnvironmentSupportKeys();
				if(envVariableChildKeys==null) {
					continue;
				}
				StringBuffer missingEnvVariables = new StringBuffer();
				boolean hasMissingVariables = false;
				for(String envVariableChildKey : envVariableChildKeys) {
					boolean variableFound = false;
					if(EnvPropertiesConfigManager.isIntelligentUserVariable(envVariableChildKey)) {
						variableFound = true;
					}else if(environmentConfig!=null) {
						if(environmentConfig.getChild(envVariableChildKey)!=null) {
							variableFound = true;
						}
					}else if(environmentCD!=null) {
						if(environmentCD.getChild(envVariableChildKey)!=null) {
							variableFound = true;
						}
					}
					if(!variableFound){
						hasMissingVariables = true;
						// Builds a comma-separated list; missing "HOST" and "PORT" become "HOST,
						// PORT".
						if(!missingEnvVariables.toString().isEmpty()) {
							missingEnvVariables.append(", ");
						}
						missingEnvVariables.append(envVariableChildKey);
					}
				}
				if(hasMissingVariables) {
					Log.warning(this.getClass().getName(), "validateCompleteConfig",
							missingEnvVariables.toString() + " cannot be found in Environment Variables");
					// The error is keyed to the child that references the variables, while its
					// display path and category come from the parent's description.
					addToValidationMap(ConfigHelper.getUniqueConfigKey(config, null),
							ConfigHelper.getConfigDisplayKey(config, configDescription,null),
							ConfigNodeUtil.getConfigNodeCategoryProperty(configDescription,configDescription.getCategory(),ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME),
							"Value mentioned for the following property : "
									+ config.getKey()
									+ ", cannot be found in Environment Variables. Variable Name(s) referred : "+missingEnvVariables.toString());
				}
			}
		}
	}

	/**
	 * A validator that throws is logged and treated as passing; only a non-empty message records
	 * an error.
	 */
	private void validatePropertyValidators(Config config, ConfigDescription configDescription) {
		String message = null;
		IPropertyValidator propertyValidator = configDescription.getPropertyValidator();
		if(propertyValidator == null) {
			return ;
		}
		try {
			message = propertyValidator.validate(config);
		}catch(Exception e) {
			Log.logException(5, e);
		}
		if(StringUtils.notNullOrEmpty(message)){
			addToValidationMap(ConfigHelper.getUniqueConfigKey(config, null), 
					ConfigHelper.getConfigDisplayKey(config, configDescription,null),
					ConfigNodeUtil.getConfigNodeCategoryProperty(configDescription,configDescription.getCategory(),ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME), 
					message);
		}
	}
	
	/**
	 * Applies only to required descriptions. A table passes when its value is a Config with at
	 * least one child. Any other field is blank when its value is null, an empty string, or an
	 * empty list for a List-typed description. A blank field passes when isValidDependentField
	 * says a sibling's value makes it unneeded.
	 */
	private void validateRequiredFields(Config config,ConfigDescription configDescription){
		if(configDescription.isRequired()) {
			if(configDescription.isTableConfigDescription()){
				Object value = config.getValue();
				// A table whose value is null, is not a Config, or has no children falls through
				// to the blank error below.
				if(value!= null && value instanceof Config){
					if(((Config)value).getChildCount()!=0)
					return;
				}	
			}else if(
				(config.getValue() == null || ((config.getValue() instanceof String) &&
				StringUtils.nullOrEmpty((String)config.getValue()))||(configDescription.getType().equals(List.class))&&((config.getValue() instanceof java.util.List))&&(((List)config.getValue()).isEmpty()))
			) {
				if(isValidDependentField(config, configDescription)) {
					return;
				}
			}else {
				return;
			}
			Log.warning(this.getClass().getName(), "validateCompleteConfig",
			ConfigNodeUtil.getDisplayName(configDescription)+" is blank");
			addToValidationMap(ConfigHelper.getUniqueConfigKey(config, null), 
							ConfigHelper.getConfigDisplayKey(config, configDescription,null),
							ConfigNodeUtil.getConfigNodeCategoryProperty(configDescription,configDescription.getCategory(),ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME),
							ConfigNodeUtil.getDisplayName(configDescription) + " cannot be blank");
		}
	}
	
	/**
	 * Checks only numeric types, after mapping primitives to wrappers (int becomes Integer). Null
	 * or empty values pass. A declared Number accepts any Number subclass. Otherwise the value's
	 * class must match exactly, so an Integer field holding a Long or the String "5" records
	 * "Expected value is of type Integer".
	 */
	private void validateConfigDataTypes(Config config, ConfigDescription configDescription){
		Class<?> type = configDescription.getType();
		if (type == null) {
			return;
		}
		Object value = config.getValue();
		type = ClassUtils.primitiveToWrapper(type);
		if (ClassUtils.isAssignable(type, Number.class)) {
			if (value == null || value.toString().isEmpty()) {
				return;
			}
			if(type.equals(Number.class)
					&& type.isAssignableFrom(value.getClass())){
				return;
			}
			if (!type.equals(value.getClass())) {
				Log.warning(this.getClass().getName(),
						"validateCompleteConfig", "Expected Type : " + type
						+ ", given type : " + value.getClass());
				addToValidationMap(ConfigHelper.getUniqueConfigKey(config, null), 
								ConfigHelper.getConfigDisplayKey(config, configDescription,null),
								ConfigNodeUtil.getConfigNodeCategoryProperty(configDescription,configDescription.getCategory(),ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME),
								"Expected value is of type " + type.getSimpleName());
			}
		}
	}
	
	/**
	 * Replaces any earlier message for the key. If some key already shows the same display path,
	 * this one gets a category suffix; for example, a second "Port" becomes "Port[Network]".
	 */
	public void addToValidationMap(String configKey, String displayKey, String category, String validationMessage){
		validationMap.put(configKey, validationMessage);
		if(keyPathToDisplayPath.containsValue(displayKey)){
			keyPathToDisplayPath.put(configKey, displayKey + "[" + category + "]");
		}else{
			keyPathToDisplayPath.put(configKey,displayKey);
		}
	}
	
	/**
	 * A null key or display path is ignored; otherwise the same suffix rule applies as for the
	 * internal map.
	 */
	public void addToValidationMapExternal(String configKey, String displayKey, String category, String validationMessage){
		if(configKey == null || displayKey==null) {
			return;
		}
		validationMapExternal.put(configKey, validationMessage);
		if(keyPathToDisplayPathExternal.containsValue(displayKey)){
			keyPathToDisplayPathExternal.put(configKey, displayKey + "[" + category + "]");
		}else{
			keyPathToDisplayPathExternal.put(configKey,displayKey);
		}
	}
	
	/**
	 * The null check comes first because ConcurrentHashMap.remove throws on a null key.
	 */
	public void removeFromValidationMapExternal(String configKey){
		
		if(configKey == null) {
			return;
		}
		validationMapExternal.remove(configKey);
		keyPathToDisplayPathExternal.remove(configKey);
	}
	
	/**
	 * Removes the internal message and its display path; a null key throws, since both maps are
	 * ConcurrentHashMaps.
	 */
	public void removeFromValidationMap(String configKey){
		validationMap.remove(configKey);
		keyPathToDisplayPath.remove(configKey);
	}
	
	/**
	 * The internal message is returned first, then the external one, and null when neither exists.
	 */
	public String getValidationMessage(Config config) {
		String key = ConfigHelper.getUniqueConfigKey(config, null);
		if (validationMap.get(key) != null) {
			return validationMap.get(key);
		}
		return validationMapExternal.get(key);
	}
	
	/**
	 * Takes the DB-cache configs under the old description path and keeps those that
	 * GlobalPropertiesManager marks as per-user or per-group instances of the old instance name.
	 * Each is renamed to an id built from the new instance name and its own user or group id. The
	 * first failure stops the remaining renames.
	 */
	private void renameMultiInstanceUserOrGrpConfigs(ConfigPath oldPath, ConfigPath newPath) throws Exception {
		Set<Config> dbConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(oldPath.getConfigDescriptionPath());
		// The candidates are copied into a new set before any rename is issued.
		final Set<Config> configs  = new HashSet<Config>(dbConfigs);
		Set<Config> configsToBeRenamed = new HashSet<Config>();
		for(Config config : configs) {
			if(GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(config) &&
				GlobalPropertiesManager.getInstanceName(config.getId()).equals(oldPath.getInstanceName())) {
				configsToBeRenamed.add(config);
			}
		}
		for(Config config : configsToBeRenamed) {
			ConfigPath lOldPath = new ConfigPath(config.getKey(), config.getId());
			String newId = GlobalPropertiesManager.getMultiInstanceGlobalConfigId(newPath.getInstanceName(),
					GlobalPropertiesManager.getUserOrGrpId(config.getId()));
			ConfigPath lNewPath = new ConfigPath(config.getKey(),newId);
			ConfigManagerStartup.getInstance().getConfigManager().renameConfig(lOldPath, lNewPath);
		}
	}
	
	/**
	 * Empty implementations, so a listener overrides only the callbacks it needs.
	 */
	public static class ConfigUIListenerAdapter implements ConfigUIListener{
		private static final long serialVersionUID = 1L;

		public void configAdded(AddConfigEvent addConfigEvent) {}
		public void configDuplicated(DuplicateConfigEvent configDuplicateEvent) {}
		public void configValidationFailed(ConfigEvent configEvent) {}
		public void configSaved(SaveConfigEvent saveConfigEvent) {}
		public void configRenamed(RenameConfigEvent renameConfigEvent) {}
		public void configDeleted(DeleteConfigEvent deleteConfigEvent) {}
		public void configAssigned(AssignConfigEvent assignEvent) {}
		public void configUnassigned(UnassignConfigEvent unassignEvent) {}
	}
	
	/**
	 * Adds the add, duplicate and validation callbacks; the save, rename, delete, assign and
	 * unassign callbacks that the notifiers call come from ConfigListener.
	 */
	public interface ConfigUIListener extends ConfigListener {
		public void configAdded(AddConfigEvent addConfigEvent);
		public void configDuplicated(DuplicateConfigEvent configDuplicateEvent);
		public void configValidationFailed(ConfigEvent configEvent);
	}
	
	/**
	 * Holds getOperationResult's sorting of one operation; the sets are stored as given, not
	 * copied.
	 */
	static public class Result {
		private String operationType;
		private Set<Config> inputObjects;
		private Set<Config> readOnlyObjects;
		private Set<Config> localConfigsToBeDeleted;

		public Result(Set<Config> inputObjects, Set<Config> readOnlyObjects, Set configsToBeDeleted, String operationType) {
			this.inputObjects = inputObjects; 	
			this.readOnlyObjects = readOnlyObjects;
			this.localConfigsToBeDeleted = configsToBeDeleted;
			this.operationType = operationType;
		}

		public String getOperationType() {
			return operationType;
		}
		
		public Set<Config> getInputObjects(){
			return inputObjects;
		}
		
		public Set<Config> getReadOnlyObjects() {
			return readOnlyObjects;
		}

		
		public Set<Config> getLocalConfigsToBeDeleted(){
			return localConfigsToBeDeleted;
		}
		
		/**
		 * CollectionUtils.disjunction is the symmetric difference, and a new set is built on each
		 * call; input {A,B,C} with read-only {B} gives {A,C}.
		 */
		public Set<Config> getNonReadOnlyObjects() {
			return new HashSet<Config>(CollectionUtils.disjunction(inputObjects, readOnlyObjects));
		}
		
		/**
		 * A null local-delete set counts as empty.
		 */
		public boolean hasLocalConfigsToBeDeleted() {
			return localConfigsToBeDeleted!=null?!localConfigsToBeDeleted.isEmpty():false;
		}
	}
	
	/**
	 * Acts only on configs whose tree is already flagged: it clears their internal errors,
	 * revalidates them and fires an event with the config's id as source. Configs without errors
	 * are left alone, and no event is fired for them.
	 */
	public void handleValidationErrors (Config config, ConfigDescription cd) {
		if(hasValidationErrors(config, true)) {
			clearValidationError(config, true);
			validateSaveConfig(config, cd);
			notifyConfigValidationErrors(new ConfigEvent(config.getId()));
		}
	}

	public void handleValidationErrors(Set<Config> configs, ConfigDescription configDescription) {
		for(Config config : configs) {
			handleValidationErrors(config,configDescription);
		}
	}
	
	/**
	 * Groups the configs by key with OneToManyMap, so each group is revalidated against the
	 * description looked up for its key.
	 */
	public void handleValidationErrors(Set<Config> configs) {
		OneToManyMap<String, Config> keyToConfigMap = new OneToManyMap<String, Config>();
		for(Config config : configs) {
			keyToConfigMap.put(config.getKey(), config);
		}
		for(String key : keyToConfigMap.keySet()){
			Set<Config> configsToBeValidated = keyToConfigMap.get(key);
			ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(key);
			handleValidationErrors(configsToBeValidated, cd);
		}
	}
	
	/**
	 * Follows the same leaf-or-descendants rule as getValidationMapWithDisplayPath, but keys the
	 * result by unique config key and takes messages from getValidationMessage.
	 */
	public Map<String, String> getValidationMap(Config config) {
		Map<String, String> configValidationMap = new HashMap<String, String>();
		if(config.hasChildren() || !hasValidationErrors(config)){
			List<Config> configList =  config.getAllDescendents();
			for(Config descendent : configList){
				if(hasValidationErrors(descendent)){
					configValidationMap.put(ConfigHelper.getUniqueConfigKey(descendent, null), getValidationMessage(descendent));
				}
			} 
		}else{
			configValidationMap.put(ConfigHelper.getUniqueConfigKey(config, null), getValidationMessage(config));
		}
		return 	configValidationMap;
	}
	
	/**
	 * Merges the per-config maps; an entry for a key shared by two configs keeps the later
	 * message.
	 */
	public Map<String, String> getValidationMap(Set<Config> configs) {
		Map<String, String> configValidationMap = new HashMap<String, String>();
		for(Config config : configs) {
			configValidationMap.putAll(getValidationMap(config));
		}
		return configValidationMap;
	}

	/**
	 * Waits on a BlockingStatusListener until the save finishes.
	 */
	public void saveConfig(final Set<Config> configs, boolean validateConfigs) throws Exception{
		BlockingStatusListener bs = new BlockingStatusListener();
		saveConfig(configs, bs, validateConfigs);
		bs.block();
	}
	
	/**
	 * Saves configs that may belong to different descriptions, grouping them by key to find each
	 * description for validation. Any validation error cancels the whole save. Otherwise the
	 * manager saves the set on a new thread and reports to the listener from that thread.
	 */
	public void saveConfig(final Set<Config> configs,final StatusListener statusListener, boolean validateConfigs) {
		if(validateConfigs) {
			clearValidationError(configs);
			OneToManyMap<String, Config> keyToConfigMap = new OneToManyMap<String, Config>();
			for(Config config : configs) {
				keyToConfigMap.put(config.getKey(), config);
			}
			for(String key : keyToConfigMap.keySet()){
				Set<Config> configsToBeValidated = keyToConfigMap.get(key);
				ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(key);
				validateSaveConfigs(configsToBeValidated, cd);
			}
			if(!validationMap.isEmpty() || !validationMapExternal.isEmpty()){
				Set<Config> errorConfigList =  new HashSet<Config>();
				for(Config config : configs) {
					if(hasValidationErrors(config, true)) {
						errorConfigList.add(config);
					}
				}
				if(!errorConfigList.isEmpty()) {
					Map<String, String> configsValidationMap = getValidationMap(errorConfigList);
					statusListener.failed(configsValidationMap, new UnhandledException("Validation Errors while saving config(s)", null));
					notifyConfigValidationErrors(new ErrorConfigEvent(configs, errorConfigList));
					return;
				}
			}
		}
		final SaveConfigEvent saveEvent =  new SaveConfigEvent(configs.toString(), configs);
		saveEvent.setLocalEvent(false);
		Thread t = new Thread(new Runnable(){
			public void run(){
				try {
					ConfigManagerStartup.getInstance().getConfigManager().saveConfig(configs);
					statusListener.succeeded(configs);
				} catch (Exception e) {
					Throwable throwable = ConfigHelper.getUnderlyingException(e);
					String message = null;
					if(throwable  instanceof ExceptionCollection){
						ExceptionCollection el = (ExceptionCollection)throwable;
						message = "Failed Saving "+el.getExceptions().size() + " Configs, Please check logs";
					}else{
						message=throwable.getMessage();
					}
					statusListener.failed(message, new Exception(message));
				}
			}
		});
		t.start();
	}
	
	/**
	 * The validators are added in this order, and getConfigDescriptionValidatorImpls returns them
	 * in the same order.
	 */
	private void addConfigDescriptionValidatorImpls() {
		configDescriptionValidators.add(new DisplayNameValidator());
		configDescriptionValidators.add(new MultipleInstanceChildValidator());
		configDescriptionValidators.add(new ValueProviderValidator());
		configDescriptionValidators.add(new MultiInstanceGlobalConfigDescriptionValidator());
	}
	
	/**
	 * Returns the list itself, so changes made by callers affect every later caller.
	 */
	public List<IConfigDescriptionValidator> getConfigDescriptionValidatorImpls(){
		return configDescriptionValidators;
	}
	
	/**
	 * Decides whether a blank required field is acceptable because a sibling's value disables it.
	 * For example, with controller map {"A":[x],"B":[y]} and controller value "B", a blank x gives
	 * true. With value "A" the result is false and the blank error stands. A missing parent config
	 * or controller sibling gives false.
	 */
	private boolean isValidDependentField(Config config, ConfigDescription configDescription) {
		ConfigDescription parentCd=configDescription.getParent();
		Config parentConfig=config.getParent();
		if(parentConfig==null) {
			return false;
		}
		if(parentCd!=null && parentCd.doChildrenHaveDependencies()){
			Set<ConfigDescription> dependableCdSet = new LinkedHashSet<ConfigDescription>();
			List<ConfigDescription> childCds = parentCd.getChildren();
			for(ConfigDescription childCd : childCds){
				if(childCd.hasDependencies()){
					dependableCdSet.add(childCd);
				}
			}
			Set<ConfigDescription> setOfAllDependableCds = new HashSet<ConfigDescription>();
			for (ConfigDescription dependableChildCd : dependableCdSet) {
				Map<String, List<ConfigDescription>> dependableConfigDesc = dependableChildCd.getDependencies();
				// The controller is the sibling config under the parent with the dependable
				// description's key; without it nothing can be decided, so the field is treated as
				// required.
				Config depConfig = parentConfig.getChild(dependableChildCd.getKey());
				if(depConfig==null) {
					return false;
				}
				if(dependableConfigDesc==null|| dependableConfigDesc.isEmpty()){
					continue;
				}else if(dependableConfigDesc!= null){
					// With a single entry, a description listed in it, or any description when the
					// list is null, is required exactly when isConfigDescriptorsToBeEnabled says
					// the controller's value enables it. For example, map {"ssl":[x]} with a
					// String controller set to "ssl" returns false for x.
					if(dependableConfigDesc.size() == 1) {
						List<ConfigDescription> dpendentCds = dependableConfigDesc.values().iterator().next();
						if(dpendentCds!=null && !(dpendentCds.contains(configDescription))) {
							continue;
						}else {
							String userDefinedValue = dependableConfigDesc.keySet().iterator().next();
							Class<?> type = dependableChildCd.getType();
							if(isConfigDescriptorsToBeEnabled(depConfig.getValue(), userDefinedValue, type, dependableChildCd)) {
								return false;
							}else {
								return true;
							}
						}
					}
					// With several entries, every dependent description is collected. The entry
					// whose value matches the controller (both null, or equal as strings) decides:
					// a null list means not required, and a list that contains this description
					// means required.
					for(Map.Entry<String,List<ConfigDescription>> entry : dependableConfigDesc.entrySet()) {
						if(entry.getValue()!=null) {
							setOfAllDependableCds.addAll(entry.getValue());
						}
						String userDefinedValue = entry.getKey();
						if(((depConfig.getValue()==null && userDefinedValue==null) || (depConfig.getValue()!=null && userDefinedValue!=null 
								&& (userDefinedValue.equals(depConfig.getValue().toString())))) ) {
							if(entry.getValue()==null) {
								return true;
							}else {
								if(!(entry.getValue().contains(configDescription))) {
									continue;
								}else {
									return false;
								}
							}
						}
					}
				}
			}
			// No matching entry claimed this description; if it depends on some other value of the
			// controller, it is currently disabled, so the blank is accepted.
			if(setOfAllDependableCds.contains(configDescription)) {
				return true;
			}else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * For Boolean controllers, a user value equal to the controller description's key enables the
	 * field when the property value is true. Otherwise the field is enabled when the property
	 * value equals PropertyFile.isTrue of the user value. For other types, the field is enabled
	 * when both values are null or their string forms match.
	 */
	private boolean isConfigDescriptorsToBeEnabled(Object propertyValue, String userDefinedValue, Class<?> type,ConfigDescription cd) {
		if(Boolean.class.equals(type)||boolean.class.equals(type)){
			if(userDefinedValue != null && propertyValue != null && userDefinedValue.equals(cd.getKey())){
				if((Boolean)propertyValue)
					return true;
				return false;
			}else if(userDefinedValue != null && propertyValue != null && propertyValue.equals(PropertyFile.isTrue(userDefinedValue.toString()))){
				return true;
			}
			return false;
		}else if((propertyValue == null && userDefinedValue == null) ||
				(propertyValue != null && userDefinedValue != null && propertyValue.toString().equals(userDefinedValue))){
			return true;
		}
		return false;
	}
	
	/**
	 * Applies the single-config form to each config.
	 */
	private void clearExternalValidationError(Set<Config> configs) {
		for(Config config : configs){
			clearExternalValidationError(config);
		}
	}

	/**
	 * Clears external entries only when the tree has an error in either map. It removes each
	 * descendant's external message and display path and leaves internal errors for revalidation.
	 */
	private void clearExternalValidationError(Config config) {
		if(hasValidationErrors(config,true)){
			List<Config> configList =  config.getAllDescendents();
			for(Config descendent : configList){
				String key = ConfigHelper.getUniqueConfigKey(descendent, null);
				validationMapExternal.remove(key);
				keyPathToDisplayPathExternal.remove(key);
			}
		}
	}
}
