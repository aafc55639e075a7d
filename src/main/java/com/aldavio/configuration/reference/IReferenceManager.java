/*
 * Registry of reference holders by path: registers and unregisters holders, fills every holder on
 * a path with a collection of configs, and adds one loaded config to the matching holders.
 */
package com.aldavio.configuration.reference;

import com.aldavio.configuration.Config;

import java.util.Collection;

public interface IReferenceManager
{
    
    public void registerReferenceHolder(IReferenceHolder referenceHolder) throws Exception;
    
    public void unregisterReferenceHolder(IReferenceHolder referenceHolder) throws Exception;
    
    public void populateReferenceHolder(String path, Collection<Config> configs) throws Exception;
    
    public void configLoaded(Config config) throws Exception;

}
