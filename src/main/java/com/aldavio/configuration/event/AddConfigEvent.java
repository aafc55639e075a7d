/*
 * Carries a newly added Config with its parent Config and ConfigDescription. The source id and
 * path come from the new config's id and key, so newConfig must not be null.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;

public class AddConfigEvent extends ConfigEvent {

    private static final long serialVersionUID = 1L;

    private Config newConfig;

    private Config parentConfig;
    
    private ConfigDescription configDescription;
    
    public AddConfigEvent(Config newConfig,Config parentConfig,ConfigDescription configDescription) {
        
        super(newConfig.getId(),newConfig.getKey());
        this.newConfig = newConfig;
        this.parentConfig = parentConfig;
        this.configDescription =configDescription;
    }

    public Config getNewConfig() {
        return newConfig;
    }

    public Config getParentConfig() {
        return parentConfig;
    }
    
    public ConfigDescription getConfigDescription() {
    	return configDescription;
    }
}
