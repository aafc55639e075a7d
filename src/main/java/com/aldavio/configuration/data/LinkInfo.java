/*
 * Serializable record of one link: the target path, an optional property, whether the value is
 * linked directly, and an optional link behaviour. Values are set at construction, and only
 * getters are offered.
 */
package com.aldavio.configuration.data;

import com.aldavio.configuration.reference.ILinkBehaviour;

import java.io.Serializable;

/**
 * This is used to populate the specific link related infortmation.
 * 
 * Links can be reference links and value links. The derivation of the target value depends on the Link Behaviour.
 * 
 * See com.aldavio.configuration.reference.ILinkBehaviour
 */
public class LinkInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String linkPath;
	private String instanceName;
	private String property;
	private String backLink;
	/**
	 * Stays true for the no-argument constructor and for every constructor that does not take the
	 * flag.
	 */
	private boolean directValueLink = true;// default is direct
	private ILinkBehaviour linkBehaviour;
	
	

	public LinkInfo()
	{

	}

	public LinkInfo(String linkPath)
	{
		this(linkPath, null);
	}

	public LinkInfo(String linkPath, String property)
	{
		this(linkPath, property, true);
	}

	public LinkInfo(String linkPath, boolean directValueLink)
	{
		this(linkPath, null, directValueLink);
	}
	
	public LinkInfo(String linkPath, String property, boolean directValueLink)
	{
		this(linkPath, property, directValueLink, null);
	}
	
	/**
	 * Every constructor that takes arguments ends up here. Property and linkBehaviour default to
	 * null when not given.
	 */
	public LinkInfo(String linkPath, String property, boolean directValueLink, ILinkBehaviour linkBehaviour)
	{
		this.linkPath = linkPath;
		this.property = property;
		this.directValueLink = directValueLink;
		this.linkBehaviour = linkBehaviour;
	}
	

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getProperty()
	{
		return property;
	}

	public String getLinkPath()
	{
		return linkPath;
	}

	public String getBackLink()
	{
		return backLink;
	}

	public boolean isDirectValueLink()
	{
		return directValueLink;
	}
	
	public ILinkBehaviour getLinkBehaviour()
	{
		return linkBehaviour;
	}

	@Override
	public String toString()
	{
		// instanceName, backLink and the behaviour are left out of the text.
		return "Link Info : path=" + linkPath + "; property=" + property + "; isDirect=" + directValueLink ;

	}

}
