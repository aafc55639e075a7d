/*
 * Keeps a process-wide index from a master path (a linked config path plus an optional property)
 * to the links that depend on it. ReferenceManager.registerReferences calls registerDependencyLink
 * for each ConfigDescription that carries LinkInfo. Each entry wraps the source's main config path
 * in a DependantLinkInformation, whose ReferenceHolder tracks the loaded source configs. Lookups
 * return either the dependent source paths for a master path or, for a concrete master Config, one
 * DependencyData per source config whose value points at it.
 */
package com.aldavio.configuration.reference;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.LinkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigLinkDependencyManager
{
    
    /**
     * Key is the master path built by registerDependencyLink, e.g. "/Devices/name"; the value
     * holds every link registered against that path.
     */
    private Map<String /** master path **/, Set<DependantLinkInformation>> dependantLinkInfo = new HashMap<String, Set<DependantLinkInformation>>();
       
    private static ConfigLinkDependencyManager instance = null;
    
    /**
     * Creates the single instance lazily; synchronized so concurrent first calls share one object.
     */
    public static synchronized ConfigLinkDependencyManager getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigLinkDependencyManager();
        }
        return instance;
    }

    private ConfigLinkDependencyManager()
    {
    }

    /**
     * The master path is the link path with the link's property appended: "/Devices" and "name"
     * give "/Devices/name"; with no property it is the link path alone. Descriptions without
     * LinkInfo are ignored.
     */
    public void registerDependencyLink(ConfigDescription sourceCD)
    {
        LinkInfo linkInfo = sourceCD.getLinkInfo();
        if (linkInfo == null)
        {
            return;
        }
        String referencePath = linkInfo.getLinkPath();
        if (linkInfo.getProperty() != null)
        {
            referencePath = referencePath + "/" + linkInfo.getProperty();
        }
        ILinkBehaviour linkBehaviour = linkInfo.getLinkBehaviour();
        if (sourceCD == null || referencePath == null)
        {
            Log.info("ConfigLinkDependencyManager", "registerDependencyLink",
                    "Can not register Indirect Link with null value for source cd or referencePath");
            return;
        }
        addDependantInfo(sourceCD, referencePath, linkBehaviour);
        
    }

    private void addDependantInfo(ConfigDescription sourceCD, String masterPath, ILinkBehaviour linkBehaviour)
    {
        if (sourceCD == null || masterPath == null)
        {
            return;
        }
        // A description with a parent is a property of that parent, so the entry is keyed on the
        // parent and the property name is the child's own key. A top-level description stands for
        // itself with no property.
        ConfigDescription main = (sourceCD.getParent() != null) ? sourceCD.getParent() : sourceCD;
        String property = (sourceCD.getParent() != null) ? sourceCD.getKey() : null;
        if (linkBehaviour == null)
        {
            linkBehaviour = new DefaultLinkBehaviour(property, sourceCD.getDefaultValue());
        }
        // A DefaultLinkBehaviour taken from LinkInfo is completed in place: only fields still null
        // get the property key and the source default value, which removeDependency later writes
        // back.
        if (linkBehaviour instanceof DefaultLinkBehaviour)
        {
            DefaultLinkBehaviour defaultBehaviour = (DefaultLinkBehaviour) linkBehaviour;
            if (defaultBehaviour.getSourcePropertyKey() == null)
            {
                defaultBehaviour.setSourcePropertyKey(property);
            }
            if (defaultBehaviour.getSourceRestoreValue() == null)
            {
                defaultBehaviour.setSourcePropertyRestoreValue(sourceCD.getDefaultValue());
            }
        }
        DependantLinkInformation depInfo = new DependantLinkInformation(main.getKey(), masterPath, linkBehaviour);
        Set<DependantLinkInformation> depInfoList = dependantLinkInfo.get(masterPath);
        if (depInfoList == null)
        {
            depInfoList = new HashSet<DependantLinkInformation>();
            dependantLinkInfo.put(masterPath, depInfoList);
        }

        Log.debug("ConfigLinkDependencyManager", "addDependantInfo", "Adding dependant link info " + depInfo
                + " for master : " + masterPath);
        
        depInfoList.add(depInfo);
    }


    /**
     * Accepts the key with or without a leading slash, so ("Devices", "name") and ("/Devices",
     * "name") both look up "/Devices/name". Returns null for a null key and an empty list for an
     * unknown path.
     */
    public List<String> getDependantLinks(String masterMainConfigKey, String masterProperty) {
    	if (masterMainConfigKey == null) {
    		return null;
    	}
    	if (!masterMainConfigKey.startsWith("/")) {
    		masterMainConfigKey = "/" + masterMainConfigKey;
    	}
        String masterPath = masterMainConfigKey;
        if (masterProperty != null) {
            masterPath = masterPath + "/" + masterProperty; 
        }
        
        List<String> dependantLinks = new ArrayList<String>();
        Set<DependantLinkInformation> depInfoList = dependantLinkInfo.get(masterPath);
        if (depInfoList == null)
        {
            return dependantLinks;
        }
        for (DependantLinkInformation depInfo : depInfoList)
        {
            dependantLinks.add(depInfo.getSourcePath());
        }
        return dependantLinks;
    }
    /**
     * Uses the key exactly as given, with no slash added and no property appended.
     */
    protected List<String> getDependantLinks(String masterConfigKey)
    {
    	List<String> dependantLinks = new ArrayList<String>();
    	Set<DependantLinkInformation> depInfoList = dependantLinkInfo.get(masterConfigKey);
    	if (depInfoList == null)
    	{
    		return dependantLinks;
    	}
    	for (DependantLinkInformation depInfo : depInfoList)
    	{
    		dependantLinks.add(depInfo.getSourcePath());
    	}
    	return dependantLinks;
    }
    /**
     * Looks up by the master config's key as returned, with no property suffix. Returns null
     * rather than an empty list when nothing is registered.
     */
    public List<DependencyData> getDependencies(Config masterConfigInstance)
    {
        Set<DependantLinkInformation> depInfoList = dependantLinkInfo.get(masterConfigInstance.getKey());
        if (depInfoList == null) {
        	return null;
        }
        List<DependencyData> dependencies = new ArrayList<DependencyData>();
        for (DependantLinkInformation depInfo : depInfoList)
        {
            dependencies.addAll(depInfo.getDependencies(masterConfigInstance));
        }
        return dependencies;
    }

}
