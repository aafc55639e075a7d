package com.indigo.utils.properties.configuration;

/**
 * How one configuration property is handled: its key, the type of its value and whether the
 * value is kept obfuscated (encrypted, never shown). Two instances are equal when their keys are.
 */
public class PropertyConfiguration {

    private final String key;

    private final Class<?> type;

    private final boolean obfuscate;

    public PropertyConfiguration(String key, Class<?> type, boolean obfuscate) {
        this.key = key;
        this.type = type;
        this.obfuscate = obfuscate;
    }

    public String getKey() {
        return key;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isObfuscate() {
        return obfuscate;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PropertyConfiguration && key.equals(((PropertyConfiguration) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
