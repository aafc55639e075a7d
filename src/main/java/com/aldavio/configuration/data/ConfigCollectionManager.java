package com.aldavio.configuration.data;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.object.store.memory.CollectionManager;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.StopWatch;

/**
 * The ConfigCollectionManager is the manager for holding all in memory
 * collections related to configurations.
 * 
 * The data in the ConfigCollection keeps the persistent copy of the configs,
 * where as the GUI collection holds its own copies of the configs.
 */
public class ConfigCollectionManager extends CollectionManager {

    /** Singleton instance to hold all collections related to Config */
    private static ConfigCollectionManager instance;

    // There are 4 collections availble.
    // 1) ConfigCollection which holds the data, related to config.
    //
    // 2) ConfigGUICollection which holds copies of the configs in the
    // config collection.
    //
    // 3) ConfigDescriptionCollection which holds the data, related to
    // configdescription.
    //
    // 4) NonConfigDescriptionCollection which holds the configs whose
    // description is absent from the main configdescription collection.

    private ConfigCollection configCollection;

    private ConfigCollection configGUICollection;

    private ConfigDescriptionCollection configDescriptionCollection;

    private NonConfigDescriptionCollection nonConfigDescriptionCollection;

    private OneToManyMap<ConfigPath, String> configPathUsersMap = new OneToManyMap<ConfigPath, String>();

    private OneToManyMap<String, ConfigPath> userToConfigsMap = new OneToManyMap<String, ConfigPath>();

    /**
     * Field initializers run before the constructor body, so this listener exists before
     * createCollections or any removal uses it.
     */
    private StatusListener removeStatusListener = getRemoveConfigStatusListener();

    /**
     * Private Constructor used to initialize the collections.
     */
    private ConfigCollectionManager() {
        super();
        createCollections();
    }

