package com.aldavio.config;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Selects stored config objects: one config type and the ids (names) wanted of it.
 */
public class ConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    private final String[] ids;

    public ConfigInfo(String type, String[] ids) {
        this.type = type;
        this.ids = ids == null ? new String[0] : ids.clone();
    }

    public String getType() {
        return type;
    }

    public String[] getIds() {
        return ids.clone();
    }

    @Override
    public String toString() {
        return type + Arrays.toString(ids);
    }
}
