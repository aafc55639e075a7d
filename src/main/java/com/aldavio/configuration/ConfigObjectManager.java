/*
 * Caches objects built from stored configurations, grouped first by description key and then by
 * instance name, and keeps that cache in step with events from the config manager. The singleton
 * loads all config descriptions once when it is built, then registers itself as a listener so
 * save, delete and rename events can update cached objects. A lookup checks the per-key instance
 * map first. Only on a miss does it load from the config manager and populate a new object of the
 * requested class, or create and save a default object when asked. getAllConfigObjects loads every
 * instance of a key once and records the key in allInstanceSet, which lets configSaved add
 * instances it has not seen before.
 */
package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constructor registers the instance as a ConfigListener, so events reach it as soon as
 * getInstance first returns.
 */
public class ConfigObjectManager implements ConfigListener {

    private static final long serialVersionUID = 1L;

    /**
     * Maps a description key to a map from instance name to populated object. The outer map is
     * concurrent, and each inner map is a synchronized wrapper created by getInstanceMap.
     */
    private Map<String, Map<String, Object>> configMap = new ConcurrentHashMap<String, Map<String, Object>>();

    /**
     * Keys whose full instance set getAllConfigObjects has loaded. Only for these keys does
     * configSaved add newly seen instances.
     */
    private Set<String> allInstanceSet = new HashSet<String>();

    /**
     * Fixed after construction and keyed by ConfigDescription.getKey(). Any key missing here makes
     * every public lookup throw.
     */
    private Map<String, ConfigDescription> configDescriptionsMap;

    private static ConfigObjectManager INSTANCE = null;

    private static IConfigManager configManager = null;

    /**
     * The first call builds the manager. If description loading or listener registration throws,
     * INSTANCE stays null and the next call tries again.
     */
    public static synchronized ConfigObjectManager getInstance() throws Exception {
        if (INSTANCE == null) {
            INSTANCE = new ConfigObjectManager();
        }
        return INSTANCE;
    }

    /**
     * Descriptions are loaded before the listener is registered, so event handlers already find
     * the description map set.
     */
    private ConfigObjectManager() throws Exception {
        initializeConfigDescriptionsMap();
        getConfigManager().addConfigListener(this);
    }

    private void initializeConfigDescriptionsMap() throws Exception {
        Map<String, ConfigDescription> cdMap = new HashMap<String, ConfigDescription>();
        List<ConfigDescription> cdList = getConfigManager().loadConfigDescriptions();
        for (ConfigDescription cd : cdList) {
            // If two descriptions share a key, the later one in the list replaces the earlier one.
            cdMap.put(cd.getKey(), cd);
        }
        this.configDescriptionsMap = Collections.unmodifiableMap(cdMap);
    }

    private ConfigDescription getConfigDescription(String key) throws Exception {
        return this.configDescriptionsMap.get(key);
    }

    private static synchronized IConfigManager getConfigManager() throws Exception {
        if (configManager == null) {
            configManager = ConfigManagerFactory.getInstance().getConfigManager();
        }
        return configManager;
    }

    /**
     * The description's registered type is used as the class to build, and the path's instance
     * name selects the instance.
     */
    public Object getConfigObject(ConfigPath path) throws Exception {
        String key = path.getConfigDescriptionPath();
        ConfigDescription cd = getConfigDescription(key);
        if (cd == null) {
            throw new Exception("Config Description not found with key : " + key);
        }
        return getConfigObject(path, cd.getType());
    }

    public <T> T getConfigObject(ConfigPath path, Class<T> clazz) throws Exception {
        return getConfigObject(path, clazz, false);
    }

    public <T> T getConfigObject(ConfigPath path, Class<T> clazz, boolean createObject) throws Exception {
        String key = path.getConfigDescriptionPath();
        String instanceName = path.getInstanceName();
        return getConfigObject(key, instanceName, clazz, createObject);
    }

