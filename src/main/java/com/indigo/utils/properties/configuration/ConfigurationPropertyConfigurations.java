package com.indigo.utils.properties.configuration;

/**
 * The properties that tune the configuration management itself.
 */
public final class ConfigurationPropertyConfigurations {

    public enum CONFIGURATION_PROPERTY {
        /** Log calls over RMI that are made on the event dispatch thread. */
        LOG_EDT_VIOLATION_ON_RMI("LOG_EDT_VIOLATION_ON_RMI");

        private final String key;

        CONFIGURATION_PROPERTY(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private ConfigurationPropertyConfigurations() {
    }
}
