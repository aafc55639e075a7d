/*
 * Default link rule: a source config depends on a linked config when the source's property value
 * equals the linked config's id, or is contained in that id when the id is a collection. The
 * property key and restore value can be set after construction, as ConfigLinkDependencyManager
 * does. removeDependency writes the restore value back into that property.
 */
package com.aldavio.configuration.reference;

import com.aldavio.configuration.Config;

import java.util.Collection;

public class DefaultLinkBehaviour implements ILinkBehaviour
{

    private String sourcePropertyKey;
    private Object sourcePropertyRestoreValue;

    public DefaultLinkBehaviour()
    {
    }

    public DefaultLinkBehaviour(String sourcePropertyKey)
    {
        this.sourcePropertyKey = sourcePropertyKey;
    }

    public DefaultLinkBehaviour(String sourcePropertyKey, Object sourcePropertyRestoreValue)
    {
        this.sourcePropertyKey = sourcePropertyKey;
        this.sourcePropertyRestoreValue = sourcePropertyRestoreValue;
    }

    public Object extractValueFromLinkedConfig(Config linkedConfig)
    {
        return linkedConfig.getId();
    }
    /**
     * Returns null when the config is null, when no property key is set, or when the config has no
     * child with that key.
     */
    public Object getSourceValue(Config sourceConfig)
    {
        if (sourceConfig == null)
        {
            return null;
        }
        Config sourcePropertyConfig = null;
        if (getSourcePropertyKey() != null)
        {
            sourcePropertyConfig = sourceConfig.getChild(getSourcePropertyKey());
        }
        if (sourcePropertyConfig == null)
        {
            return null;
        }
        return sourcePropertyConfig.getValue();
    }
    /**
     * Example: linked id "dev1" and source property value "dev1" give true. A null linked id gives
     * false, even if the source value is also null.
     */
    public boolean sourceDependsOnLinkedConfig(Config sourceConfig, Config linkedConfig)
    {
        Object targetValue = extractValueFromLinkedConfig(linkedConfig);
        Object sourceValue = getSourceValue(sourceConfig);       
        if (targetValue == null) {
        	return false;
        }
        if (targetValue.equals(sourceValue)) {
        	return true;
        }
        if (targetValue instanceof Collection) {
        	return ((Collection)targetValue).contains(sourceValue);
        }
        return false;
    }
    /**
     * Returns null on success, otherwise a message. The property child is reset to the restore
     * value, which may itself be null.
     */
    public String removeDependency(Config sourceConfig)
    {
        String sourcePropertyKey = getSourcePropertyKey();
        if (sourcePropertyKey == null)
        {
            return "Source Property Key not available";
        }
        Config childConfig = sourceConfig.getChild(sourcePropertyKey);
        if (childConfig == null)
        {
            return "Dependant Property not found";
        }
        childConfig.setValue(getSourceRestoreValue());
        return null;
    }
    public String getSourcePropertyKey()
    {
        return sourcePropertyKey;
    }

    public Object getSourceRestoreValue()
    {
        return sourcePropertyRestoreValue;
    }

    public void setSourcePropertyKey(String sourcePropertyKey)
    {
        this.sourcePropertyKey = sourcePropertyKey;
    }
    
    public void setSourcePropertyRestoreValue(Object sourcePropertyRestoreValue)
    {
        this.sourcePropertyRestoreValue = sourcePropertyRestoreValue;
    }

}
