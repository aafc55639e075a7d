/*
 * Config listener that keeps the configs found under one reference path; setReferenceMap replaces
 * that set and addReferences merges into it.
 */
package com.aldavio.configuration.reference;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.event.ConfigListener;

import java.util.Collection;

public interface IReferenceHolder extends ConfigListener
{
	
	public String getReferencePath();
	
	public void setReferenceMap(Collection<Config> configs);
    
    public void addReferences(Collection<Config> configs);

}
