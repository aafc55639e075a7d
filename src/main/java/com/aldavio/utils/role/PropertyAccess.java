package com.aldavio.utils.role;

import com.aldavio.utils.role.PluginAccessManager.Permission;

import java.util.HashMap;
import java.util.Map;

/**
 * The show (WRITE) or hide (NOACCESS) rule of one plugin property for each role.
 */
public class PropertyAccess {

    private final String propertyKey;

    private final Map<Role, Permission> rolePermissionMap;

    public PropertyAccess(String propertyKey) {
        this(propertyKey, new HashMap<Role, Permission>());
    }

    /**
     * Keeps the given map itself (not a copy).
     */
    public PropertyAccess(String propertyKey, Map<Role, Permission> rolePermissionMap) {
        this.propertyKey = propertyKey;
        this.rolePermissionMap = rolePermissionMap != null ? rolePermissionMap : new HashMap<Role, Permission>();
    }

    public void addRolePermission(Role role, Permission permission) {
        rolePermissionMap.put(role, permission);
    }

    /**
     * Gives the role the rule of the default role "*", if "*" has one for this property.
     */
    public void addDefaultToRolePermission(Role role) {
        Permission defaultPermission = rolePermissionMap.get(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
        if (defaultPermission != null) {
            rolePermissionMap.put(role, defaultPermission);
        }
    }

    /**
     * The live role to rule map.
     */
    public Map<Role, Permission> getRolePermissionMap() {
        return rolePermissionMap;
    }

    /**
     * The role's rule, or null when the role has none.
     */
    public Permission getPermission(Role role) {
        return rolePermissionMap.get(role);
    }

    @Override
    public String toString() {
        return propertyKey + rolePermissionMap;
    }
}
