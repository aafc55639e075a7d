package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.DuplicateConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.exception.UserReportableException;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.reference.ReferenceManager;
import com.aldavio.configuration.services.IConfigStartupService;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.SimpleExecutorServices;
import com.aldavio.utils.ClassInfo;
import com.aldavio.utils.IsAssignableFromUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Class to perform config manager data load at the required time depending on
 * whether config management GUI or Preferences GUI is being used.
 * 
 */
@SuppressWarnings({ "unchecked" })
public class ConfigManagerStartup {

    private IConfigManager configManager;
    private ConfigListener configListener;
    private ConfigEventController.ConfigUIListener configUIListener;
    private static ConfigManagerStartup instance;
    private String sessionUser;
    private boolean isLoaded;
    private Set<String> configuredCDPaths;
    private boolean preferencesMode;
    private Map<String, Set<String>> configKeyToAssignedUsers = new HashMap<String, Set<String>>();
    private List<IConfigDescriptionUpdater> configDescUpdaterClasses = new ArrayList<IConfigDescriptionUpdater>();
    private List<IConfigStartupService> configStartupServices = new ArrayList<IConfigStartupService>();

    /**
     * Private constructor to ensure single instance
     */
    private ConfigManagerStartup() {
    }

    /**
     * Gets the singleton instance
     */
    public static ConfigManagerStartup getInstance() {
        // The instance is created lazily on the first call. Later calls return the same object
        // until the class is unloaded.
        if (instance == null) {
            instance = new ConfigManagerStartup();
        }
        return instance;
    }

    /**
     * Method to be invoked when Config Manager GUI is launched. Loads all
     * available data.
     * 
     * @param configManager
     *            the IConfigManager instance
     * @param sessionUser
     *            the user of the session
     * @throws Exception
     */
    public synchronized void start(IConfigManager configManager, String sessionUser) throws Exception {
        start(configManager, sessionUser, null);
    }

    /**
     * Method to be invoked when Config Manager GUI is launched. Loads all
     * available data.
     * 
     * @param configManager
     *            the IConfigManager instance
     * @param sessionUser
     *            the user of the session
     * @param cdPaths
     *            the set of cd paths to load corresponding configs for
     * @throws Exception
     */
    public synchronized void start(IConfigManager configManager, String sessionUser, Set<String> cdPaths)
            throws Exception {
        start(configManager, sessionUser, cdPaths, false);
    }