    /**
     * Creates collections for holding area.
     */
    private void createCollections() {
        this.configCollection = createConfigCollection();
        this.configGUICollection = createConfigCollection();
        this.nonConfigDescriptionCollection = new NonConfigDescriptionCollection(this);
        // The preferences-mode check is read once at construction and again on each reload, so the
        // startup mode must be set before the first getInstance call.
        if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
            this.configDescriptionCollection = new PreferencesConfigDescriptionCollection(this);
        } else {
            this.configDescriptionCollection = new ConfigDescriptionCollection(this);
        }
        addCollection();
    }

    /**
     * Create a collection of configs
     * 
     * @return a preferences config collection in preferences mode, otherwise a
     *         plain config collection
     */
    private ConfigCollection createConfigCollection() {
        if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
            return new PreferencesConfigCollection(this);
        } else {
            return new ConfigCollection(this);
        }
    }

    /**
     * @return the singleton instance
     */
    public static synchronized ConfigCollectionManager getInstance() {
        // The first call builds the collections. Synchronization makes concurrent first calls
        // share one instance.
        if (ConfigCollectionManager.instance == null) {
            ConfigCollectionManager.instance = new ConfigCollectionManager();
        }
        return ConfigCollectionManager.instance;
    }

    /**
     * @return the configCollection
     */
    public ConfigCollection getConfigCollection() {
        return this.configCollection;
    }

    /**
     * @return the configGUICollection
     */
    public ConfigCollection getConfigGUICollection() {
        return this.configGUICollection;
    }

    /**
     * @return the configDescriptionCollection
     */
    public ConfigDescriptionCollection getConfigDescriptionCollection() {
        return this.configDescriptionCollection;
    }

    /**
     * @return the nonConfigDescriptionCollection
     */
    public NonConfigDescriptionCollection getNonConfigDescriptionCollection() {
        return this.nonConfigDescriptionCollection;
    }

    /**
     * @return the configPathUsersMap
     */
    public OneToManyMap<ConfigPath, String> getConfigPathUsersMap() {
        synchronized (this.configPathUsersMap) {
            return this.configPathUsersMap;
        }
    }

    /**
     * @return the config paths
     */
    public Set<ConfigPath> getConfigPaths(String user) {
        synchronized (this.userToConfigsMap) {
            Set<ConfigPath> configPaths = this.userToConfigsMap.get(user);
            // An absent user gets a new empty set that is not stored in the map.
            if (configPaths == null) {
                configPaths = new HashSet<ConfigPath>();
            }
            return configPaths;
        }
    }

    /**
     * @return the userToConfigsMap
     */
    public OneToManyMap<String, ConfigPath> getUserToConfigPathsMap() {
        synchronized (this.userToConfigsMap) {
            return this.userToConfigsMap;
        }
    }

    /**
     * @param cp
     * @return the set of assigned users
     */
    public Set<String> getAssignedUsers(ConfigPath cp) {
        synchronized (this.configPathUsersMap) {
            Set<String> users = this.configPathUsersMap.get(cp);
            // An unassigned path gets a new empty set that is not stored in the map.
            if (users == null) {
                users = new HashSet<String>();
            }
            return users;
        }
    }

    /**
     * @param cp
     * @param user
     */
    public void updateAssignedConfigPath(ConfigPath cp, String user) {
        synchronized (this.configPathUsersMap) {
            this.configPathUsersMap.put(cp, user);
        }
    }

    /**
     * @param cp
     * @param user
     */
    public void removeFromAssignedConfigPath(ConfigPath cp, String user) {
        synchronized (this.configPathUsersMap) {
            this.configPathUsersMap.remove(cp, user);
        }
    }

    /**
     * Adds the config path to the user's entry in the userToConfigsMap.
     */
    public void updateUserToConfigPathMap(String user, ConfigPath configPath) {
        synchronized (this.userToConfigsMap) {
            this.userToConfigsMap.put(user, configPath);
        }
    }

    /**
     * Removes the config path from the user's entry in the userToConfigsMap.
     */
    public void removeFromUserToConfigPathMap(String user, ConfigPath configPath) {
        synchronized (this.userToConfigsMap) {
            this.userToConfigsMap.remove(user, configPath);
        }
    }

    /**
     * Adds the Config to the Collections. If the ConfigDescription does not
     * exist in the ConfigDescriptionCollection, the config is appended in the
     * NonConfigDescription Collection. If a ConfigDescription is available for
     * the Config, it is added to the Config Collection and GUI Collection.
     * 
     * @param config
     *            to be added to the collections
     */
    public synchronized void addConfig(Config config) {
        // The GUI collection keeps the caller's instance while the config collection and the
        // non-description collection each get their own copy, so edits made through the GUI do not
        // reach the persistent copy. Add failures are only reported to the error listener.
        ConfigDescription configDescription = this.configDescriptionCollection.lookupByConfigKey(config.getKey());
        if (configDescription == null) {
            // append to non-configdescription collection
            this.nonConfigDescriptionCollection.add(config.copy(), Util.getErrorStatusListener());
        } else {
            // append to configGUI Collection
            this.configGUICollection.add(config, Util.getErrorStatusListener());
            // append to the actual ConfigCollection
            this.configCollection.add(config.copy(), Util.getErrorStatusListener());
        }
    }

    /**
     * Removes the user assignments (except GLOBAL) of the config path and then
     * removes the config from the non-configdescription collection, or from the
     * config and GUI collections if a ConfigDescription exists.
     * 
     * @param configPath
     */
    public synchronized void removeConfig(ConfigPath configPath) {

        // The assigned users are copied into a new set before the loop because the removals below
        // change the entries of configPathUsersMap that getAssignedUsers reads from.
        Set<String> users = new HashSet<String>();
        users.addAll(getAssignedUsers(configPath));
        for (String user : users) {
            // GLOBAL assignments are kept when a config is removed; every other user loses this
            // path in both maps.
            if (user.equals("GLOBAL")) {
                continue;
            }
            removeFromAssignedConfigPath(configPath, user);
            removeFromUserToConfigPathMap(user, configPath);
        }

        String id = configPath.getInstanceName();
        // Without an instance name, the id falls back to the last part of the description path,
        // matching how loadAssigneesMaps and removeConfig(Config) build the same ConfigPath.
        if (id == null) {
            id = ConfigHelper.getConfigDescriptionLastPath(configPath.getConfigDescriptionPath());
        }
        ConfigDescription configDescription = this.configDescriptionCollection.lookupByConfigKey(configPath.getConfigDescriptionPath());
        // With no description, the config can only be in the non-description collection, so the
        // config and GUI collections are left untouched.
        if (configDescription == null) {

            // remove from non-configdescription collection
            this.nonConfigDescriptionCollection.remove(ConfigCollection.makeKey(configPath), this.removeStatusListener);
            return;
        }

        if (this.configCollection.lookupByConfigPath(new ConfigPath(configPath
                .getConfigDescriptionPath(), id)) != null) {
            this.configCollection.remove(ConfigCollection.makeKey(configPath), this.removeStatusListener);
        }
        // The GUI entry is removed even when the config collection has none. Failures are logged
        // by removeStatusListener and do not stop the removal.
        this.configGUICollection.remove(ConfigCollection.makeKey(configPath), this.removeStatusListener);

    }

    /**
     * Removes the Config from the config collection if it is present there,
     * removes it from the GUI collection, and removes it from the
     * NonConfigDesc Collection if no ConfigDescription exists for it.
     * 
     * @see ConfigCollection#makeKey(com.aldavio.configuration.ConfigPath)
     * @param config
     *            to be removed
     */
    public synchronized void removeConfig(Config config) {
        // Unlike removeConfig(ConfigPath), this leaves user assignments in both maps as they are.
        String id = config.getId();
        if (id == null) {
            id = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
        }

        if (this.configCollection.lookupByConfigPath(new ConfigPath(config.getKey(), id)) != null) {
            this.configCollection.remove(ConfigCollection.makeKey(config), this.removeStatusListener);
        }
        this.configGUICollection.remove(ConfigCollection.makeKey(config), this.removeStatusListener);

        ConfigDescription configDescription = this.configDescriptionCollection.lookupByConfigKey(config.getKey());
        if (configDescription == null) {

            // remove from non-configdescription collection
            this.nonConfigDescriptionCollection.remove(ConfigCollection.makeKey(config), this.removeStatusListener);
        }
    }

    @Override
    protected void loadCollections() throws Exception {
        // Order matters here: the GUI collection is copied from the config collection that
        // super.loadCollections fills, and the user-to-paths map is built by scanning
        // configPathUsersMap, so it must be loaded after that map.
        super.loadCollections();
        // load the configGUICollection.
        loadConfigGUICollection();
        loadConfigPathUsersMap();
        loadUserToConfigPathMap();
    }

    /**
     * Removes ConfigCollections
     */
    @Override
    public synchronized void clear() throws Exception {
        super.clear();
        // The GUI collection and both user maps are not registered with the parent, so they are
        // cleared here.
        this.configGUICollection.clear();
        this.configPathUsersMap.clear();
        this.userToConfigsMap.clear();
    }

    /**
     * Copy all the configs from the collection to the GUI collection.
     */
    private void loadConfigGUICollection() {
        Iterator iter = getConfigCollection().values().iterator();
        while (iter.hasNext()) {
            Config config = (Config) iter.next();
            this.configGUICollection.add(config.copy(), Util.getErrorStatusListener());
        }
    }

    /**
     * This loads the map of config paths to users.
     */
    private void loadConfigPathUsersMap() {
        try {
            StopWatch sw = new StopWatch();
            sw.start();
            // The whole map is replaced by the one the config manager returns. On failure the
            // exception is logged and the previous map is kept.
            this.configPathUsersMap = ConfigManagerStartup.getInstance().getConfigManager().getAllAssignedConfigPathToUsers();
            sw.stop();
            Log.info(this.getClass().getName(), "loadConfigPathUsersMap", "Loading Config Path to User Map complete,  Time Taken : " + sw.getTime() + " milli secs");
        } catch (Exception e) {
            Log.logException(5, e);
        }
    }

    /**
     * This loads the map of users to config paths.
     */
    private void loadUserToConfigPathMap() {
        // The try covers the whole loop, so one failing user stops the loading of every user after
        // it.
        try {
            Set<Config> users = ConfigManagerStartup.getInstance().getConfigManager().getUsers();
            if (CollectionUtils.isEmpty(users)) {
                return;
            }
            for (Iterator iter = users.iterator(); iter.hasNext(); ) {
                Config user = (Config) iter.next();
                this.userToConfigsMap.put(user.getId(), getAssignedConfigPaths(user));
            }
        } catch (Exception e) {
            Log.logException(5, e);
        }
    }

    /**
     * @param user
     * @return the config paths assigned to the user
     */
    private Set<ConfigPath> getAssignedConfigPaths(Config user) {
        // This scans every config path for each user, so building the user map costs users times
        // config paths.
        Set<ConfigPath> assignedConfigPaths = new HashSet<ConfigPath>();
        synchronized (this.configPathUsersMap) {
            for (ConfigPath configPath : this.configPathUsersMap.keySet()) {
                if (getAssignedUsers(configPath).contains(user.getId())) {
                    assignedConfigPaths.add(configPath);
                }
            }
        }
        return assignedConfigPaths;
    }

    /**
     * Utility method to add collections to the collection table
     */
    private void addCollection() {
        // Only these two collections are registered. The GUI and non-description collections are
        // filled by this class itself.
        addCollection(ConfigDescription.class, this.configDescriptionCollection);
        addCollection(Config.class, this.configCollection);
    }

    /**
     * This method loads the assigned users of the given configs into the maps.
     * 
     * @param configs
     */
    public void loadAssigneesMaps(Collection<Config> configs) {
        for (Config config : configs) {
            // The try sits inside the loop, so a failing config is logged and skipped while the
            // rest are still loaded. Null configs and configs without a key are skipped.
            try {
                if (config != null && config.getKey() != null) {
                    String configId = config.getId() == null ? ConfigHelper.getConfigDescriptionLastPath(config.getKey()) : config.getId();
                    ConfigPath cp = new ConfigPath(config.getKey(), configId);
                    Set<String> users = ConfigManagerStartup.getInstance().getConfigManager().getAssignedUsers(cp);
                    // Configs with no assigned users add nothing to either map.
                    if (users != null && !users.isEmpty()) {
                        this.configPathUsersMap.put(cp, users);
                        for (String user : users) {
                            this.userToConfigsMap.put(user, cp);
                        }
                    }
                }
            } catch (Exception e) {
                Log.logException(5, e);
            }
        }
    }

    /**
     * Loads the collections, recreating them first if they are not yet loaded.
     */
    @Override
    public synchronized void load() throws Exception {
        // When not loaded, all four collections are rebuilt and re-registered before loading.
        if (!isLoaded()) {
            createCollections();
        }
        super.load();
        // The non-description collection is loaded here because addCollection registers only the
        // description and config collections.
        this.nonConfigDescriptionCollection.load();
    }

    /**
     * This status listener is used in the remove config. Failures are logged
     * instead of being propagated.
     * 
     * @return the Status Listener used for removals
     */
    private StatusListener getRemoveConfigStatusListener() {
        // Only failures are handled. They are logged with the exception message and never rethrown
        // to the caller of removeConfig.
        StatusListener statusListener = new Util.AbstractStatusListener() {
            @Override
            public void failed(Object message, Throwable e) {
                Log.error("ConfigCollectionManager", "removeConfig", e.getMessage());
            }

        };
        return statusListener;
    }

    /**
     * @param args
     *            database user and password
     */
    public static void main(String[] args) throws Exception {

        PropertyFile.getInstance().init(new Properties());

        System.setProperty("DB_URL", "jdbc:oracle:thin:@localhost:1521:PTS");
        // args[0] is the database user and args[1] the password; fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        System.setProperty("DB_User", args[0]);
        System.setProperty("DB_Password", args[1]);

        Log.info(ConfigCollectionManager.class.getName(), "main", "Loading ConfigCollectionManager");
        Log.info(ConfigCollectionManager.class.getName(), "main", "Before Loading Collection");
        ConfigCollectionManager.getInstance().loadCollections();
        Log.info(ConfigCollectionManager.class.getName(), "main", "After Loading Collection");
    }
}
