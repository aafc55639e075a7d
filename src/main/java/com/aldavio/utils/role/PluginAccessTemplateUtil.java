package com.aldavio.utils.role;

import com.aldavio.utils.role.PluginAccessManager.Permission;
import com.aldavio.utils.role.PluginAccessManager.PluginDefaultRoles;

import java.util.HashMap;
import java.util.Map;

/**
 * Ready-made default permission maps for plugins. Each call returns a new map that the caller may
 * change.
 */
public class PluginAccessTemplateUtil {

    private PluginAccessTemplateUtil() {
    }

    /**
     * Only super admins and admins may use the plugin.
     */
    public static Map<Role, Permission> getAdimOnlyPluginTemplate() {
        Map<Role, Permission> template = new HashMap<Role, Permission>();
        template.put(PluginDefaultRoles.SUPER_ADMIN_ROLE, Permission.WRITE);
        template.put(PluginDefaultRoles.ADMIN_ROLE, Permission.WRITE);
        template.put(PluginDefaultRoles.RESTRICTED_ADMIN_ROLE, Permission.NOACCESS);
        template.put(PluginDefaultRoles.TRADER_ROLE, Permission.NOACCESS);
        template.put(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE, Permission.NOACCESS);
        return template;
    }

    /**
     * All admin roles, the restricted admin included, may use the plugin; other roles may not.
     */
    public static Map<Role, Permission> getAdimPluginTemplate() {
        Map<Role, Permission> template = new HashMap<Role, Permission>();
        template.put(PluginDefaultRoles.SUPER_ADMIN_ROLE, Permission.WRITE);
        template.put(PluginDefaultRoles.ADMIN_ROLE, Permission.WRITE);
        template.put(PluginDefaultRoles.RESTRICTED_ADMIN_ROLE, Permission.WRITE);
        template.put(PluginDefaultRoles.TRADER_ROLE, Permission.NOACCESS);
        template.put(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE, Permission.NOACCESS);
        return template;
    }
}
