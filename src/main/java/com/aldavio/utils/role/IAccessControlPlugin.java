package com.aldavio.utils.role;

import java.util.Map;

/**
 * A plugin (usually a config descriptor) that brings its own default role permissions, used when
 * it is first added to the roles table.
 */
public interface IAccessControlPlugin {

    Map<Role, PluginAccessManager.Permission> getDefaultAccessLevels();
}
