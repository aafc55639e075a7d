/*
 * Carries the configs from a create or update. ConfigNotifier passes it to listeners through
 * configSaved.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines the SaveConfigEvent event which is generated upon a
 * Config create or update. 
 *
 */
public class SaveConfigEvent extends ConfigEvent {
    
    private static final long serialVersionUID = 1L;

    private Set<Config> configs;

    public SaveConfigEvent(String sourceId,Config config) {

        // Wraps the single config in a new one-element HashSet.
        this(sourceId,getConfigs(config));
    }

    public SaveConfigEvent(String sourceId,Set<Config> configs) {

        // An empty path limits path-specific delivery to listeners registered under the empty
        // path.
        this(sourceId,configs,"");
    }

    public SaveConfigEvent(String sourceId,Set<Config> configs,String path) {

        super(sourceId,path);

        this.configs = configs;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<Config> getConfigs() {
        return configs;
    }

    private static Set<Config> getConfigs(Config config) {

        Set<Config> configs = new HashSet();
        configs.add(config);
        return configs;

    }



}
