/*
 * Supplies a list of values taken from every config currently held under one reference path, one
 * value per config, through the link behaviour. With the default behaviour the values are config
 * ids. The holder is created, and so registered with ReferenceManager, in the constructor.
 */
package com.aldavio.configuration.reference;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferenceBasedValueProvider<T> implements ValueProvider
{
    
	private static final long serialVersionUID = 1L;
	ReferenceHolder ref;
    ILinkBehaviour linkBehaviour = new DefaultLinkBehaviour();
    
    public ReferenceBasedValueProvider(String path)
    {
        ref = new ReferenceHolder(path);
    }

    /**
     * A null behaviour leaves the DefaultLinkBehaviour in place.
     */
    public ReferenceBasedValueProvider(String path, ILinkBehaviour linkBehaviour)
    {
        this(path);
        if (linkBehaviour != null)
        {
            this.linkBehaviour = linkBehaviour;
        }
    }

    /**
     * Configs whose extracted value is null are left out. The order follows the holder's HashMap
     * iteration, not load order.
     */
    public List getValue() {
        Map<String, Config> allConfigs = ref.getReferenceMap();
        List values = new ArrayList();
        if (allConfigs == null)
        {
            return values;
        }
        for (Config config : allConfigs.values())
        {
        	
            Object extractedValue = linkBehaviour.extractValueFromLinkedConfig(config);
            if (extractedValue != null)
            {
                values.add(extractedValue);
            }
        }
        return values;
    }

    public boolean isSortable()
    {
        return true;
    }

    public ReferenceHolder getReferenceHolder() {
    	return ref;
    }

    public String getReferencePath()
    {
    	return ref.getReferencePath();
    }
	public ILinkBehaviour getLinkBehaviour() {
		return linkBehaviour;
	}

	public void setLinkBehaviour(ILinkBehaviour linkBehaviour) {
		this.linkBehaviour = linkBehaviour;
	}
}