    /**
     * Method to be invoked when Config Manager GUI/Preferences GUI is launched.
     * 
     * @param configManager
     *            the IConfigManager instance
     * @param sessionUser
     *            the user of the session
     * @param cdPaths
     *            the set of cd paths to load corresponding configs for
     * @param preferencesMode
     *            flag to indicate whether the Preferences GUI (rather than the
     *            Config Management GUI) is being launched
     * @throws Exception
     */
    public synchronized void start(IConfigManager configManager, String sessionUser, Set<String> cdPaths,
            boolean preferencesMode) throws Exception {

        // authorize user
        if (!authorizeUser(sessionUser, preferencesMode)) {
            // user is unauthorized and does not have access to launch config
            // management gui
            return;
        }

        // This runs on every call, including repeat calls that return early below, so pre-startup
        // services are started before the loaded check.
        loadConfigStartupServices();
        startConfigServices(true);

        // A second start in the same mode returns without reloading, and its cdPaths and
        // sessionUser are ignored. A start in the other mode throws until stop() resets isLoaded.
        if (isLoaded) {
            if (preferencesMode) {
                if (!this.preferencesMode) {
                    String message = "Cannot launch Config GUI & Preferences GUI at the same time. Please close Config GUI in order to proceed..";
                    Log.error(getClass().getName(), "start", message);
                    throw new UserReportableException(message);
                }
                Log.info(getClass().getName(), "start",
                        "Preferences GUI start up already done. Hence skipping start");
                return;
            } else {
                if (this.preferencesMode) {
                    String message = "Cannot launch Config GUI & Preferences GUI at the same time. Please close Preferences GUI in order to proceed..";
                    Log.error(getClass().getName(), "start", message);
                    throw new UserReportableException(message);
                }
                Log.info(getClass().getName(), "start", "Config GUI start up already done. Hence skipping start");
                return;
            }
        }

        // save the cd paths
        configuredCDPaths = cdPaths;

        // set preferences mode flag
        this.preferencesMode = preferencesMode;

        // reset the cached config assignments
        configKeyToAssignedUsers = new HashMap<String, Set<String>>();

        // The session user is replaced only on a full load. Repeat starts keep the first user.
        setSessionUser(sessionUser);
        // set the config manager.
        setConfigManager(configManager);

        // debug purposes to verify config descriptions with global support.
        if ("true".equalsIgnoreCase(System.getProperty("debug", "false"))) {
            Log.info(getClass().getName(), "start", "Verifying global configs under descriptions with global support");
            GlobalPropertiesManager.verifyGlobalConfigs(configManager);
        }

        // The collection is cleared first so load() starts from an empty state.
        ConfigCollectionManager.getInstance().clear();

        // load the config collection manager.
        Log.notice(getClass().getName(), "start", "Start : Loading Collection Manager");
        ConfigCollectionManager.getInstance().load();

        // if no config descriptions are found. Do not proceed.
        ConfigDescriptionCollection cdCOllection = ConfigCollectionManager.getInstance()
                .getConfigDescriptionCollection();
        // An empty or missing description collection returns here with isLoaded still false. No
        // listeners are added and post-startup services are not started, so the next start() tries
        // the full load again.
        if ((cdCOllection == null) || cdCOllection.isEmpty()) {
            return;
        }

        // Create the listeners and add them.
        configListener = createConfigListener();
        configManager.addConfigListener(configListener);

        // verify the user configs.
        GlobalPropertiesManager.verifyUserConfigs(configManager);

        // The UI listener is added only in preferences mode. stop() relies on the same flag to
        // remove it.
        if (preferencesMode) {
            // if preferences mode, add local config listener
            configUIListener = createLocalConfigListener();
            ConfigEventController.getInstance().addConfigListener(configUIListener);
        } else {
            Log.info(getClass().getName(), "start", "Verifying User configs");
        }

        Collection<ConfigDescription> cds = ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
                .values();
        // Descriptions are passed to the ReferenceManager before the configs.
        ReferenceManager.getInstance().cdsLoaded(cds);
        ReferenceManager.getInstance().configsLoaded(ConfigCollectionManager.getInstance().getConfigCollection().values());

        // build plugin display paths after loading the config descriptions.
        GenericPluginUtils.buildPluginDisplayPath();

        // Updaters are loaded only after the collection is filled, because each one is initialized
        // from the loaded configs.
        loadConfigDescUpdaterClasses();

        // isLoaded is set before post-startup services run, so those services see the manager as
        // loaded.
        isLoaded = true;
        Log.notice(getClass().getName(), "start", "End: Loading Collection Manager Successful");

        startConfigServices(false);
    }

    /**
     * Stops the configManagerStartup activities
     * 
     * @throws Exception
     */
    public synchronized void stop() throws Exception {

        Log.notice(this.getClass().getName(), "stop", "Attempting to stop ConfigmanagerStartup");

        // cleanup the config collection manager.
        ConfigCollectionManager.getInstance().clear();

        // remove the listeners.
        getConfigManager().removeConfigListener(configListener);
        // The config manager is closed after its listener is removed. A later start() must pass a
        // manager again.
        getConfigManager().close();

        // if in preferences mode, remove local listener
        if (preferencesMode) {
            // The UI listener is removed only in preferences mode, matching where start() added
            // it.
            ConfigEventController.getInstance().removeConfigListener(configUIListener);
        }
        isLoaded = false;
        Log.notice(this.getClass().getName(), "stop", "Stopped ConfigmanagerStartup successfully");
    }

