/*
 * Wraps a backend IConfigManager with in-memory caches of config descriptions, config instances,
 * path-to-user assignments and user sets. Writes and listener calls go straight to the backend.
 * The cache is brought up to date by this object, which registers itself as a listener on the
 * backend and applies save, delete, rename, assign and unassign events. Reads check the cache
 * first; on a miss they ask the backend and store what comes back. Config instances are stored as
 * copies and handed out from the cache as copies. close() empties the config and description
 * caches and resets the full-load flag.
 */
package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.library.util.OneToManyMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CachedConfigManager implements IConfigManager, ConfigListener{
	private static final long serialVersionUID = 1L;
	/**
	 * Backend that every write and every cache miss goes to, and the source of the events this
	 * object handles.
	 */
	private IConfigManager configManager;
	/**
	 * Descriptor name mapped to a map from description key to description, for example "Foo" ->
	 * {a: cdA, b: cdB}; whole groups are replaced, never merged.
	 */
	private Map<String, Map<String,ConfigDescription>> configDescriptionCacheMap;
	/**
	 * Config key (the description path) mapped to instance id mapped to a cached copy; inner maps
	 * are synchronized HashMaps created on first use.
	 */
	private Map<String, Map<String, Config>> configCacheMap;
	/**
	 * Set only after loadConfigs() has filled the cache from the backend; groups loaded by key or
	 * added by saves don't set it.
	 */
	private boolean isConfigCacheLoaded = false;
	/**
	 * Loaded lazily from the backend when null or empty, then kept current by configAssigned and
	 * configUnassigned.
	 */
	private OneToManyMap<ConfigPath, String> configPathToUsersMap = new OneToManyMap<ConfigPath, String>();
	/**
	 * Fetched on first use and again whenever null or empty; no event handler or close() changes
	 * it.
	 */
	private Set<String> allUsers;
	/**
	 * Same lazy rule as allUsers, filled by getUsers().
	 */
	private Set<Config> users;


	/**
	 * The null check is an assert, so it only runs when assertions are enabled; all start-up work
	 * happens in initiate().
	 */
	public CachedConfigManager(IConfigManager configManager) {
		assert(configManager != null);
		this.configManager = configManager;
		initiate();
	}

	/**
	 * The config map is created before the listener is registered so that event handlers already
	 * have a map to write into. Listener and start-up load failures are only logged, so
	 * construction still succeeds with a partial or empty cache. The full load runs only when the
	 * start-up property is true (default false).
	 */
	private void initiate() {
		Log.info(this.getClass().getName(), "initiate", "Initiating CachedConfigManager");
		configCacheMap =new ConcurrentHashMap<String, Map<String, Config>>();
		loadConfigdescriptionCache();
		try {
			configManager.addConfigListener(this);
		} catch (Exception e1) {
			Log.error(this.getClass().getName(), "initiate", "Error adding config Listener : " + e1.getMessage());
		}
		try {
			if (PropertyFile.getInstance().getBoolean(ConfigConstants.CONFIGURABLE_PROPERTY.LOAD_CONFIG_CACHE_ON_START_UP.getValue(), false)){
				Log.info(this.getClass().getName(), "initiate", "Loading config cache on start up");
				loadConfigs();
			}
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "initiate", "Cannot load config cache on start up : " + e.getMessage());
		}
	}

	/**
	 * The map is assigned before the backend call, so a failing backend still leaves a non-null,
	 * possibly partial, cache for later lookups. Each descriptor's list becomes a
	 * key-to-description map, and a repeated key keeps the last description in the list.
	 */
	private void loadConfigdescriptionCache() {
		try {
			Log.info(this.getClass().getName(), "loadConfigdescriptionCache", "loading Configdescription Cache");
			configDescriptionCacheMap = new ConcurrentHashMap<String, Map<String, ConfigDescription>>();
			Map<String, List<ConfigDescription>> cds = configManager.loadConfigDescriptionMap();
			if (cds != null){
				for (Entry<String, List<ConfigDescription>> entry : cds.entrySet()){
					Map<String, ConfigDescription> keyToCdMap = new HashMap<String, ConfigDescription>();
					for (ConfigDescription cd : entry.getValue()){
						keyToCdMap.put(cd.getKey(), cd);
					}
					configDescriptionCacheMap.put(entry.getKey(), keyToCdMap);
				}
			}
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "loadConfigDescriptionCache", "Error loading config description cache : " + e.getMessage());
		}
	}

	/**
	 * Takes the backend's full description map and stores only the first group whose keys include
	 * this key, replacing any cached group of that name; if no group has the key, nothing changes.
	 */
	private void loadCacheForKey(String key) throws Exception{
		Map<String, Map<String, ConfigDescription>> allCds = configManager.getAllAvailableConfigDescriptions();
		for (Entry<String, Map<String, ConfigDescription>> entry : allCds.entrySet()){
			if (entry.getValue().keySet().contains(key)){
				configDescriptionCacheMap.put(entry.getKey(), entry.getValue());
				return;
			}
		}
	}

	/**
	 * The cached assignments are updated through configAssigned, not here.
	 */
	public void assignConfig(ConfigPath path,String userID) throws Exception{
		configManager.assignConfig(path, userID);
	}

	public void assignConfigs(Set<ConfigPath> paths, Set<String> users) throws Exception{
		configManager.assignConfigs(paths, users);
	}

	/**
	 * The backend is closed first; if that throws, the caches are left as they were. The
	 * assignment map and user sets are not cleared.
	 */
	public void close() throws Exception {
		Log.info(this.getClass().getName(), "close", "Closing config manager");
		configManager.close();
		configCacheMap.clear();
		configDescriptionCacheMap.clear();
		isConfigCacheLoaded = false;
	}

	public void copyConfig(ConfigPath sourcePath, ConfigPath destinationPath) throws Exception{
		configManager.copyConfig(sourcePath, destinationPath);
	}

	/**
	 * The cached instance is removed in configDeleted, not here.
	 */
	public void deleteConfig(ConfigPath path) throws Exception{
		configManager.deleteConfig(path);
	}

	public void deleteConfig(Set<ConfigPath> configPaths) throws Exception {
		configManager.deleteConfig(configPaths);
	}

	/**
	 * An empty map counts as not loaded, so a backend with no assignments is asked on every call.
	 * The cached map itself is returned, so changes made by the caller change the cache.
	 */
	public OneToManyMap<ConfigPath, String> getAllAssignedConfigPathToUsers()throws Exception{
		if (configPathToUsersMap==null||configPathToUsersMap.isEmpty()){
			configPathToUsersMap = configManager.getAllAssignedConfigPathToUsers();
		}else{
			Log.info(this.getClass().getName(), "getAllAssignedConfigPathToUsers", "Loading AssignedConfigPathToUsers from cache");
		}
		return configPathToUsersMap;
	}

	public Set<String> getAllUsers() throws Exception{
		if (allUsers==null||allUsers.isEmpty()){
			allUsers = configManager.getAllUsers();
		}else{
			Log.info(this.getClass().getName(), "getAllUsers", "Loading AllUsers from cache");
		}
		return allUsers;
	}

	/**
	 * Keeps every path whose description path equals key, with its users; for example Foo/a and
	 * Bar/b with key "Foo" give just Foo/a. The log line is written even when the map was just
	 * fetched.
	 */
	public OneToManyMap<ConfigPath, String> getAssignedConfigPathToUsers(String key) throws Exception{
		if (configPathToUsersMap==null||configPathToUsersMap.isEmpty()){
			configPathToUsersMap = configManager.getAllAssignedConfigPathToUsers();
		}
		OneToManyMap<ConfigPath, String> pathToUsersMap = new OneToManyMap<ConfigPath, String>();
		if (configPathToUsersMap != null){
			Iterator<ConfigPath> it = configPathToUsersMap.keySet().iterator();
			ConfigPath path;
			while (it.hasNext()){
				path = it.next();
				if (path.getConfigDescriptionPath().equals(key)){
					pathToUsersMap.put(path, configPathToUsersMap.get(path));
				}
			}
		}
		Log.info(this.getClass().getName(), "getAssignedConfigPathToUsers", "Loading AssignedConfigPathToUsers from cache for the key : " + key);
		return pathToUsersMap;
	}

	/**
	 * Matches both the description path and the user; for example Foo/a -> {u1,u2} and Foo/b ->
	 * {u3} with (u1, "Foo") give {Foo/a}.
	 */
	public Set<ConfigPath> getAssignedConfigPaths(String userID, String path) throws Exception{
		if (configPathToUsersMap==null||configPathToUsersMap.isEmpty()){
			configPathToUsersMap = configManager.getAllAssignedConfigPathToUsers();
		}
		Set <ConfigPath> configPaths = new HashSet<ConfigPath>();
		if (configPathToUsersMap!=null){
			for (ConfigPath configPath : configPathToUsersMap.keySet()){
				if (configPath.getConfigDescriptionPath().equals(path)&&
						configPathToUsersMap.get(configPath).contains(userID)){
					configPaths.add(configPath);
				}
			}
		}
		Log.info(this.getClass().getName(), "getAssignedConfigPaths", "Loading AssignedConfigPaths from cache for the path : " + path +" , for user : " + userID);
		return configPaths;
	}

	/**
	 * Returns null only when the assignment map itself could not be loaded.
	 */
	public Set<String> getAssignedUsers(ConfigPath path) throws Exception{
		if (configPathToUsersMap==null||configPathToUsersMap.isEmpty()){
			configPathToUsersMap = configManager.getAllAssignedConfigPathToUsers();
		}else{
			Log.info(this.getClass().getName(), "getAssignedUsers", "Loading AssignedUsers from cache for the path : " + path);
		}
		return ((configPathToUsersMap==null)?null:configPathToUsersMap.get(path));
	}

	/**
	 * On a miss the backend's description is returned, and the matching group is cached with a
	 * second backend call to loadCacheForKey; a key the backend doesn't know is asked for again on
	 * each call.
	 */
	public ConfigDescription getConfigDescription(String key) throws Exception {
		ConfigDescription cd = findKeyInCache(key);
		if (cd == null) {
			cd = configManager.getConfigDescription(key);
			if (cd!=null) {loadCacheForKey(key);}
		} else {
			Log.info(this.getClass().getName(), "getConfigDescription", "Loading ConfigDescription from cache for the key : " + key);
		}
		return cd;
	}

	/**
	 * The prefix's length is cut from the front, for example "configdescriptor.Foo" becomes "Foo".
	 * A null backend result is not cached, and the cached group map itself is returned to the
	 * caller.
	 */
	public Map<String, ConfigDescription> getConfigDescriptionsForDescriptor(String descriptorSimpleClassName) throws Exception {
		String simpleClassName = descriptorSimpleClassName;
		String packagePrefix = "configdescriptor.";

		if(simpleClassName.contains(packagePrefix)) {
			simpleClassName = simpleClassName.substring(packagePrefix.length());
		}

		Log.debug(this.getClass().getName(), "getConfigDescriptionsForDescriptor", String.format("Trying to fetch CDs for descriptor %s . Simple Class Name : %s ", descriptorSimpleClassName, simpleClassName));

		Map<String, ConfigDescription> cdMap = configDescriptionCacheMap.get(simpleClassName);
		if (cdMap == null) {
			cdMap = configManager.getConfigDescriptionsForDescriptor(simpleClassName);
			if(cdMap != null) {
				configDescriptionCacheMap.put(simpleClassName, cdMap);
			}
		}
		return cdMap;
	}

	/**
	 * Scans every cached group, and the first group holding the key wins; null means the key is
	 * absent.
	 */
	private ConfigDescription findKeyInCache(String key){
		for (Map<String, ConfigDescription> cdMap : configDescriptionCacheMap.values()){
			if (cdMap.containsKey(key)){
				return cdMap.get(key);
			}
		}
		return null;
	}

	/**
	 * An empty set is treated as not loaded and is fetched again.
	 */
	public Set<Config> getUsers() throws Exception{
		if (users==null||users.isEmpty()){
			users = configManager.getUsers();
		}else{
			Log.info(this.getClass().getName(), "getUsers", "Loading Users from cache");
		}
		return users;
	}

	/**
	 * Callers always get an object apart from the cached one, so their edits never alter the cached
	 * instance. On a miss, a copy of the backend's object is cached and the object is returned.
	 */
	public Config loadConfig(ConfigPath path) throws Exception {
		Config config = null;
		// Lookup is by the path's description path and then its instance name, matching how
		// updateConfigCache keys entries by config key and id.
		Map<String,Config> map = configCacheMap.get(path.getConfigDescriptionPath());
		if (map != null){
			config = map.get(path.getInstanceName());
		}
		if (config == null){
			config = configManager.loadConfig(path);
			if (config == null) {return null;}
			updateConfigCache(config);
			return config;
		}else{
			Log.info(this.getClass().getName(), "loadConfig", "Loading Config from cache for the path : " + path );
			return config.copy();
		}
	}

	/**
	 * Groups returned by the backend replace cached ones, while cached groups it no longer returns
	 * stay and are still listed in the result.
	 */
	public List<ConfigDescription> loadConfigDescriptions() throws Exception {
		Map<String, List<ConfigDescription>> cds = new HashMap<String, List<ConfigDescription>>();
		cds = configManager.loadConfigDescriptionMap();
		updateConfigDescriptionCache(cds);
		return getCDListFromMap(configDescriptionCacheMap);
	}

	/**
	 * Null groups are skipped; order follows the outer map's iteration.
	 */
	private List<ConfigDescription> getCDListFromMap(
			Map<String, Map<String, ConfigDescription>> cdMap) {
		List<ConfigDescription> cdList = new ArrayList<ConfigDescription>();
		for (Entry<String, Map<String, ConfigDescription>> entry : cdMap.entrySet()) {
			if (entry.getValue()!=null) {cdList.addAll(entry.getValue().values());}
		}
		return cdList;
	}

	public Map<String, Map<String, ConfigDescription>> getAllAvailableConfigDescriptions()throws Exception{
		// The wrapper is a view, so later cache changes show through it.
		return Collections.unmodifiableMap(configDescriptionCacheMap); //unmodifiable because we are returning a handle to the local private map, which could be modified outside otherwise.
	}


	/**
	 * A cached but empty group counts as a miss. Hits return copies; on a miss copies of the
	 * backend's members are cached and the backend's set is returned.
	 */
	public Set<Config> loadConfigs(String key) throws Exception {
		Set<Config> configs = new HashSet<Config>();
		Map<String, Config> map = configCacheMap.get(key);
		if (map != null){
			Collection<Config> values = map.values();
			if (!values.isEmpty()){
				Iterator<Config> it = values.iterator();
				while (it.hasNext()){
					configs.add(it.next().copy());
				}
				Log.info(this.getClass().getName(), "loadConfigs", "Loading Configs from cache for the key : " + key);
				return configs;
			}
		}
		// not in cache
		configs = configManager.loadConfigs(key);
		updateConfigCache(configs);
		return configs;
	}

	/**
	 * Hits return copies of the cached instances; on a miss copies of the backend's members are
	 * cached and the backend's set is returned. The flag stays set until close().
	 */
	public Set<Config> loadConfigs() throws Exception {
		Set<Config> configs = new HashSet<Config>();
		if (isConfigCacheLoaded){
			Collection<Map<String, Config>> values = configCacheMap.values();
			// If the full load produced no groups, the flag alone is not a hit and the backend is
			// asked again.
			if (!values.isEmpty()){
				Iterator<Map<String,Config>> it = values.iterator();
				while (it.hasNext()){
					for (Config config : it.next().values()) {
						configs.add(config.copy());
					}
				}
				Log.info(this.getClass().getName(), "loadConfigs", "Loading Configs from cache");
				return configs;
			}
		}
		// not in cache
		configs = configManager.loadConfigs();
		updateConfigCache(configs);
		isConfigCacheLoaded = true;
		return configs;
	}

	/**
	 * Cache re-keying happens in configRenamed.
	 */
	public void renameConfig(ConfigPath sourcePath, ConfigPath destinationPath) throws Exception{
		configManager.renameConfig(sourcePath, destinationPath);
	}

	/**
	 * Cached copies are refreshed by configSaved.
	 */
	public void saveConfig(Config... configs) throws Exception {
		configManager.saveConfig(configs);
	}

	public void saveConfig(Set<Config> configs) throws Exception {
		configManager.saveConfig(configs);
	}

	public void unassignConfig(ConfigPath path, String userID) throws Exception{
		configManager.unassignConfig(path,userID);
	}

	public void unassignConfigs(Set<ConfigPath> paths, Set<String> users) throws Exception{
		configManager.unassignConfigs(paths, users);
	}

	/**
	 * Listeners are registered with the backend, not with this wrapper, so they get the backend's
	 * events alongside this cache's handlers.
	 */
	public void addConfigListener(ConfigListener configListener)
	throws Exception {
		configManager.addConfigListener(configListener);
	}

	public void addConfigListener(String configPath,
			ConfigListener configListener) throws Exception {
		configManager.addConfigListener(configPath, configListener);
	}

	public void publishEvent(ConfigEvent configEvent) throws Exception {
		configManager.publishEvent(configEvent);
	}

	public void removeConfigListener(ConfigListener configListener)
	throws Exception {
		configManager.removeConfigListener(configListener);
	}

	public void removeConfigListener(String configPath,
			ConfigListener configListener) throws Exception {
		configManager.removeConfigListener(configPath, configListener);
	}

	/**
	 * For example an event {u1 -> [Foo/a, Foo/b]} adds u1 to the user sets of Foo/a and Foo/b.
	 */
	public void configAssigned(AssignConfigEvent assignEvent) {
		Log.info(this.getClass().getName(), "configAssigned", "Handling config assign event");
		// Not loaded yet: the getters will fetch the full set from the backend, including this assignment.
		if (configPathToUsersMap == null || configPathToUsersMap.isEmpty()) {return;}
		OneToManyMap<String, ConfigPath> userToConfigsMap = assignEvent.getUserToConfigPathMap();
		Set<String> users = userToConfigsMap.keySet();
		Set<ConfigPath> cps;
		for (String user: users) {
			cps = userToConfigsMap.get(user);
			for (ConfigPath cp : cps) {
				synchronized (configPathToUsersMap) {
					configPathToUsersMap.put(cp, user);
				}
			}
		}
	}

	/**
	 * Groups not in the cache are ignored, and an emptied group stays in place, so
	 * loadConfigs(key) then treats it as a miss.
	 */
	public void configDeleted(DeleteConfigEvent deleteEvent) {
		Log.info(this.getClass().getName(), "configDeleted", "Handling config delete event");
		Set<ConfigPath> configPaths = deleteEvent.getConfigPaths();
		Map<String, Config> configMap;
		for (ConfigPath cp : configPaths) {
			configMap = configCacheMap.get(cp.getConfigDescriptionPath());
			if (configMap != null) {
				configMap.remove(cp.getInstanceName());
			}
		}
	}

	/**
	 * Only the new instance name is taken from newPath, and the entry stays in the old path's
	 * group. The id is set before re-keying so the map key equals the id; for example Foo/a
	 * renamed to Foo/b moves the object from key a to key b. An uncached config is left for
	 * loadConfig to fetch later.
	 */
	public void configRenamed(RenameConfigEvent renameEvent) {
		Log.info(this.getClass().getName(), "configRenamed", "Handling config rename event");
		ConfigPath oldPath = renameEvent.getOldPath();
		ConfigPath newPath = renameEvent.getNewPath();
		Config cachedConfig;
		String path = oldPath.getConfigDescriptionPath();
		Map<String,Config> map = configCacheMap.get(path);
		if (map != null) {
			cachedConfig = map.get(oldPath.getInstanceName());
			if (cachedConfig != null) {
				cachedConfig.setId(newPath.getInstanceName());
				map.remove(oldPath.getInstanceName());
				map.put(cachedConfig.getId(),cachedConfig);
			}
		}
	}

	/**
	 * Each saved config replaces any cached instance with the same id, and a group is created if
	 * missing, even one never loaded before.
	 */
	public void configSaved(SaveConfigEvent saveEvent) {
		Log.info(this.getClass().getName(), "configSaved", "Handling config save event");
		for (Config config : saveEvent.getConfigs()) {
			Map<String,Config> map = configCacheMap.get(config.getKey());
			if (map == null) {
				map = Collections.synchronizedMap(new HashMap<String, Config>());
				configCacheMap.put(config.getKey(), map);
			}
			map.put(config.getId(), config.copy());
		}
	}

	/**
	 * For example {u1 -> [Foo/a]} removes u1 from Foo/a's users; unlike configAssigned, there is
	 * no check that the map was loaded.
	 */
	public void configUnassigned(UnassignConfigEvent unassignEvent) {
		Log.info(this.getClass().getName(), "configUnassigned", "Handling config unassign event");
		OneToManyMap<String, ConfigPath> userToCOnfigsMap = unassignEvent.getUserToConfigPathMap();
		Set<String> users = userToCOnfigsMap.keySet();
		Set<ConfigPath> cps;
		for (String user : users) {
			cps = userToCOnfigsMap.get(user);
			for (ConfigPath cp : cps) {
				synchronized (configPathToUsersMap) {
					configPathToUsersMap.remove(cp, user);
				}
			}
		}
	}

	/**
	 * A copy is stored so edits to the object handed back to the caller don't reach the cache; an
	 * existing entry with the same key and id is replaced.
	 */
	private void updateConfigCache(Config config) {
		if (config != null) {
			if (configCacheMap.get(config.getKey()) == null) {
				configCacheMap.put(config.getKey(), Collections.synchronizedMap(new HashMap<String, Config>()));
			}
			configCacheMap.get(config.getKey()).put(config.getId(), config.copy());
		}
	}

	/**
	 * A null set is ignored.
	 */
	private void updateConfigCache(Set<Config> configs) {
		if (configs != null) {
			for (Config config : configs) {
				updateConfigCache(config);
			}
		}
	}

	private void updateConfigDescriptionCache(String descriptorSimpleClassName, Map<String, ConfigDescription> cds) {
		configDescriptionCacheMap.put(descriptorSimpleClassName, cds);
	}

	/**
	 * Each returned descriptor list is turned into a key map that replaces the whole cached group;
	 * a null map is ignored.
	 */
	private void updateConfigDescriptionCache(Map<String,List<ConfigDescription>> cds) {
		if(cds == null) {
			return;
		}
		Map<String, ConfigDescription> keyToCdMap;
		for (Entry<String, List<ConfigDescription>> cdMapEntry : cds.entrySet()){
			keyToCdMap = new HashMap<String, ConfigDescription>();
			for (ConfigDescription cd : cdMapEntry.getValue()){
				keyToCdMap.put(cd.getKey(), cd);
			}
			updateConfigDescriptionCache(cdMapEntry.getKey(), keyToCdMap);
		}

	}

