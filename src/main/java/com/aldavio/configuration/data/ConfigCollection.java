/*
 * Keeps Config objects in a store keyed by a two-element Array of config description key and
 * instance id, with a second index from description key to all of its configs. The store is a
 * TreeMap ordered by the key parts joined with "/", so iteration runs in path order. load fills
 * the collection for every known description unless lazy loading is on. loadConfigs and loadConfig
 * fetch on demand and pass the results to ConfigCollectionManager, along with reference and
 * assignee bookkeeping. The makeKey overloads give Config, ConfigPath and raw pairs the same key
 * shape, which lookups rely on.
 */
package com.aldavio.configuration.data;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.reference.IReferenceManager;
import com.aldavio.configuration.reference.ReferenceManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.object.ObjectKeyProvider;
import com.aldavio.library.object.store.memory.DefaultIndexKeyConverter;
import com.aldavio.library.object.store.memory.ObjectCollection;
import com.aldavio.library.object.store.memory.OneToManyIndex;
import com.aldavio.library.util.Array;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.Util;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.time.StopWatch;

public class ConfigCollection extends ObjectCollection
{
  /**
   * Index on Config.PROPERTY_KEY whose per-key sets are LinkedHashSet, so lookupByConfigKey
   * returns configs in the order they were indexed.
   */
  private OneToManyIndex keyIndex = new OneToManyIndex(Config.PROPERTY_KEY, DefaultIndexKeyConverter.getInstance(), new OneToManyMap()
  {
    protected Set createSet()
    {
      return new LinkedHashSet();
    }
  });
  
  public ConfigCollection()
  {
    this(ConfigCollectionManager.getInstance());
  }
  
  public ConfigCollection(ConfigCollectionManager configCollectionManager)
  {
    // The primary key of each stored config is makeKey(key, id), the same shape that
    // lookupByConfigPath builds from a ConfigPath.
    super(configCollectionManager, new ObjectKeyProvider() {
      public Object getKey(Object obj)
      {
        Config config = (Config)obj;
        return makeKey(config.getKey(), config.getId());
      }
    });
    addIndex(keyIndex);
  }

  protected Map createStore()
  {
    // Keys are ordered by their "/"-joined path
    return new TreeMap(new Comparator<Array>() {
      @Override
      public int compare(Array arr1, Array arr2) {
        String a = getPath(arr1);
        String b = getPath(arr2);
        return a.compareTo(b);
      }
    });
  }
  
  public Config lookupByConfigPath(ConfigPath configPath)
  {
    return (Config)lookupByKey(makeKey(configPath.getConfigDescriptionPath(), configPath.getInstanceName()));
  }

  public Set<Config> lookupByConfigKey(String key)
  {
    return keyIndex.lookupValues(key);
  }

  /**
   * Loads from configManager
   *
   * @throws Exception
   */
  public synchronized void load() throws Exception
  {
    StopWatch sw = new StopWatch();
    sw.start();

    // With lazy loading on, the collection starts empty and configs arrive through loadConfigs or
    // loadConfig.
    boolean lazyLoad = ConfigHelper.isConfigLazyLoadingOn();
    if (lazyLoad)
    {
      // nothing to load. Configs loaded on demand
      Log.info(this.getClass().getName(), "load", "Initially no configs are stored");
      return;
    }

    IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
    ConfigDescriptionCollection cdCollection =
      ConfigCollectionManager.getInstance().getConfigDescriptionCollection();
    IReferenceManager refMgr = ReferenceManager.getInstance();

    int size = 0;
    for (Object o : cdCollection.values())
    {
      ConfigDescription cd = (ConfigDescription) o;
      Set<Config> configs = configManager.loadConfigs(cd.getKey());

      // Each config is added with the shared error status listener, and then the reference manager
      // is told it was loaded. size totals the configs over all descriptions for the log line.
      for (Config c : configs)
      {
        this.add(c, Util.getErrorStatusListener());
        refMgr.configLoaded(c);
      }
      size += configs.size();
    }
    sw.stop();
    long diffInMillis = sw.getTime();
    Log.info(this.getClass().getName(), "load", "Loaded " + size + " in " + diffInMillis + " msecs");
  }
  
  public synchronized Set<Config> loadConfigs(String key) throws Exception
  {
    // Prefers the startup config manager and falls back to the factory's manager when that is not
    // set.
    IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
    if(configManager == null)
    {
      configManager = ConfigManagerFactory.getInstance().getConfigManager();
    }
    IReferenceManager refMgr = ReferenceManager.getInstance();
    
    StopWatch sw = new StopWatch();
    sw.start();
    
    System.out.println("ConfigCollection : Loading Configs for key : " + key);
    Set<Config> configs = configManager.loadConfigs(key);
    // Configs are added through the ConfigCollectionManager singleton, not directly to this
    // instance. Reference holders and assignee maps are filled only after every config for the key
    // has been added, and the loaded set is returned as is.
    for(Config config: configs)
    {
      System.out.println("ConfigCollection : Adding config to collection manager : " + config);
      ConfigCollectionManager.getInstance().addConfig(config);
    }
    System.out.println("ConfigCollection : populating reference holders for key : " + key);
    refMgr.populateReferenceHolder(key, configs);
    ConfigCollectionManager.getInstance().loadAssigneesMaps(configs);

    sw.stop();
    long diffInMillis = sw.getTime();
    Log.info(this.getClass().getName(), "loadConfig", "Loaded " + configs.size() + " in " + diffInMillis + " msecs");
    return configs;
  }
  
  public synchronized Config loadConfig(ConfigPath path) throws Exception
  {
    IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
    if(configManager == null)
    {
      configManager = ConfigManagerFactory.getInstance().getConfigManager();
    }
        
    StopWatch sw = new StopWatch();
    sw.start();
    
    Config config = configManager.loadConfig(path);
    ConfigCollectionManager.getInstance().addConfig(config);
    // The single config is wrapped in a set for loadAssigneesMaps. A null result gives an empty
    // set, a logged count of 0, and a null return.
    Set<Config> configs = new HashSet<Config>();
    if(config != null)
    {
      configs.add(config);
    }
    ConfigCollectionManager.getInstance().loadAssigneesMaps(configs);

    sw.stop();
    long diffInMillis = sw.getTime();
    Log.info(this.getClass().getName(), "loadConfig", "Loaded " + configs.size() + " in " + diffInMillis + " msecs");
    return config;
  }


  public static Object makeKey(Config config)
  {
    return makeKey(config.getKey(), config.getId());
  }
  
  public static Object makeKey(ConfigPath configPath)
  {
    return makeKey(configPath.getConfigDescriptionPath(), configPath.getInstanceName());
  }
  
  /**
   * Every key builder ends here, so a Config and a ConfigPath with the same description key and
   * instance name reach the same store entry, since the store compares the joined path.
   */
  public static Object makeKey(String key, String id)
  {
    return new Array(new Object[]{key, id});
  }
  
  /**
   * Each element goes through StringBuffer.append(Object), so its toString is used, with "/" only
   * between elements.
   */
  private String getPath(Array arr)
  {
    StringBuffer buff = new StringBuffer();
    for(int i = 0; i < arr.length(); i++)
    {
      if(i != 0)
      {
        buff.append("/");
      }
      buff.append(arr.get(i));
    }
    return buff.toString();
  }
}
