/*
 * Wraps one optional property for display in a tree: a display name, the config description it
 * stands for, and a flag, with setters for each. The name is what toString and getKey return, so
 * it is both the text a tree shows and the node's key. getNodeKey uses the description's key
 * instead when there is one.
 */
package com.aldavio.configuration.ui;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.library.object.AbstractKeyedObject;

public class GlobalPropertyNode extends AbstractKeyedObject
{
	private String nodeName;
	private ConfigDescription configDescription;
	private boolean isUdf;
	
	public GlobalPropertyNode(String nodeName, ConfigDescription configDescription, boolean isUdf)
	{
		assert nodeName != null;
		this.nodeName = nodeName;
		this.configDescription = configDescription;	
		this.isUdf = isUdf;
	}
	
	public GlobalPropertyNode(String nodeName, ConfigDescription configDescription)
	{
		this(nodeName, configDescription, false);
	}
	
	public String getNodeName()
	{
		return nodeName;
	}
	
	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}
	
	public ConfigDescription getConfigDescription()
	{
		return configDescription;
	}
	
	public void setConfigDescription(ConfigDescription configDescription)
	{
		this.configDescription = configDescription;
	}
	
	public boolean isUdf()
	{
		return isUdf;
	}
	
	public void setUdf(boolean isUdf)
	{
		this.isUdf = isUdf;
	}
	
	/**
	 * Falls back to the display name only when no description is attached, as with the name-only
	 * probe nodes the selection listener builds.
	 */
	public String getNodeKey() 
	{
		if(configDescription != null)
		{
			return configDescription.getKey();
		}
		else
		{
			return nodeName;
		}
	}

	public Object getKey() 
	{
		return nodeName;
	}
	
	public String toString()
	{
		return nodeName;
	}

}
