/*
 * Carries deleted configs and a map from each affected ConfigPath to a set of user strings. All
 * constructors chain to the last one, which defaults configs to an empty set, the map to an empty
 * map and the path to "".
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defines the DeleteConfigEvent class, which represents a
 * deletion of one or more Configs (as well as a Config Path
 * for the case when the child ConfigDescription is empty,
 * so that no Config is handed back).
 *
 */
public class DeleteConfigEvent extends ConfigEvent {

	private static final long serialVersionUID = 1;
	
	/**
	 * Being transient, this field is null after the event travels as a JMS object message.
	 * getConfigs then returns an empty set, leaving getConfigPaths as the data receivers still
	 * get.
	 */
	protected transient Set<Config> configs;
		
	private Map<ConfigPath,Set<String>> unassignedUsersMap;
	
	public DeleteConfigEvent(String sourceId,ConfigPath configPath) {
		
		// A single-path delete maps that path to an empty user set. The event path is its
		// description path, so listeners on that path receive it.
		this(sourceId,Collections.EMPTY_SET,getUnassignedUsersMap(configPath),configPath.getConfigDescriptionPath());
	}
	
	public DeleteConfigEvent(String sourceId,Map<ConfigPath,Set<String>> unassignedUsersMap) {
		
		this(sourceId,Collections.EMPTY_SET,unassignedUsersMap);
	}
	
	public DeleteConfigEvent(String sourceId,Map<ConfigPath,Set<String>> unassignedUsersMap,String path) {
		
		this(sourceId,Collections.EMPTY_SET,unassignedUsersMap,path);
	}
	
	public DeleteConfigEvent(String sourceId,Set<Config> configs) {
		
		this(sourceId,configs,Collections.EMPTY_MAP);
	}
	
	public DeleteConfigEvent(String sourceId,Set<Config> configs,Map<ConfigPath,Set<String>> unassignedUsersMap) {
		
		this(sourceId,configs,unassignedUsersMap,"");
	}
	
	public DeleteConfigEvent(String sourceId,Set<Config> configs,Map<ConfigPath,Set<String>> unassignedUsersMap,String path) {
		
		super(sourceId,path);
		
		this.configs = configs;
		
		this.unassignedUsersMap = unassignedUsersMap;
	}
	
	public Set<ConfigPath> getConfigPaths() {
		
		if (unassignedUsersMap==null) return Collections.emptySet();
		
		synchronized(unassignedUsersMap) {
			
			// Returns a copy of the keys, so callers cannot alter the event. It is empty when the
			// map is null.
			return new HashSet(unassignedUsersMap.keySet());
		}
	}

	public Set<Config> getConfigs() {
		
		if (configs==null) return Collections.EMPTY_SET;
		
		synchronized(configs) {
			return configs;
		}
	}
	
	public Map<ConfigPath,Set<String>> getUnassignedUsersMap() {
		
		synchronized(unassignedUsersMap) {
			
			// This is a read-only view over the event's map, not a snapshot.
			return Collections.unmodifiableMap(unassignedUsersMap);
		}
	}
	
	private static Map<ConfigPath,Set<String>> getUnassignedUsersMap(ConfigPath configPath) {
		
		Map<ConfigPath,Set<String>> unassignedUsersMap = new HashMap();
		
		Set<String> unassignedUsers = Collections.emptySet();
		
		unassignedUsersMap.put(configPath,unassignedUsers);
		
		return unassignedUsersMap;
	}
}
