package com.aldavio.utils.role;

import com.aldavio.utils.role.PluginAccessManager.Permission;

import java.util.HashMap;
import java.util.Map;

/**
 * One plugin's access rules: the permission of each role, plus the show/hide rules of its single
 * properties.
 */
public class PluginAccess {

    private final String pluginName;

    private final String displayName;

    private final Map<Role, Permission> rolePermissionMap;

    private Map<String, PropertyAccess> propAccessMap = new HashMap<String, PropertyAccess>();

    /**
     * Keeps the given map itself (not a copy): later changes to it are this plugin's rules.
     */
    public PluginAccess(String pluginClassName, String displayName, Map<Role, Permission> rolePermissionMap) {
        this.pluginName = pluginClassName;
        this.displayName = displayName;
        this.rolePermissionMap = rolePermissionMap != null ? rolePermissionMap : new HashMap<Role, Permission>();
    }

    /**
     * The plugin's class name.
     */
    public String getPluginName() {
        return pluginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The live role to permission map.
     */
    public Map<Role, Permission> getRolePermissionMap() {
        return rolePermissionMap;
    }

    /**
     * The role's permission, or null when the role has none.
     */
    public Permission getPermission(Role role) {
        return rolePermissionMap.get(role);
    }

    public void addRolePermission(Role role, Permission permission) {
        rolePermissionMap.put(role, permission);
    }

    /**
     * Property key to its rules; empty, never null, when the plugin has none.
     */
    public Map<String, PropertyAccess> getPropAccessMap() {
        return propAccessMap;
    }

    public void setPropAccessMap(Map<String, PropertyAccess> propAccessMap) {
        this.propAccessMap = propAccessMap != null ? propAccessMap : new HashMap<String, PropertyAccess>();
    }

    @Override
    public String toString() {
        return pluginName + rolePermissionMap;
    }
}