    /**
     * Sets the configManager.
     * 
     * @param configManager
     */
    public void setConfigManager(IConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * gets the configManager.
     * 
     * @return the configManager
     */
    public IConfigManager getConfigManager() {
        return this.configManager;
    }

    /**
     * sets the sesssionUser.
     * 
     * @param sessionUser
     *            the session user
     */
    private void setSessionUser(String sessionUser) {
        this.sessionUser = sessionUser;
    }

    /**
     * gets the session user.
     * 
     * @return the session user.
     */
    public String getSessionUser() {
        return this.sessionUser;
    }

    /**
     * Creates a config listener
     */
    private ConfigListener createConfigListener() {
        ConfigListener configListener = new ConfigListener() {
            private static final long serialVersionUID = 1L;

            /**
             * Callback on assignment of config.
             */
            public void configAssigned(AssignConfigEvent assignEvent) {
                updateConfigCollection(assignEvent);
            }

            /**
             * Callback on deletion of config.
             */
            public void configDeleted(DeleteConfigEvent deleteEvent) {
                updateConfigCollection(deleteEvent);
            }

            /**
             * Callback on renaming of config.
             */
            public void configRenamed(RenameConfigEvent renameEvent) {
                updateConfigCollection(renameEvent);
            }

            /**
             * Callback on saving of config.
             */
            public void configSaved(SaveConfigEvent saveEvent) {
                updateConfigCollection(saveEvent);
            }

            /**
             * Callback on unassignment of config
             */
            public void configUnassigned(UnassignConfigEvent unassignEvent) {
                updateConfigCollection(unassignEvent);
            }
        };
        return configListener;
    }

    /**
     * Create a local config listener
     */
    private ConfigEventController.ConfigUIListener createLocalConfigListener() {
        ConfigEventController.ConfigUIListener configUIListener = new ConfigEventController.ConfigUIListenerAdapter() {
            private static final long serialVersionUID = 1L;

            /**
             * Callback on deletion of config.
             */
            public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
                updateConfigCollection(deleteConfigEvent);
            }

            /**
             * Callback on saving of config.
             */
            public void configSaved(SaveConfigEvent saveConfigEvent) {
                updateConfigCollection(saveConfigEvent);
            }
        };
        return configUIListener;
    }

