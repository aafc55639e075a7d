/*
 * Keeps a live map from config id to Config for the configs under one path. Construction registers
 * the holder with ReferenceManager, which also adds it as a config listener on that path. The
 * manager fills the map through setReferenceMap and addReferences. Afterwards config events keep
 * the map current: a save puts configs by id, a rename re-keys a config, and a delete removes an
 * instance.
 */
package com.aldavio.configuration.reference;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferenceHolder implements IReferenceHolder
{
    private static String CLASS_NAME = ReferenceHolder.class.getSimpleName();

    private String referencePath;
    private Map<String, Config> referenceMap;

    /**
     * A path not starting with "/" gets "/" appended, so "Users" becomes "Users/" while "/Users"
     * is kept. If registration fails, the error is only logged and the holder stays unregistered.
     */
    public ReferenceHolder(String path) {
    	referenceMap = new HashMap<String, Config>();
    	// Need to take care of this. All references' path should either start with '/' or not
    	// What about ConfigPath? The current path may not start with '/'
    	if (!path.startsWith("/")) {
    		path = path + "/";
    	}
        referencePath = path;
        try {
            link();
        } catch (Exception e) {
            log(e);
        }
    }

    private void link() throws Exception {
        ReferenceManager.getInstance().registerReferenceHolder(this);
    }

    private void unlink() throws Exception {
        ReferenceManager.getInstance().unregisterReferenceHolder(this);
    }

    public String getReferencePath() {
    	return referencePath;
    }


    /**
     * Clears the map first, so configs missing from the new collection are dropped.
     */
    public void setReferenceMap(Collection<Config> configs) {
        referenceMap.clear();
        addReferences(configs);
    }
    /**
     * Keyed by config id, so a config whose id is already present replaces the earlier one.
     */
    public void addReferences(Collection<Config> configs) {
        for (Config config: configs) {
            referenceMap.put(config.getId(), config);
        }
    }
	
    public void configSaved(SaveConfigEvent saveEvent) {
        Collection<Config> configs = saveEvent.getConfigs();
        replaceOrAddConfigs(configs);
    }
    
    public void configRenamed(RenameConfigEvent renameEvent) {
        ConfigPath newPath = renameEvent.getNewPath();
        ConfigPath oldPath = renameEvent.getOldPath();
        renameEvent.getSourceId();
        renameReference(oldPath.getInstanceName(), newPath.getInstanceName());
    }

    /**
     * Only the instance name of the first path in the unassigned-users map is removed. next()
     * throws NoSuchElementException when that map is empty.
     */
    public void configDeleted(DeleteConfigEvent deleteEvent) {
    	deleteEvent.getConfigs();
    	Map<ConfigPath, Set<String>> unassignedUsersMap = deleteEvent.getUnassignedUsersMap();
    	List<String> deletedInstances = new ArrayList<String>();
    	ConfigPath deletedPath = unassignedUsersMap.keySet().iterator().next();
    	deletedInstances.add(deletedPath.getInstanceName());
        deleteConfigs(deletedInstances);
    }
    public void configAssigned(AssignConfigEvent assignEvent) {
    }
    public void configUnassigned(UnassignConfigEvent unassignEvent) {
    }
    /**
     * Returns the live internal map; callers iterate it directly and see changes made by later
     * events.
     */
    public Map<String,Config> getReferenceMap() {
        return referenceMap;
    }
    public Config getConfig(String configId) {
        Map<String, Config> referenceMap = getReferenceMap();
        if (referenceMap == null) return null;
        return referenceMap.get(configId);
    }

    private void replaceOrAddConfigs(Collection<Config> newConfigs) {
        for (Config newConfig: newConfigs) {
            referenceMap.put(newConfig.getId(), newConfig);
        }
    }
    private void deleteConfigs(Collection<String> deletedConfigIds) {
        for (String deletedConfigId: deletedConfigIds) {
            referenceMap.remove(deletedConfigId);
        }
    }

    /**
     * The config's own id is changed along with its map key, so the id and the key stay equal.
     */
    private void renameReference(String oldID, String newID) {
        Config config = referenceMap.get(oldID);
        if (config == null) {
            return;
        }
        config.setId(newID);
        referenceMap.remove(oldID);
        referenceMap.put(newID, config);
        
    }

    public String toString()
    {
        return "REF_PATH= " + referencePath +"; CONFIGS=" + referenceMap;
    }

	private void log(String message) {
		Log.debug(CLASS_NAME, "", message);
	}
    private void log(Exception e) {
    	e.printStackTrace();
    	log(e.getMessage());
    }
}
