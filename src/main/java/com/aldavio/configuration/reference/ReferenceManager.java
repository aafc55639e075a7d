/*
 * Process-wide registry that ties reference holders to config paths and fills them with configs.
 * Holders are registered either by ReferenceHolder's constructor or from loaded ConfigDescriptions
 * through cdsLoaded, which also passes link descriptions to ConfigLinkDependencyManager. Each
 * registration also adds the holder as a config listener on its path. populateReferenceHolder then
 * sets a whole collection, and configLoaded/configsLoaded add single configs to every holder on
 * the config's key. The referenceHolders map also serves as the lock for all of these steps.
 */
package com.aldavio.configuration.reference;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferenceManager implements IReferenceManager
{

    /**
     * Key is the normalised path. The value is a list, so a holder registered twice is stored
     * twice and filled twice.
     */
    private Map<String, Collection<IReferenceHolder>> referenceHolders = new HashMap<String, Collection<IReferenceHolder>>();

    private static ReferenceManager INSTANCE;

    private ReferenceManager()
    {
    }

    public static synchronized ReferenceManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new ReferenceManager();
        }
        return INSTANCE;
    }

    /**
     * Visits only the children and grandchildren of each description, not the top description or
     * deeper levels. Java monitors are reentrant, so the lock that registerReferenceHolder takes
     * again while this lock is held does not block.
     */
    public void cdsLoaded(Collection<ConfigDescription> cds) {
        if (cds == null) return;

        // go through the children and grandchildren of each CD
        synchronized (referenceHolders) {
            for (ConfigDescription cd : cds) {
                for (ConfigDescription child : cd.getChildren()) {
                	registerReferences(child);
                	for (ConfigDescription subChild : child.getChildren()) {
                		registerReferences(subChild);
                	}
                }
            }
        }
    }
    
    private void registerReferences(ConfigDescription cd)
    {
    	if (cd.getReferenceHolders() != null) {
    		for (IReferenceHolder ref : cd.getReferenceHolders().values()) {
    			try {
    				registerReferenceHolder(ref);
    			} catch (Exception e) {
    				Log.error(ReferenceManager.class.getName(), "cdsLoaded",
    						"Error registering Reference Holder : " + ref, e);
    			}
    		}
    	}
    	if (cd.getLinkInfo() != null)
    	{
    		ConfigLinkDependencyManager.getInstance().registerDependencyLink(cd);
    	}
    	
    }

    /**
     * Failures are logged per config and the loop continues with the remaining configs.
     */
    public void configsLoaded(Collection<Config> configs) {
        if (configs == null) return;

        synchronized (referenceHolders) {
            for (Config config : configs) {
                try {
                    configLoaded(config);
                }
                catch (Exception e) {
                    Log.error(ReferenceManager.class.getName(), "configsLoaded", "Error Message", e);
                }
            }
        }
    }


    /**
     * The listener is added before the lock is taken. Normalisation: "Users" becomes "Users/",
     * while "/Users" and "Users/" are kept unchanged.
     */
    public void registerReferenceHolder(IReferenceHolder referenceHolder) throws Exception {
        ConfigManagerFactory.getInstance().getConfigManager().
           addConfigListener(referenceHolder.getReferencePath(), referenceHolder);
        
        synchronized (referenceHolders) {
	        String path = referenceHolder.getReferencePath();
	        if (!path.startsWith("/") && !path.endsWith("/")) {
	        	path = path + "/";
	        }
		    Collection<IReferenceHolder> holders = referenceHolders.get(path);
		    if (holders == null) {
		        holders = new ArrayList<IReferenceHolder>();
		        referenceHolders.put(path, holders);
		    }
		    holders.add(referenceHolder);
        }
    }
    public void unregisterReferenceHolder(IReferenceHolder referenceHolder) throws Exception {
            ConfigManagerFactory.getInstance().getConfigManager().
            removeConfigListener(referenceHolder.getReferencePath(), referenceHolder);
            synchronized (referenceHolders) {
                String path = referenceHolder.getReferencePath();
    	        if (!path.startsWith("/") && !path.endsWith("/")) {
    	        	path = path + "/";
    	        }
    		    Collection<IReferenceHolder> holders = referenceHolders.get(path);
    		    if (holders != null) {
    		        holders.remove(referenceHolder);
    		    }
    	    }
    }

    /**
     * Adds "/" whenever the leading slash is missing, so "Users" becomes "Users/", the form
     * registration stores, and "/Users" is used unchanged. Paths with no holders are ignored.
     */
    public void populateReferenceHolder(String path, Collection<Config> configs) throws Exception {
    	if (!path.startsWith("/")) {
    		path = path + "/";
    	}
    	synchronized (referenceHolders) {
    		Collection<IReferenceHolder> refHolders = referenceHolders.get(path);
    		if (refHolders == null) {
    			return;
    		}
    		for (IReferenceHolder refHolder: refHolders) {
    			refHolder.setReferenceMap(configs);
    		}
    	}
    }
    /**
     * Applies the same key normalisation as populateReferenceHolder. The config is wrapped in a
     * one-element list, so it replaces any held config with the same id.
     */
    public void configLoaded(Config config) throws Exception {
        String key = config.getKey();
        if (!key.startsWith("/")) key = key + "/";
        synchronized (referenceHolders) {
            Collection<IReferenceHolder> refHolders = referenceHolders.get(key);
            if (refHolders == null) {
                return;
            }
            List<Config> configList = new ArrayList<Config>();
            configList.add(config);
            for (IReferenceHolder refHolder: refHolders) {
                refHolder.addReferences(configList);
            }
        }
    }

}