    /**
     * Updates the config collection.
     * 
     * @param event
     *            the event.
     */
    private void updateConfigCollection(ConfigEvent event) {
        // Events flagged as local return here before any change, so neither the collection nor the
        // description updaters below ever see them.
        if (event.isLocalEvent()) {
            return;
        }

        if (event instanceof SaveConfigEvent) {
            SaveConfigEvent saveConfigEvent = (SaveConfigEvent) event;
            Set<Config> configs = saveConfigEvent.getConfigs();
            for (Config config : configs) {

                // check if it is a new config (with new name)
                Config existingConfig = ConfigCollectionManager.getInstance().getConfigGUICollection()
                        .lookupByKey(ConfigCollection.makeKey(config));
                if (existingConfig == null) {
                    // it might be a edit to an existing domain/session config in
                    // this case, do a lookup through config key
                    ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
                            .lookupByConfigKey(config.getKey());
                    if (cd != null && !cd.hasMultipleInstances()) {
                        // Descriptions without multiple instances keep a single config stored
                        // under the key with a null instance, so an edit saved under a different
                        // instance name still replaces that entry instead of adding a second one.
                        existingConfig = ConfigCollectionManager.getInstance().getConfigGUICollection()
                                .lookupByKey(ConfigCollection.makeKey(config.getKey(), null));
                    }
                }

                // The old entry is removed before the new one is added so the collection holds one
                // entry per config after a save.
                if (existingConfig != null) {
                    // found existing config - remove the old config
                    ConfigCollectionManager.getInstance().removeConfig(existingConfig);
                }

                // add the new config
                ConfigCollectionManager.getInstance().addConfig(config);
            }
        } else if (event instanceof DeleteConfigEvent) {
            DeleteConfigEvent deleteEvent = (DeleteConfigEvent) event;
            Set<ConfigPath> deletedConfigpaths = deleteEvent.getConfigPaths();
            for (ConfigPath configPath : deletedConfigpaths) {
                ConfigCollectionManager.getInstance().removeConfig(configPath);
            }
        } else if (event instanceof RenameConfigEvent) {
            RenameConfigEvent renameEvent = (RenameConfigEvent) event;
            ConfigPath oldPath = renameEvent.getOldPath();
            ConfigPath newPath = renameEvent.getNewPath();

            Config existingConfig = ConfigCollectionManager.getInstance().getConfigGUICollection()
                    .lookupByConfigPath(oldPath);
            if (existingConfig != null) {
                // The assigned users are copied into a new set before the old path is removed, so
                // the list survives the removal and can be reapplied to the new path below.
                Set<String> assignedUsers = new HashSet<String>();
                assignedUsers.addAll(ConfigCollectionManager.getInstance().getAssignedUsers(oldPath));
                ConfigCollectionManager.getInstance().removeConfig(oldPath);
                // The instance name is changed before re-adding so the config is stored under the
                // new path, not the old one.
                existingConfig.setId(newPath.getInstanceName());
                ConfigCollectionManager.getInstance().addConfig(existingConfig);

                // Both assignment maps are updated per user so the path-to-users and user-to-paths
                // views stay consistent.
                for (String user : assignedUsers) {
                    ConfigCollectionManager.getInstance().updateAssignedConfigPath(newPath, user);
                    ConfigCollectionManager.getInstance().updateUserToConfigPathMap(user, newPath);
                }
            }
        } else if (event instanceof DuplicateConfigEvent) {
            DuplicateConfigEvent duplicateConfigEvent = (DuplicateConfigEvent) event;
            ConfigCollectionManager.getInstance().addConfig(duplicateConfigEvent.getToConfig());
        } else if (event instanceof AssignConfigEvent) {
            OneToManyMap<String, ConfigPath> userToConfigsMap = ((AssignConfigEvent) event).getUserToConfigPathMap();
            Set<String> users = userToConfigsMap.keySet();
            for (String user : users) {
                Set<ConfigPath> cps = userToConfigsMap.get(user);
                for (ConfigPath cp : cps) {
                    ConfigCollectionManager.getInstance().updateAssignedConfigPath(cp, user);
                    ConfigCollectionManager.getInstance().updateUserToConfigPathMap(user, cp);
                }
            }
        } else if (event instanceof UnassignConfigEvent) {
            OneToManyMap<String, ConfigPath> userToCOnfigsMap = ((UnassignConfigEvent) event).getUserToConfigPathMap();
            Set<String> users = userToCOnfigsMap.keySet();
            for (String user : users) {
                Set<ConfigPath> cps = userToCOnfigsMap.get(user);
                for (ConfigPath cp : cps) {
                    ConfigCollectionManager.getInstance().removeFromAssignedConfigPath(cp, user);
                    ConfigCollectionManager.getInstance().removeFromUserToConfigPathMap(user, cp);
                }
            }
        }

        // Updaters run after the collection is updated, for every non-local event type, so they
        // see the post-event state.
        for (IConfigDescriptionUpdater updater : configDescUpdaterClasses) {
            updater.updateConfigDescriptionOnEvent(event);
        }
    }

    /**
     * Method to fetch configured config description paths
     */
    public Set<String> getConfiguredConfigDescriptionPaths() {
        return configuredCDPaths;
    }

    /**
     * Method to fetch the preferences mode flag
     */
    public boolean isPreferencesMode() {
        return preferencesMode;
    }

    /**
     * Method to add config assignment
     * 
     * @param userId
     * @param configKey
     */
    public void cacheAssignments(String userId, String configKey) {
        // The lock is held on the map object itself. A set is created on the first assignment for
        // a key, and a repeated user is kept once.
        synchronized (configKeyToAssignedUsers) {
            Set<String> assignedUsrs = configKeyToAssignedUsers.get(configKey);
            if (assignedUsrs == null) {
                assignedUsrs = new HashSet<String>();
                configKeyToAssignedUsers.put(configKey, assignedUsrs);
            }
            assignedUsrs.add(userId);
        }
    }

    /**
     * Method to fetch set of assigned users for given config key
     * 
     * @param configKey
     */

    public Set<String> getAssignmentsForConfig(String configKey) {
        synchronized (configKeyToAssignedUsers) {
            // Returns null for an unknown key. Otherwise it returns the live set, not a copy.
            return configKeyToAssignedUsers.get(configKey);
        }
    }

