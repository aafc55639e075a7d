package com.aldavio.configuration.ui;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;

import java.util.EventObject;
import java.util.Set;

/**
 * An ConfigSelectionEvent is sent when the user selects a configuration
 * or set of configurations.
 */
public class ConfigSelectionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * A copy of the source kept alongside the inherited one. getSource() returns this field.
     */
    private Object source;
    private ConfigDescription configDescription;
    private Set<Config> selectedConfigs;

    /**
     * Constructor for initializing config selection
     * @param source
     * @param configDescription
     * @param selectedConfigs
     */
    public ConfigSelectionEvent(Object source,
                                ConfigDescription configDescription,
                                Set<Config> selectedConfigs) {
        super(source);
        this.source = source;
        this.configDescription = configDescription;
        // The set is stored as given, not copied, so later changes made through the caller's
        // reference show in getSelectedConfigs().
        this.selectedConfigs = selectedConfigs;
    }

    /**
     * Returns config description
     * @return configDescription
     */
    public ConfigDescription getConfigDescription() {
        return configDescription;
    }

    /**
     * Returns set of selected configurations
     * @return selectedConfigs
     */
    public Set<Config> getSelectedConfigs() {
        return selectedConfigs;
    }

    /**
     * Returns the source object
     * @return source
     */
    public Object getSource() {
        return source;
    }

}