    public Object getConfigObject(String key) throws Exception {
        ConfigDescription cd = getConfigDescription(key);
        if (cd == null) {
            throw new Exception("Config Description not found with key : " + key);
        }
        return getConfigObject(key, cd.getType());
    }

    public <T> T getConfigObject(String key, Class<T> clazz) throws Exception {
        return getConfigObject(key, clazz, false);
    }

    /**
     * Uses ConfigHelper.getConfigDescriptionLastPath(key) as the instance name.
     */
    public <T> T getConfigObject(String key, Class<T> clazz, boolean createObject) throws Exception {
        return getConfigObject(key, ConfigHelper.getConfigDescriptionLastPath(key), clazz, createObject);
    }

    /**
     * Resolves effective configs for the user that ConfigHelper reports as current.
     */
    public synchronized <T> T getConfigObject(String key, String instanceName, Class<T> clazz, boolean createObject)
            throws Exception {
        return getConfigObject(key, instanceName, ConfigHelper.getCurrentUser(), clazz, createObject);
    }

    /**
     * On a cache hit the same cached object is returned on every call. On a miss it is loaded,
     * built or created, then cached, so later calls and event handlers work on that one object.
     */
    public synchronized <T> T getConfigObject(String key, String instanceName, String userOrGroup, Class<T> clazz,
            boolean createObject) throws Exception {

        ConfigDescription cd = getConfigDescription(key);
        if (cd == null) {
            throw new Exception("Config Description not found with key : " + key);
        }

        // Global descriptions cache under the base instance name, so a "!"-qualified name is first
        // reduced by GlobalPropertiesManager.getInstanceName.
        if (cd.isMultiInstanceGlobal() && instanceName.contains("!")) {
            instanceName = GlobalPropertiesManager.getInstanceName(instanceName);
        }

        Map<String, Object> instanceMap = getInstanceMap(key);

        // The cache is keyed only by key and instance name, so the cached object is returned
        // whatever clazz later calls pass.
        T t = (T) instanceMap.get(instanceName);
        if (t == null) {
            Config config = null;
            if (cd.hasMultipleInstances()) {
                if (StringUtils.nullOrEmpty(instanceName)) {
                    throw new Exception("Instance Name cannot be empty.");
                }
                if (cd.isMultiInstanceGlobal()) {
                    config = getConfigManager().loadEffectiveConfig(userOrGroup, key, instanceName);
                    // An effective config without children counts as not found, which leads to the
                    // create-or-return-null branch below.
                    if (config != null && !config.hasChildren()) {
                        config = null;
                    }
                } else {
                    ConfigPath path = new ConfigPath(key, instanceName);
                    config = getConfigManager().loadConfig(path);
                }
                Log.info(getClass().getName(), "getConfigObject", "Loaded config for key : " + key + " and instance "
                        + instanceName + " from DB.");
            } else {
                Set<Config> configs = getConfigManager().loadConfigs(key);
                if (!configs.isEmpty()) {
                    // A single-instance description uses only the first config the set's iterator
                    // yields.
                    config = configs.iterator().next();
                    Log.info(getClass().getName(), "getConfigObject", "Loaded single instance config for the key : "
                            + key + ", from the DB.");
                }
            }
            if (config == null) {
                // Without createObject a miss returns null and caches nothing, so the next call
                // queries the config manager again.
                if (!createObject) {
                    return null;
                }
                // Needs a public no-argument constructor. The new default object is turned into a
                // config and saved before it is cached.
                t = clazz.newInstance();
                config = ConfigHelper.createConfig(cd, t, instanceName);
                getConfigManager().saveConfig(config);
            } else {
                t = ConfigHelper.populateObject(config, cd, clazz.newInstance());
            }
            // Stored under the possibly reduced instance name from the check above.
            instanceMap.put(instanceName, t);
        }
        return t;
    }

    public Map getAllConfigObjects(String key) throws Exception {
        ConfigDescription cd = getConfigDescription(key);
        if (cd == null) {
            throw new Exception("Config Description not found with key : " + key);
        }
        return getAllConfigObjects(key, cd.getType());
    }

