/*
 * Holds cached configs grouped by config description key in a OneToManyMap whose map and per-key
 * sets are concurrent. This lets CacheManager's lookups iterate while listener events add, replace
 * and remove entries. Entries are stored under config.getKey() and matched for removal either by
 * equality or by instance id.
 */
package com.aldavio.configuration.cache.data;

import com.aldavio.configuration.Config;
import com.aldavio.library.util.OneToManyMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigCache extends OneToManyMap implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public ConfigCache()
  {
  }
  
  protected void addEntry(Config config)
  {
    put(config.getKey(), config);
  }
  
  protected boolean removeEntry(Config config)
  {
    return remove(config.getKey(), config);
  }
  
  protected boolean removeEntry(String cdKey, String instanceName)
  {
    // A null instance name never matches. Otherwise only the first config whose id equals it is
    // removed, through the set's own iterator.
    if(instanceName == null)
    {
      return false;
    }
    Set<Config> configs = this.get(cdKey);
    if(configs == null)
    {
      return false;
    }
    boolean removed = false;
    Iterator<Config> iter = configs.iterator();
    while(iter.hasNext())
    {
      Config config = iter.next();
      if(config.getId().equals(instanceName))
      {
        iter.remove();
        removed = true;
        break;
      }
    }
    return removed;
  }
  
  protected void replaceEntry(Config config)
  {
    // Removing first drops the stale entry equal to the new config; a copy of the event's config
    // is then stored in its place instead of the event's own object.
    this.remove(config.getKey(), config);
    Config copyConfig = config.copy();
    this.put(config.getKey(), copyConfig);
  }
  
  @Override
  protected Set createSet()
  {
    // Sets backed by ConcurrentHashMap give weakly consistent iterators, so scans in getConfig and
    // printCache do not throw when entries change under them.
    return Collections.newSetFromMap(new ConcurrentHashMap());
  }

  @Override
  protected Map createMap()
  {
    return
        new ConcurrentHashMap();
    
  }
}
