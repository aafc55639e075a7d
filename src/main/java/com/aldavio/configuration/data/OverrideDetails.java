/*
 * Names the users or groups that a config override applies to, tagged by an OvverideType.
 */
package com.aldavio.configuration.data;

import java.util.HashSet;
import java.util.Set;

/** This is used to hold the override details of Configs.**/
public class OverrideDetails
{
	private OvverideType type;
	private Set<String> names;

	public OverrideDetails(OvverideType type, String name)
	{
		// A single name is wrapped in a fresh one-element HashSet.
		this(type, getNames(name));
	}

	public OverrideDetails(OvverideType type, Set<String> names)
	{
		this.type = type;
		// The given set is stored as passed, so later changes made by the caller show through
		// getNames.
		this.names = names;
	}

	public OvverideType getType()
	{
		return this.type;
	}

	public Set<String> getNames()
	{
		return this.names;
	}

	public boolean isGroup()
	{
		// Both isGroup and isUser are false when type is null.
		return OvverideType.GROUP.equals(this.type);
	}

	public boolean isUser()
	{
		return OvverideType.USER.equals(this.type);
	}

	public enum OvverideType {GROUP,USER};

	private static Set<String> getNames(String name)
	{
		Set<String> names = new HashSet<String>();
		names.add(name);
		return names;
	}


	@Override
	public String toString()
	{
		return " Override Type - " + this.type + " | names: " + this.names;
	}
}