    public synchronized <T> Map getAllConfigObjects(String key, Class<T> clazz) throws Exception {
        return getAllConfigObjects(key, ConfigHelper.getCurrentUser(), clazz);
    }

    /**
     * The returned map is an unmodifiable view over the live instance map, so later cache changes
     * from lookups or events show through it.
     */
    public synchronized <T> Map getAllConfigObjects(String key, String userOrGroup, Class<T> clazz) throws Exception {
        ConfigDescription cd = getConfigDescription(key);
        if (cd == null) {
            throw new Exception("Config Description not found with key : " + key);
        }

        Map<String, Object> instanceMap = getInstanceMap(key);

        // Loads from the config manager only the first time per key. Later calls return the cache
        // as it stands.
        if (!allInstanceSet.contains(key)) {
            Set<Config> configSet = getConfigManager().loadConfigs(key);
            for (Config config : configSet) {
                // Objects already cached are kept as they are, so callers holding them still share
                // one instance.
                if (instanceMap.containsKey(config.getId())) {
                    continue;
                }
                // For global descriptions, user or group configs are skipped, and each base
                // instance is replaced by the effective config for userOrGroup.
                if (cd.isMultiInstanceGlobal() && GlobalPropertiesManager.isUserOrGroupConfig(config)) {
                    continue;
                }
                if (cd.isMultiInstanceGlobal()) {
                    config = getConfigManager().loadEffectiveConfig(userOrGroup, key,
                            GlobalPropertiesManager.getInstanceName(config.getId()));
                }
                T t = ConfigHelper.populateObject(config, cd, clazz.newInstance());
                // Stored under the id of the config being populated, which for global descriptions
                // is the config returned by loadEffectiveConfig.
                instanceMap.put(config.getId(), t);
            }
            allInstanceSet.add(key);
        }
        Log.info(getClass().getName(), "getAllConfigObjects", "Loaded all objects for the key : " + key);
        return Collections.unmodifiableMap(instanceMap);
    }

    /**
     * Creates an empty synchronized map for a key on first use. The callers shown are synchronized
     * methods, so this get-then-put is not interleaved between them.
     */
    private Map<String, Object> getInstanceMap(String key) {
        Map<String, Object> instanceMap = configMap.get(key);
        if (instanceMap == null) {
            instanceMap = Collections.synchronizedMap(new HashMap<String, Object>());
            configMap.put(key, instanceMap);
        }
        return instanceMap;
    }

    /**
     * Only the outer map is read-only. The inner instance maps can still be changed through this
     * view.
     */
    public Map<String, Map<String, Object>> getConfigMap() {
        return Collections.unmodifiableMap(configMap);
    }

    /**
     * Assignment events leave the cache unchanged.
     */
    @Override
    public void configAssigned(AssignConfigEvent assignEvent) {
        // Do nothing
    }

    /**
     * For each deleted path whose key has a cached map, the object is removed, or for a global
     * user or group config the base object is refreshed. A failure on one path is logged and the
     * loop goes on to the next.
     */
    @Override
    public void configDeleted(DeleteConfigEvent deleteEvent) {

        Set<ConfigPath> paths = deleteEvent.getConfigPaths();
        for (ConfigPath configPath : paths) {

            Map<String, Object> instanceMap = configMap.get(configPath.getConfigDescriptionPath());
            if (instanceMap == null) {
                continue;
            }
            try {
                ConfigDescription cd = getConfigDescription(configPath.getConfigDescriptionPath());

                // Deleting a user or group override of a global instance keeps the base object but
                // re-populates it from the current user's effective config.
                if (cd.isMultiInstanceGlobal()
                        && GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(configPath.getInstanceName())) {

                    String instance = GlobalPropertiesManager.getInstanceName(configPath.getInstanceName());

                    ConfigPath instancePath = new ConfigPath(configPath.getConfigDescriptionPath(), instance);
                    // If the base instance's own path is in the same event, the override is
                    // skipped here.
                    if (paths.contains(instancePath)) {
                        continue;
                    }

                    Config config = getConfigManager().loadEffectiveConfig(ConfigHelper.getCurrentUser(),
                        configPath.getConfigDescriptionPath(), instance);

                    Object obj = instanceMap.get(instance);

                    // Refreshed only when the base is cached.
                    if (obj == null) {
                        continue;
                    }
                    ConfigHelper.populateObject(config, cd, obj);
                } else {
                    // Removal means the next getConfigObject reloads the object from the config
                    // manager, or returns null.
                    instanceMap.remove(configPath.getInstanceName());
                }

            } catch (Exception e) {
                String message = "Unable to delete config's Object for " + configPath.getConfigDescriptionPath()
                        + " instance name : " + configPath.getInstanceName();
                Log.logException(5, message, e);
            }

            Log.info(getClass().getName(), "configDeleted", "Deleted config for " + configPath);

        }
    }

