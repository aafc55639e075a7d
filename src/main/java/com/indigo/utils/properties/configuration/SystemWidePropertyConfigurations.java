package com.indigo.utils.properties.configuration;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The catalogue of the system-wide properties: the server properties that hold for the whole
 * installation and live in the system-wide configuration.
 */
public final class SystemWidePropertyConfigurations {

    /** The system-wide properties, with the type of their values and whether they are obfuscated. */
    public enum SYSTEMWIDE_PROPERTY {
        TradeDBPwd("TradeDBPwd", String.class, true),
        SMFDBPwd("SMFDBPwd", String.class, true),
        FIX_MSG_CACHE("FIX_MSG_CACHE", Boolean.class, false);

        private final String key;
        private final Class<?> type;
        private final boolean obfuscate;

        SYSTEMWIDE_PROPERTY(String key, Class<?> type, boolean obfuscate) {
            this.key = key;
            this.type = type;
            this.obfuscate = obfuscate;
        }

        public String getKey() {
            return key;
        }
    }

    private static final SystemWidePropertyConfigurations INSTANCE = new SystemWidePropertyConfigurations();

    private final Set<PropertyConfiguration> configurations;

    private SystemWidePropertyConfigurations() {
        Set<PropertyConfiguration> set = new LinkedHashSet<>();
        for (SYSTEMWIDE_PROPERTY p : SYSTEMWIDE_PROPERTY.values()) {
            set.add(new PropertyConfiguration(p.key, p.type, p.obfuscate));
        }
        configurations = Collections.unmodifiableSet(set);
    }

    public static SystemWidePropertyConfigurations getInstance() {
        return INSTANCE;
    }

    /** @return one configuration per system-wide property (read-only) */
    public Set<PropertyConfiguration> getPropertyConfigurations() {
        return configurations;
    }
}
