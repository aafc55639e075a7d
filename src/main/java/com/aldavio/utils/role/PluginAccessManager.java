package com.aldavio.utils.role;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.GenericPluginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers what the current user may do with a plugin (config descriptor) and with its single
 * properties. The rules are the rows of the "Plugin Access Configuration" table of the "/Roles"
 * config; a plugin that has no rows there yet gets its class defaults.
 */
public class PluginAccessManager {

    private static final String CLASS_NAME = PluginAccessManager.class.getName();

    /**
     * How long a loaded access table is reused. Loading the descriptors asks for every plugin and
     * every property in a row, so the table is read once for such a burst and not once per
     * question.
     */
    private static final long TABLE_REUSE_MILLIS = 5000L;

    /**
     * Access levels, lowest first: the order ranks them (WRITE over READ over NOACCESS) and is
     * the order the editors offer them in. The names are stored as text in the roles table.
     */
    public enum Permission {
        NOACCESS, READ, WRITE
    }

    /**
     * The roles a plugin's access table has rows for. DEFAULT_PLUGIN_ROLE ("*") holds the
     * permission given to roles that have no row of their own.
     */
    public static final class PluginDefaultRoles {
        public static final Role SUPER_ADMIN_ROLE = RolesManager.DefaultRoles.SUPER_ADMIN_ROLE;
        public static final Role ADMIN_ROLE = RolesManager.DefaultRoles.ADMIN_ROLE;
        public static final Role RESTRICTED_ADMIN_ROLE = RolesManager.DefaultRoles.RESTRICTED_ADMIN_ROLE;
        public static final Role TRADER_ROLE = RolesManager.DefaultRoles.TRADER_ROLE;
        public static final Role DEFAULT_PLUGIN_ROLE = new Role("*");

        private PluginDefaultRoles() {
        }
    }

    private static final PluginAccessManager INSTANCE = new PluginAccessManager();

    private Map<String, PluginAccess> pluginAccessMap;

    private long pluginAccessMapLoadTime;

    private PluginAccessManager() {
    }

    public static PluginAccessManager getInstance() {
        return INSTANCE;
    }

    /**
     * The current user's permission for the config descriptor with this class name: the highest
     * one over the user's roles. Null when none of the user's roles has a permission.
     */
    public Permission getPermissionForConfigDescriptors(String configDescriptorClassName) {
        return getPermission(configDescriptorClassName, GenericPluginUtils.getPluginClass(configDescriptorClassName));
    }

    /**
     * Same as {@link #getPermissionForConfigDescriptors(String)} for a loaded plugin class.
     */
    public Permission getPermissionForUser(Class<?> pluginClass) {
        return getPermission(pluginClass.getName(), pluginClass);
    }

    /**
     * The current user's show/hide rule for one property of the config descriptor: WRITE when one
     * of the user's roles shows it, NOACCESS when the user's roles hide it, null when there is no
     * rule (and always for a super admin, whose properties are never hidden).
     */
    public Permission getPropPermissionForConfigDescriptors(String configDescriptorClassName, String propertyKey) {
        PluginAccess pluginAccess = getPluginAccessMap().get(configDescriptorClassName);
        if (pluginAccess == null) {
            return null;
        }
        PropertyAccess propertyAccess = pluginAccess.getPropAccessMap().get(propertyKey);
        if (propertyAccess == null) {
            return null;
        }

        List<Role> userRoles = getCurrentUserRoles();
        if (userRoles.contains(PluginDefaultRoles.SUPER_ADMIN_ROLE)) {
            return null;
        }

        boolean hidden = false;
        for (Role role : userRoles) {
            Permission permission = propertyAccess.getPermission(role);
            if (permission == null) {
                permission = propertyAccess.getPermission(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
            }
            if (permission == Permission.WRITE) {
                return Permission.WRITE;
            }
            if (permission == Permission.NOACCESS) {
                hidden = true;
            }
        }
        return hidden ? Permission.NOACCESS : null;
    }

    private Permission getPermission(String pluginClassName, Class<?> pluginClass) {
        Map<Role, Permission> rolePermissionMap;
        PluginAccess pluginAccess = getPluginAccessMap().get(pluginClassName);
        if (pluginAccess != null) {
            rolePermissionMap = pluginAccess.getRolePermissionMap();
        } else {
            rolePermissionMap = getClassDefaultPermissions(pluginClassName, pluginClass);
        }

        Permission highest = null;
        for (Role role : getCurrentUserRoles()) {
            Permission permission = rolePermissionMap.get(role);
            if (permission == null) {
                permission = rolePermissionMap.get(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
            }
            if (permission != null && (highest == null || permission.compareTo(highest) > 0)) {
                highest = permission;
            }
        }
        return highest;
    }

    /**
     * Defaults for a plugin without table rows, in the order the roles table itself is built: the
     * plugin's own defaults, then the built-in defaults of the known descriptors, then the
     * admin-only template.
     */
    private Map<Role, Permission> getClassDefaultPermissions(String pluginClassName, Class<?> pluginClass) {
        Map<Role, Permission> defaults = null;
        if (pluginClass != null && IAccessControlPlugin.class.isAssignableFrom(pluginClass)) {
            try {
                defaults = ((IAccessControlPlugin) pluginClass.newInstance()).getDefaultAccessLevels();
            } catch (Throwable e) {
                Log.notice(CLASS_NAME, "getClassDefaultPermissions", "Unable to initialize " + pluginClassName);
            }
        } else if (GenericPluginUtils.isDefaultPermissionConfigDescriptor(pluginClassName)) {
            defaults = GenericPluginUtils.getDefaultPermissionsMap().get(pluginClassName);
        } else {
            defaults = PluginAccessTemplateUtil.getAdimOnlyPluginTemplate();
        }
        if (defaults == null) {
            defaults = Collections.emptyMap();
        }
        return defaults;
    }

    private synchronized Map<String, PluginAccess> getPluginAccessMap() {
        long now = System.currentTimeMillis();
        if (pluginAccessMap != null && now - pluginAccessMapLoadTime < TABLE_REUSE_MILLIS) {
            return pluginAccessMap;
        }
        Map<String, PluginAccess> accessMap;
        try {
            Config tableConfig = GenericPluginUtils.getPluginAccessTableConfig();
            accessMap = GenericPluginUtils.buildPlugAccessMap(tableConfig);
        } catch (Exception e) {
            Log.error(CLASS_NAME, "getPluginAccessMap", "Failed reading the plugin access table", e);
            accessMap = new HashMap<String, PluginAccess>();
        }
        pluginAccessMap = accessMap;
        pluginAccessMapLoadTime = now;
        return pluginAccessMap;
    }

    /**
     * The roles of the logged-in user. A super admin (including the "aldavio" session user) always
     * has the SUPER ADMIN role.
     */
    private List<Role> getCurrentUserRoles() {
        List<Role> roles = new ArrayList<Role>();
        try {
            List<String> roleNames = ConfigHelper.getUserRoles();
            if (roleNames != null) {
                for (String roleName : roleNames) {
                    roles.add(new Role(roleName));
                }
            }
            if (ConfigHelper.isSuperAdmin() && !roles.contains(PluginDefaultRoles.SUPER_ADMIN_ROLE)) {
                roles.add(PluginDefaultRoles.SUPER_ADMIN_ROLE);
            }
        } catch (RuntimeException e) {
            Log.error(CLASS_NAME, "getCurrentUserRoles", "Failed reading the user's roles", e);
        }
        return roles;
    }
}