    /**
     * Method to remove the config deployment information
     * 
     * @param configKey
     */
    public void removeConfigAssignments(String configKey) {
        synchronized (configKeyToAssignedUsers) {
            configKeyToAssignedUsers.remove(configKey);
        }
    }

    public List<IConfigDescriptionUpdater> getConfigDescriptionUpdaters() {
        // Returns the live list that updateConfigCollection iterates.
        return configDescUpdaterClasses;
    }

    // Updaters are found as implementations of IConfigDescriptionUpdater and built with
    // newInstance(), so each needs an accessible no-argument constructor. Any failure propagates
    // out of start() before isLoaded is set.
    private void loadConfigDescUpdaterClasses() throws Exception {
        configDescUpdaterClasses.clear();
        Collection<ClassInfo> configDescUpdaterClassesColl = IsAssignableFromUtils.getInstance().getSubclassInfo(
            IConfigDescriptionUpdater.class.getName());
        for (ClassInfo info : configDescUpdaterClassesColl) {
            Class configDescUpdaterClass = getClass().getClassLoader().loadClass(info.getQualifiedClassName());
            IConfigDescriptionUpdater configDescUpdater = (IConfigDescriptionUpdater) configDescUpdaterClass
                    .newInstance();
            configDescUpdaterClasses.add(configDescUpdater);
            // Each updater is initialized with the current configs as soon as it is created,
            // before later ones are loaded.
            updateConfigDescriptionOnStartup(configDescUpdater);
        }
    }

    private void updateConfigDescriptionOnStartup(IConfigDescriptionUpdater configDescUpdater) {
        Set<Config> configs = ConfigCollectionManager.getInstance().getConfigCollection()
                .lookupByConfigKey(configDescUpdater.getReferenceConfigDescription());
        // No configs for the updater's reference description means no startup call at all.
        if(CollectionUtils.isEmpty(configs))
            return;
        for (Config config : configs ) {
            configDescUpdater.updateConfigDescriptionOnStartup(config);
        }
    }

    private void loadConfigStartupServices() throws Exception {
        configStartupServices.clear();
        Collection<ClassInfo> configServiceClassesColl = IsAssignableFromUtils.getInstance().getSubclassInfo(
            IConfigStartupService.class.getName());
        for (ClassInfo info : configServiceClassesColl) {
            Class configServiceClass = getClass().getClassLoader().loadClass(info.getQualifiedClassName());
            // Services are built with newInstance() and appended to the list in discovery order.
            IConfigStartupService configService = (IConfigStartupService) configServiceClass.newInstance();
            configStartupServices.add(configService);
        }
    }
    
    private void startConfigServices(boolean preStartup) {
        for (final IConfigStartupService service : configStartupServices) {
            // preConfigStartup() splits services into two groups: true runs before data is loaded,
            // false runs after a successful load. Each call starts only one group.
            if (preStartup && service.preConfigStartup()) {
                startRunnable(service);
            } else if (!preStartup && !service.preConfigStartup()) {
                startRunnable(service);
            }
        }
    }
    
    private void startRunnable(final IConfigStartupService service) {
        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {
                service.start();
            }
        };
        
        // The service runs off the event dispatch thread, so start() does not wait for it and its
        // exceptions do not reach start().
        SimpleExecutorServices.runInNonEDT(runnable, false);
    }
    
    private boolean authorizeUser(String sessionUser, boolean preferencesMode) throws Exception {
        
        // Preferences mode and debug mode skip the role check entirely.
        if (preferencesMode || ConfigManagerProcess.isDebugMode()) {
            return true;
        } else {
            // in other than preferences mode, check user is not just trader 
            List<String> roles = ConfigHelper.getUserRoles();
            // A null role list makes start() return silently without loading or throwing.
            if (roles == null) {
                return false;
            } else if(roles.size() == 1 && roles.contains("TRADER")) {
                String message = "Unauthorized user. Trader role not permissioned to launch Config Management";
                Log.notice(this.getClass().getName(), "processAlgorithm", message);
                throw new UserReportableException(message);
            }
         }
        
        return true;
    }
}
