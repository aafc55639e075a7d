/*
 * Holds the old and new ConfigPath of a renamed config. The event path is the old path's
 * description path, so listeners registered there receive it through configRenamed.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.ConfigPath;

/**
 * Defines the RenameConfigEvent which indicates a Config has been
 * renamed.
 *
 */
public class RenameConfigEvent extends ConfigEvent {

    private static final long serialVersionUID = 1L;

    private ConfigPath oldPath;

    private ConfigPath newPath;

    public RenameConfigEvent(String sourceId,ConfigPath oldPath, ConfigPath newPath) {

        super(sourceId,oldPath.getConfigDescriptionPath());

        this.oldPath = oldPath;

        this.newPath = newPath;

    }

    public ConfigPath getOldPath() {
        return oldPath;
    }

    public ConfigPath getNewPath() {
        return this.newPath;
    }
}
