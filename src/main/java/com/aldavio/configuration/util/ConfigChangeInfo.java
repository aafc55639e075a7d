/*
 * Holds the changes made under one config description, split into added, removed and modified
 * configs, and renders them as a readable summary. The constructors store the maps given, with the
 * one-argument form using empty immutable maps. The getters hand out read-only views, and
 * isModified, getModifiedConfigKeys and toString all read the same three maps. Modified configs
 * map the old Config to the new one, while added and removed configs are keyed by string.
 * isNewlyAddedConfig looks a Config up in the shared config collection by key and id to tell
 * whether it exists there.
 */
package com.aldavio.configuration.util;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * ConfigChangeInfo object contains the Modified configurations information, along with the original(existing)
 * configurations and modified(new) configurations. 
 *
 */
public class ConfigChangeInfo
{
	
	/**
	 * Used by toString to turn child keys into display names; when null, the raw keys or map keys
	 * are shown.
	 */
	private ConfigDescription configDescription;
	private Map<String,Config> addedConfigs;
	private Map<String,Config> removedConfigs;
	/**
	 * Maps each original Config to its replacement; toString prints the old value, then the new
	 * value, from each entry.
	 */
	private Map<Config, Config> modifiedConfigs;
	
	public ConfigChangeInfo( ConfigDescription configDescription)
	{
		// Collections.EMPTY_MAP is empty and immutable, so an instance built this way reports
		// isModified as false and toString as the empty string.
		this( configDescription, Collections.EMPTY_MAP, Collections.EMPTY_MAP, Collections.EMPTY_MAP);
	}
	
	public ConfigChangeInfo( ConfigDescription configDescription, Map<String,Config> addedConfigs, Map<String,Config> removedConfigs, Map<Config,Config> modifiedConfigs)
	{
		this.configDescription = configDescription;
		// The maps are stored as passed, not copied, so later changes by the caller show through
		// the getters and toString.
		this.addedConfigs = addedConfigs;
		this.removedConfigs = removedConfigs;
		this.modifiedConfigs = modifiedConfigs;
	}

    /**
     * @return the configDescription
     */
    public ConfigDescription getConfigDescription()
    {
        return this.configDescription;
    }

    /**
     * @param configDescription the configDescription to set
     */
    public void setConfigDescription(ConfigDescription configDescription)
    {
        this.configDescription = configDescription;
    }

	/**
	 * 
	 * @return addedConfigs
	 */
	public Map<String,Config> getAddedConfigs()
	{
		// Read-only view over the stored map; changes to the backing map remain visible through
		// it.
		return Collections.unmodifiableMap(this.addedConfigs);
	}
	
	/**
	 * 
	 * @return removedConfigs
	 */
	public Map<String,Config> getRemovedConfigs()
	{
		return Collections.unmodifiableMap(this.removedConfigs);
	}
	
	/**
	 * 
	 * @return modifiedConfigs
	 */
	public Map<Config,Config> getModifiedConfigs()
	{
		return Collections.unmodifiableMap(this.modifiedConfigs);
	}
	
	/**
	 * get the modified(old) Config keys
	 * @return the keys of the original configs
	 */
	public Set<String> getModifiedConfigKeys()
	{
	    // Each key is taken from the old Config's getKey; old configs sharing a key collapse into
	    // one entry in the set.
	    Set<String> modifiedConfigKeys = new HashSet<String>();
	    for (Config config : this.modifiedConfigs.keySet())
        {
            modifiedConfigKeys.add(config.getKey());
        }
	    return modifiedConfigKeys;
	}
	
	/**
	 * determines whether the config info has any modifications
	 * @return true if there is any modification present
	 */
	public boolean isModified()
	{
		// False only when all three maps are empty; one entry in any map is enough for true.
		if ( this.removedConfigs.isEmpty() && this.addedConfigs.isEmpty() && this.modifiedConfigs.isEmpty() )
			return false;
		else
			return true;
	}
	
    /**
     * Determines whether the configuration is newly added. the config in question hasn't been persisted yet. 
     */
    public boolean isNewlyAddedConfig(Config config)
    {
        // A Config without an id falls back to the value ConfigHelper.getConfigDescriptionLastPath
        // derives from its key, so the path lookup always has an id.
        String id = (config.getId()!=null)?config.getId():ConfigHelper.getConfigDescriptionLastPath(config.getKey());
        // A Config counts as newly added exactly when the shared config collection has no entry
        // for this key and id.
        Config currentDBConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(
                new ConfigPath(config.getKey(), id)
                );
        if (currentDBConfig == null)
        {
            return true;
        }
        return false;
    }
	
