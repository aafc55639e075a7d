/*
 * One registered link, holding the source main config path, the master path it points at, and the
 * rule that decides a dependency. The source path is held through a ReferenceHolder, so
 * constructing an instance registers that holder with ReferenceManager. Config events then keep
 * the holder's map of source configs current. getDependencies reads that map to find which source
 * instances reference a given master instance.
 */
package com.aldavio.configuration.reference;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.library.object.AbstractKeyedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DependantLinkInformation extends AbstractKeyedObject
{
    private ReferenceHolder sourceRef;
    private String masterPath;
    private ILinkBehaviour linkBehaviour;
    /**
     * A null behaviour becomes a DefaultLinkBehaviour with no property key, so getKey and
     * getSourcePath then end in "null".
     */
    public DependantLinkInformation(String sourceConfigPath, String masterConfigPath, ILinkBehaviour linkBehaviour)
    {
        this.linkBehaviour = linkBehaviour;
        if (this.linkBehaviour == null)
        {
            this.linkBehaviour = new DefaultLinkBehaviour();
        }
        sourceRef = new ReferenceHolder(sourceConfigPath);
        masterPath = masterConfigPath;
        Log.debug("ConfigLinkDependencyManager.DependantLinkInformation", "constructor", "Creating DependantInformation : " + this);
    }

    public List<DependencyData> getDependencies(Config masterConfigInstance)
    {
        List<DependencyData> dependencies = new ArrayList<DependencyData>();
        Map<String, Config> refConfigs = sourceRef.getReferenceMap();
        for (Config sourceConfig : refConfigs.values())
        {
            // A source config equal to the master is skipped, so an instance never counts as
            // depending on itself.
            if (masterConfigInstance.equals(sourceConfig))
            {
                continue;
            }
            if (!linkBehaviour.sourceDependsOnLinkedConfig(sourceConfig, masterConfigInstance))
            {
                continue;
            }
            DependencyData depData = new DependencyData(sourceRef.getReferencePath(), linkBehaviour.getSourcePropertyKey(), sourceConfig, masterConfigInstance.getKey(),
                    masterConfigInstance.getId(), linkBehaviour);
            Log.debug("ConfigLinkDependencyManager.DependantLinkInformation", "getDependencies", "Dependency Found : " + depData);
            dependencies.add(depData);
        }
        
        return dependencies;
    }

    public String toString()
    {
        return "DEP INFO : source path= " + sourceRef.getReferencePath() + ", source property = " + linkBehaviour.getSourcePropertyKey() +
                    " , master path = " + masterPath;
    }

    /**
     * Joins master path, source path and property key with "|", e.g.
     * "/Devices/name|/Rules|device".
     */
    public Object getKey()
    {
        return masterPath + "|" + sourceRef.getReferencePath() + "|" + linkBehaviour.getSourcePropertyKey();
    }
    public String getMasterPath() {
        return masterPath;
    }

    public String getSourcePath() {
        return sourceRef.getReferencePath() + "/" + linkBehaviour.getSourcePropertyKey(); 
    }

}