/**
 * From here on, calls bypass every cache and go to the backend, and their results are not stored.
 */
@Override
	public Config loadEffectiveConfig(String user, String key) throws Exception {	
		return configManager.loadEffectiveConfig(user, key);
	}

@Override
	public Config loadGlobalConfig(String key) throws Exception {
		return configManager.loadGlobalConfig(key);
	}

@Override
	public Set<String> getAllGroups() throws Exception {
		return configManager.getAllGroups();
	}

@Override
	public Set<Config> getAllGroupConfigs() throws Exception {
		return configManager.getAllGroupConfigs();
	}

@Override
	public Set<String> getUsers(String groupName) throws Exception {
		return configManager.getUsers(groupName);
	}

@Override
	public void saveConfig(Config config) throws Exception {
		configManager.saveConfig(config);
		
	}

@Override
	public Map<String, List<ConfigDescription>> loadConfigDescriptionMap() throws Exception {
		return configManager.loadConfigDescriptionMap();
	}

@Override
	public boolean isAccessControllabeConfigDescriptor(
			String configDescriptionKey) throws Exception {
		return configManager.isAccessControllabeConfigDescriptor(configDescriptionKey);
	}

@Override
	public Class getConfigDescriptorClass(String configDescriptionKey) throws Exception {
		return configManager.getConfigDescriptorClass(configDescriptionKey);
	}

@Override
	public Config loadSingleInstanceConfig(String configDescriptionKey)
			throws Exception {
		return configManager.loadSingleInstanceConfig(configDescriptionKey);
	}

@Override
	public Config loadEffectiveConfig(String userOrGroup, String key, String name)
			throws Exception {
		return configManager.loadEffectiveConfig(userOrGroup,key,name);
	}


}