	 @Override
	 public String toString()
	 {
         String newline = System.getProperty("line.separator");
         StringBuilder string = new StringBuilder();
	     // An unmodified instance yields the empty string rather than section headers with no
	     // entries.
	     if( !isModified())
	     {
	     	return "";
	     }
	     
	     if( !this.modifiedConfigs.isEmpty())
	     {
	     	Set<Map.Entry<Config,Config>> entries = this.modifiedConfigs.entrySet();
	     
	     	int count = 1;
	     	string.append("Modifications:" + newline);
	     	
	     	for( Iterator<Map.Entry<Config,Config>> iter = entries.iterator(); iter.hasNext(); )
	     	{
	     		Map.Entry<Config,Config> entry = iter.next();
	     		Config oldConfig = entry.getKey();
	     		Config newConfig = entry.getValue();
	     		// The old Config's key is the fallback label; a matching child description's
	     		// display name replaces it.
	     		String displayName = oldConfig.getKey();
	             if( this.configDescription != null)
	             {
	                 ConfigDescription childCd = this.configDescription.getChild(oldConfig.getKey());
	                 if( childCd != null)
	                 {
	                     displayName = ConfigNodeUtil.getDisplayName(childCd);
	                 }
	             }
	     		string.append((count++) + ". ");
	     		string.append(displayName + " = ");
	     		// A null value is printed as a quoted blank so both sides of the arrow are filled;
	     		// for example, an entry might read 1. Port = 8080  ->  9090.
	     		if (oldConfig.getValue() != null)
	     		{
	     			string.append(oldConfig.getValue() + "  ->  ");
	     		}
	     		else
	     		{
	     			string.append("\"  \"" + "  ->  ");
	     		}
	     		
	     		if (newConfig.getValue() != null)
	     		{
	     			string.append(newConfig.getValue() + newline);
	     		}
	     		else
	     		{
	     			string.append("\"  \"" + newline);
	     		}
	     		
	     	}
	     }
	     
	     if( !this.addedConfigs.isEmpty())
	     {
	     	Set<Map.Entry<String,Config>> entries = this.addedConfigs.entrySet();
	     
	     	int count = 1;
	     	// A blank line separates Additions from a preceding Modifications section; numbering
	     	// restarts at 1 in each section.
	     	if( !this.modifiedConfigs.isEmpty())
	     	{
	     		string.append(newline);
	     	}
	     	
	     	string.append("Additions:" + newline);
	     	
	     	for( Iterator<Map.Entry<String,Config>> iter = entries.iterator(); iter.hasNext(); )
	     	{
	     		Map.Entry<String,Config> entry = iter.next();
	     		Config con = entry.getValue();
	    		// The label falls back to the map key here, while the child description is still
	    		// looked up by the Config's own key.
	    		String displayName = entry.getKey();
	            if( this.configDescription != null)
	            {
	                ConfigDescription childCd = this.configDescription.getChild(con.getKey());
	                if( childCd != null)
	                {
	                    displayName = ConfigNodeUtil.getDisplayName(childCd);
	                }
	            }
	            string.append((count++)+ ". ");
	     		// Unlike modifications, a null value here is appended as the text null, since no
	     		// blank substitution is done for additions or removals.
	     		string.append(displayName + " = " + con.getValue() + newline);
	     	}
	     }
	     
	     if( !this.removedConfigs.isEmpty())
	     {
	     	Set<Map.Entry<String,Config>> entries = this.removedConfigs.entrySet();
	     
	     	int count = 1;
	     	// Removals get a leading blank line when either earlier section was printed.
	     	if( !this.modifiedConfigs.isEmpty() || !this.addedConfigs.isEmpty())
	     	{
	     		string.append(newline);
	     	}
	     	
	     	string.append("Removals:" + newline);
	     	
	     	for( Iterator<Map.Entry<String,Config>> iter = entries.iterator(); iter.hasNext(); )
	     	{
	     		Map.Entry<String,Config> entry = iter.next();
	     		Config con = entry.getValue();
	     		String displayName = entry.getKey();
	             if( this.configDescription != null)
	             {
	                 ConfigDescription childCd = this.configDescription.getChild(con.getKey());
	                 if( childCd != null)
	                 {
	                     displayName = ConfigNodeUtil.getDisplayName(childCd);
	                 }
	             }
	             string.append((count++)+ ". ");
	     		string.append(displayName + " = " + con.getValue() + newline);
	     	}
	     }
	     
	     return string.toString();
	 }
	
}
