/*
 * Tree node payload that pairs a config description with a config, plus an optional display name
 * and an addChildren flag fixed at construction. Its key is built from the config alone, and
 * toString picks the label shown for the node.
 */
package com.aldavio.configuration.data;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.object.AbstractKeyedObject;
import com.aldavio.library.util.Array;

import java.io.Serializable;

public class ConfigTreeNode extends AbstractKeyedObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private ConfigDescription configDescription;
	private Config config;
	private boolean addChildren;
	private String nodeName;

	public ConfigTreeNode(ConfigDescription configDescription, Config config)
	{
		// The shorter constructors default addChildren to false and nodeName to null.
		this(configDescription, config, false);
	}

	public ConfigTreeNode(ConfigDescription configDescription, Config config, boolean addChildren)
	{
		this(configDescription, config, addChildren, null);
	}

	public ConfigTreeNode(ConfigDescription configDescription, Config config, boolean addChildren, String nodeName)
	{
		this.configDescription = configDescription;
		this.config = config;
		this.addChildren = addChildren;
		this.nodeName = nodeName;
	}

	public ConfigDescription getConfigDescription()
	{
		return this.configDescription;
	}

	public void setConfig(Config config)
	{
		this.config = config;
	}
	public Config getConfig()
	{
		return this.config;
	}

	public boolean isAddChildren()
	{
		return this.addChildren;
	}

	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}

	public String getNodeName()
	{
		return this.nodeName;
	}

	public Object getKey()
	{
		// Only the config goes into the key; the description, name and flag take no part in it.
		return new Array(new Object[]{config});
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ConfigTreeNode clone = (ConfigTreeNode)super.clone();
		// The config is deep-copied through copy() and must be non-null, while the description
		// stays shared with the original.
		clone.config = config.copy();
		clone.configDescription = configDescription;
		clone.addChildren = addChildren;
		return clone;
	}

	@Override
	public String toString()
	{
		// Label order: nodeName first, then the config id, then the last path of the config key,
		// and otherwise an empty string.
		if (nodeName != null)
		{
			return nodeName;
		}

		if (config != null && config.getId() != null)
		{
			return config.getId();
		}
		String key = null;
		if (config != null)
		{
			key = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
		}
		return (key == null) ? "" : key;

	}


}