    /**
     * Moves a cached object from the old instance name to the new one under newPath's key. Nothing
     * happens when that key or the old name is not cached.
     */
    @Override
    public void configRenamed(RenameConfigEvent renameEvent) {
        ConfigPath oldPath = renameEvent.getOldPath();
        ConfigPath newPath = renameEvent.getNewPath();
        try {
            Map<String, Object> instanceMap = configMap.get(newPath.getConfigDescriptionPath());
            if (instanceMap == null) {
                return;
            }

            Object obj = instanceMap.get(oldPath.getInstanceName());
            if (obj == null) {
                return;
            }

            instanceMap.put(newPath.getInstanceName(), obj);

            instanceMap.remove(oldPath.getInstanceName());

            Log.info(getClass().getName(), "configRenamed", "Renamed config for " + newPath);

        } catch (Exception e) {
            String message = "Unable to save config's Object for " + newPath.getConfigDescriptionPath()
                    + " instance name : " + newPath.getInstanceName();
            Log.logException(5, message, e);
        }
    }

    /**
     * Each saved config re-populates the cached object in place, so callers already holding it see
     * the new values. A failure is logged per config.
     */
    @Override
    public synchronized void configSaved(SaveConfigEvent saveEvent) {
        Set<Config> configs = saveEvent.getConfigs();
        for (Config config : configs) {
            String key = config.getKey();
            Map<String, Object> instanceMap = configMap.get(key);
            if (instanceMap == null) {
                continue;
            }

            try {
                String id = config.getId();

                ConfigDescription cd = getConfigDescription(key);
                if (cd == null) {
                    continue;
                }

                // For global descriptions the id is reduced to its base instance, and the object
                // is rebuilt from the current user's effective config rather than from the saved
                // one.
                if (cd.isMultiInstanceGlobal()) {
                    id = GlobalPropertiesManager.getInstanceName(id);
                    config = getConfigManager().loadEffectiveConfig(ConfigHelper.getCurrentUser(), key, id);
                }

                Object obj = instanceMap.get(id);

                // An unseen instance is added only for keys fully loaded by getAllConfigObjects.
                // This keeps such keys complete. Other keys load it lazily on the next lookup.
                if (obj == null && !allInstanceSet.contains(key)) {
                    continue;
                }
                if (obj == null) {
                    // Built from the description's type, which needs a no-argument constructor.
                    obj = cd.getType().newInstance();
                    instanceMap.put(id, obj);
                }
                ConfigHelper.populateObject(config, cd, obj);

                Log.info(getClass().getName(), "configSaved", "Saved config for " + key + "!" + config.getId());
            } catch (Exception e) {
                String message = "Unable to save config's Object for " + key + " instance name : " + config.getId();
                Log.logException(5, message, e);
            }

        }
    }

    /**
     * Unassignment events leave the cache unchanged.
     */
    @Override
    public void configUnassigned(UnassignConfigEvent unassignEvent) {
        // Do nothing
    }

}
