/*
 * Pairs a property name with a type kept as a plain string.
 */
package com.aldavio.configuration.data;

import java.io.Serializable;

public class RequestProperty implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String type;
	private String property;
	public static enum TYPE {SYSTEM, CONTEXT};
	public RequestProperty(String property)
	{
		// The one-argument form stores the type as "SYSTEM", the enum constant's name.
		this(property, TYPE.SYSTEM.name());
	}
	
	public RequestProperty(String property, String type)
	{
		this.property = property;
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public String getProperty() 
	{
		return this.property;
	}

}
