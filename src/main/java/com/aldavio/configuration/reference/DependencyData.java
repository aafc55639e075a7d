/*
 * Record of one found dependency: which source instance and property refer to which master
 * instance, plus the behaviour able to undo it. restoreSource is the action side: it resets the
 * source property through that behaviour. The getters expose the names captured at construction.
 */
package com.aldavio.configuration.reference;

import com.aldavio.configuration.Config;

public class DependencyData
{
    public static final String DEPENDANT_PATH_SEPARATOR = "/";
    String sourceMainConfigPath;
    String sourcePropertyKey;
    String sourceConfigInstanceName;
    String masterMainConfigPath;
    String masterConfigInstanceName;
    Config sourceConfig;
    ILinkBehaviour linkBehaviour;

    public DependencyData(String sourceMainConfigPath, String sourcePropertyKey, Config sourceConfig, String masterMainConfigPath, String masterConfigInstanceName, ILinkBehaviour linkBehaviour)
    {
        this.sourceConfig = sourceConfig;
        this.sourceMainConfigPath = sourceMainConfigPath;
        this.sourcePropertyKey = sourcePropertyKey;
        // The instance name is copied from the source config here, so a later change to that
        // config's id is not reflected.
        sourceConfigInstanceName = sourceConfig.getId();
        this.masterMainConfigPath = masterMainConfigPath;
        this.masterConfigInstanceName = masterConfigInstanceName;
        this.linkBehaviour = linkBehaviour;
    }

    public String toString()
    {
        return "Dependency for " + getMasterInformation() + " : " + getSourceInformation();
    }

    /**
     * Joins with "/": source path "/Rules", instance "r1" and property "device" give
     * "/Rules/r1/device".
     */
    public String getSourceInformation()
    {
        return sourceMainConfigPath + DEPENDANT_PATH_SEPARATOR + sourceConfigInstanceName + DEPENDANT_PATH_SEPARATOR + sourcePropertyKey;
    }

    public String getMasterInformation()
    {
        return masterMainConfigPath + DEPENDANT_PATH_SEPARATOR + masterConfigInstanceName;
    }

    public String getSourceMainConfigPath()
    {
        return sourceMainConfigPath;
    }

    public String getSourcePropertyKey()
    {
        return sourcePropertyKey;
    }

    public String getSourceConfigInstanceName()
    {
        return sourceConfigInstanceName;
    }

    public String getMasterConfigInstanceName()
    {
        return masterConfigInstanceName;
    }

    public String getMasterMainConfigPath()
    {
        return masterMainConfigPath;
    }

    public Config getSourceConfig()
    {
        return sourceConfig;
    }

    public ILinkBehaviour getLinkBehaviour()
    {
        return linkBehaviour;
    }
    /**
     * Returns null when the behaviour reports success, otherwise an error message.
     */
    public String restoreSource()
    {
        if (linkBehaviour == null)
        {
            return "Cannot restore source. Link Behaviour Missing.";
        }
        
        return linkBehaviour.removeDependency(sourceConfig);
    }

}
