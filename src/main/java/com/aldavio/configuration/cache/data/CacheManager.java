/*
 * Keeps an in-memory copy of the configs for a set of config description keys, and keeps that copy
 * current by listening to config manager events. getInstance creates the single instance lazily,
 * and its constructor loads every registered key at once. registerCDForCaching can add more keys
 * later and loads only the new key. Save, rename and delete events update or reload entries for
 * registered keys only. getConfig and getConfigs read the cache for registered keys; for other
 * keys, or on a miss when asked to, they go straight to the config manager.
 */
package com.aldavio.configuration.cache.data;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.library.util.OneToManyMap;

import configdescriptor.BrokerCodeMapping;
import configdescriptor.BrokerRestrictionMapping;
import configdescriptor.CustomMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheManager implements ConfigListener
{
  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = CacheManager.class.getName();

  /**
   * Config description keys whose configs are cached, shared by every method here. It is a
   * copy-on-write list, so the contains checks and the loop in loadCache can run while
   * registerCDForCaching appends. It starts with the three keys added in the static block.
   */
  private static List<String> cachedCDs = new CopyOnWriteArrayList<String>();
  static
  {
    cachedCDs.add(CustomMapping.cdKey);
    cachedCDs.add(BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY);
    cachedCDs.add(BrokerCodeMapping.BROKERCODE_MAPPING_KEY);
  }

  private ConfigCache cache = new ConfigCache();
  private static volatile CacheManager INSTANCE;

  private CacheManager()
  {
    start();
  }

  /**
   * Double-checked locking: the volatile field makes a fully built instance visible to threads
   * that skip the lock. The second null check inside the lock stops two racing callers from each
   * building and loading a cache.
   */
  public static CacheManager getInstance()
  {
    if (INSTANCE == null)
    {
      synchronized (CacheManager.class)
      {
        if (INSTANCE == null)
        {
          INSTANCE = new CacheManager();
        }
      }
    }
    return INSTANCE;
  }

  private void start()
  {
    // Any failure while loading is logged and swallowed, so getInstance still returns an instance.
    // Keys loaded before the failure stay cached, while later keys have no entries, so getConfig
    // goes to the config manager for them when fallThroughToDB allows.
    try
    {
      Log.notice(CLASS_NAME, "start", "Starting up Config Cache");
      loadCache();
      Log.notice(CLASS_NAME, "start", "Done Starting Config Cache");
      Log.notice(CLASS_NAME, "start", "Printing Config Cache" + printCache());
    }
    catch (Exception e)
    {
      Log.error(CLASS_NAME, "start", "Error Loading Config Cache : " + e.getMessage(), e);
    }
  }

  private void stop()
  {
    Log.notice(CLASS_NAME, "stop", "Stopping Config Cache");
    if (cache != null)
    {
      cache.clear();
    }
  }

  public void registerCDForCaching(String cdKey) throws Exception
  {
    // The check and the add share one lock, so two callers registering the same key add it only
    // once. A key that is already present returns without a reload.
    synchronized (cachedCDs)
    {
      if (cachedCDs.contains(cdKey))
      {
        return;
      }
      cachedCDs.add(cdKey);
    }
    Log.notice(CLASS_NAME, "registerCDForCaching", "Registered Cd for caching : " + cdKey);
    // Loading runs outside the lock; if it throws, the key stays registered and the exception
    // reaches the caller.
    this.reloadConfigs(cdKey);
  }

  public OneToManyMap copyCache()
  {
    OneToManyMap copy = new OneToManyMap();
    // Walks the current keys and puts each key's config set into a fresh OneToManyMap, so the
    // returned map has its own key set, apart from the cache.
    for (Object key : cache.keySet())
    {
      copy.put(key, cache.get(key));
    }

    return copy;
  }

  /**
   * Builds a dump for logging. For each key it writes a blank line, then "key : count" followed by
   * each config's toString(true) on its own line, or "key : NULL" when no set is stored, and ends
   * with a line of asterisks.
   */
  public String printCache()
  {
    StringBuffer buffer = new StringBuffer();
    for (Object key : cache.keySet())
    {
      buffer.append("\n\n");
      Set<Config> configs = this.cache.get(key);
      if (configs == null)
      {
        buffer.append(key + " : NULL ");
      }
      else
      {
        buffer.append(key + " : " + configs.size());
        for (Config c : configs)
        {
          buffer.append("\n");
          buffer.append(c.toString(true));
        }
      }
      buffer.append("\n**********************************************");
    }
    return buffer.toString();
  }

  public static List<String> getCachedCDs()
  {
    // Returns the shared list itself, not a copy, so anything a caller adds or removes changes
    // which keys are served from the cache.
    return cachedCDs;
  }

  /**
   * Loads all cds that are cache on startup.
   * 
   * @throws Exception
   */
  private void loadCache() throws Exception
  {
    // For each registered key, the old entries are dropped before loading so that configs gone
    // from the store do not linger. A null result from the manager counts as no configs.
    IConfigManager configMgr = ConfigManagerFactory.getInstance().getConfigManager();
    for (String cdKey : cachedCDs)
    {
      // clear out all previous configs in cache
      if (this.cache.remove(cdKey) != null)
      {
        Log.notice(CLASS_NAME, "loadCache", "Removed all cache entries for key : " + cdKey);
      }
      Set<Config> configs = configMgr.loadConfigs(cdKey);
      // set down empty set for configs that are not stored
      if (configs == null)
      {
        configs = new HashSet<Config>();
      }

      for (Config config : configs)
      {
        this.cache.addEntry(config);
        Log.notice(CLASS_NAME, "loadCache", "Cache entry loaded : " + config.getKey() + "; " + config.getId());
      }
      // Removing before adding keeps repeated loads of the same key from registering this listener
      // twice, as long as the manager matches listeners by identity.
      configMgr.removeConfigListener(cdKey, this);
      configMgr.addConfigListener(cdKey, this);
    }
  }

  public void reloadConfigs(String cdKey) throws Exception
  {
    // Unregistered keys are ignored, so a reload cannot start caching a new key;
    // registerCDForCaching does that.
    if (!cachedCDs.contains(cdKey))
    {
      return;
    }
    IConfigManager configMgr = ConfigManagerFactory.getInstance().getConfigManager();
    // clear out all previous configs in cache
    if (this.cache.remove(cdKey) != null)
    {
      Log.notice(CLASS_NAME, "reloadConfigs", "Removed all cache entries for key : " + cdKey);
    }
    Set<Config> configs = configMgr.loadConfigs(cdKey);
    // set down empty set for configs that are not stored
    if (configs == null)
    {
      configs = new HashSet<Config>();
    }

    for (Config config : configs)
    {
      this.cache.addEntry(config);
      Log.notice(CLASS_NAME, "reloadConfigs", "Cache entry loaded : " + config.getKey() + "; " + config.getId());
    }
    configMgr.removeConfigListener(cdKey, this);
    configMgr.addConfigListener(cdKey, this);
  }

  @Override
  public void configSaved(SaveConfigEvent saveEvent)
  {
    Set<Config> configs = saveEvent.getConfigs();
    for (Config config : configs)
    {
      // Only configs under a registered key are touched. Each one replaces the cached entry equal
      // to it, and the other configs in the event are ignored.
      if (cachedCDs.contains(config.getKey()))
      {
        this.cache.replaceEntry(config);
        Log.notice(CLASS_NAME, "configSaved", "Cache entry updated : " + config.getKey() + "; " + config.getId());
      }
    }
  }

  @Override
  public void configRenamed(RenameConfigEvent renameEvent)
  {
    // The event path is checked as a config description key. On a match the whole key is reloaded
    // rather than patched, and a load error is logged, not thrown back to the event source.
    if (!cachedCDs.contains(renameEvent.getPath()))
    {
      return;
    }
    try
    {
      reloadConfigs(renameEvent.getPath());
    }
    catch (Exception e)
    {
      Log.error(CLASS_NAME, "configRenamed", "Error reloading configs on rename event for : " + renameEvent.getPath()
          + "; Reason : " + e.getMessage(), e);
    }
  }

  @Override
  public void configDeleted(DeleteConfigEvent deleteEvent)
  {
    Set<Config> configs = deleteEvent.getConfigs();
    Set<ConfigPath> paths = deleteEvent.getConfigPaths();
    Log.info(CLASS_NAME, "configSaved", "Config Delete Event : " + "configs = " + configs + "; " + "\n config paths = "
        + paths);
    // Deletions arrive both as configs and as paths, and each is removed by key and instance id.
    // An entry already removed through one form just returns false for the other, so it is logged
    // once.
    for (Config config : configs)
    {
      if (cachedCDs.contains(config.getKey()))
      {
        boolean removed = this.cache.removeEntry(config.getKey(), config.getId());
        if (removed)
        {
          Log.notice(CLASS_NAME, "configDeleted", "Cache entry removed : " + config.getKey() + "; " + config.getId());
        }
      }
    }
    // assuming paths are always for leaf paths
    for (ConfigPath configPath : paths)
    {
      if (cachedCDs.contains(configPath.getConfigDescriptionPath()))
      {
        boolean removed = this.cache.removeEntry(configPath.getConfigDescriptionPath(), configPath.getInstanceName());
        if (removed)
        {
          Log.notice(CLASS_NAME, "configDeleted",
              "Cache entry removed : " + configPath.getConfigDescriptionPath() + "; " + configPath.getInstanceName());
        }
      }
    }
  }

  /**
   * Assignment changes leave the cache as it is.
   */
  @Override
  public void configAssigned(AssignConfigEvent assignEvent)
  {
  }

  @Override
  public void configUnassigned(UnassignConfigEvent unassignEvent)
  {
  }

  /**
   * Same as the three-argument form with fallThroughToDB set to true.
   */
  public Config getConfig(String cdKey, String instanceName) throws Exception
  {
    return this.getConfig(cdKey, instanceName, true);
  }

  public Config getConfig(String cdKey, String instanceName, boolean fallThroughToDB) throws Exception
  {
    // Keys that are not registered always go to the config manager, whatever fallThroughToDB says.
    if (!cachedCDs.contains(cdKey))
    {
      return getConfigFromDB(cdKey, instanceName);
    }
    Set<Config> configs = this.cache.get(cdKey);
    if (configs != null)
    {
      // Linear scan that matches instanceName against each config's id and skips entries with a
      // null id. For example, if key K is cached with ids a and b, asking for c finds nothing: the
      // caller gets the manager's result, or null when fallThroughToDB is false.
      for (Config config : configs)
      {
        if (config != null && config.getId() != null && config.getId().equals(instanceName))
        {
          return config;
        }
      }
    }

    if (fallThroughToDB)
    {
      return getConfigFromDB(cdKey, instanceName);
    }
    return null;
  }

  public Set<Config> getConfigs(String cdKey, boolean fallThroughToDB) throws Exception
  {
    if (!cachedCDs.contains(cdKey))
    {
      return getConfigsFromDB(cdKey);
    }
    Set<Config> configs = this.cache.get(cdKey);
    if (configs != null)
    {
      // The set comes straight from the cache, so callers see later event updates in it, and any
      // change they make to it changes the cache.
      return configs;
    }

    if (fallThroughToDB)
    {
      return getConfigsFromDB(cdKey);
    }
    return null;
  }

  /**
   * Loads a single config directly from the config manager, bypassing the cache.
   */
  private Config getConfigFromDB(String cdKey, String instanceName) throws Exception
  {
    IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
    return mgr.loadConfig(new ConfigPath(cdKey, instanceName));
  }

  /**
   * Loads all configs of a cd directly from the config manager, bypassing the cache.
   */
  private Set<Config> getConfigsFromDB(String cdKey) throws Exception
  {
    IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
    return mgr.loadConfigs(cdKey);
  }

}
