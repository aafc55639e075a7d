/*
 * Carries configs that met an error, using source.toString() as the source id, so source must not
 * be null. ConfigNotifier.handleConfigEvent has no branch for this type.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * Config event generated for an error condition on the given configs.
 *
 */
public class ErrorConfigEvent extends ConfigEvent {

	private static final long serialVersionUID = 1L;
	
	private Set<Config> configs;

	
    public ErrorConfigEvent(Object source,Config config) {
        
        // The single-config form wraps the config in a one-element set and uses its key as the
        // path.
        this(source.toString(),getConfigSet(config),config.getKey());
    }
	
    
    public ErrorConfigEvent(Object source,Set<Config> configs) {
        
        this(source,configs,"");
    }
    
	public ErrorConfigEvent(Object source,Set<Config> configs,String path) {
		
		super(source.toString(),path);
		
		this.configs = configs;
		
	}

    public Set<Config> getConfigs() {
        return configs;
    }
	
	private static Set<Config> getConfigSet(Config config) {
	    
	    Set<Config> configs = new HashSet();
	    configs.add(config);
	    return configs;
	    
	}
}
