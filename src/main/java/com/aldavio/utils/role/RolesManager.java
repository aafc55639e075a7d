package com.aldavio.utils.role;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The roles known to the system. They are the names held in the "Roles" child of the "/Roles"
 * config; until that config exists the built-in default roles stand for it.
 */
public class RolesManager {

    private static final String CLASS_NAME = RolesManager.class.getName();

    private static final String ROLES_CONFIG_KEY = "/Roles";

    private static final String ROLES_CHILD_KEY = "Roles";

    /**
     * The built-in roles. Their names match the role names used by the admin services'
     * RolesAllowed annotations.
     */
    public static final class DefaultRoles {
        public static final Role SUPER_ADMIN_ROLE = new Role("SUPER ADMIN");
        public static final Role ADMIN_ROLE = new Role("ADMIN");
        public static final Role RESTRICTED_ADMIN_ROLE = new Role("RESTRICTED ADMIN");
        public static final Role TRADER_ROLE = new Role("TRADER");

        private DefaultRoles() {
        }
    }

    private static final List<Role> DEFAULT_ROLES = Collections.unmodifiableList(Arrays.asList(
            DefaultRoles.SUPER_ADMIN_ROLE, DefaultRoles.ADMIN_ROLE, DefaultRoles.RESTRICTED_ADMIN_ROLE,
            DefaultRoles.TRADER_ROLE));

    private static final RolesManager INSTANCE = new RolesManager();

    private RolesManager() {
    }

    public static RolesManager getInstance() {
        return INSTANCE;
    }

    /**
     * All configured roles, without the plugin default role "*". Returns the default roles when no
     * role list is stored yet. The list is a fresh copy that callers may change.
     */
    public List<Role> getRoles() {
        List<Role> roles = new ArrayList<Role>();
        List<String> names = loadRoleNames();
        if (names == null) {
            roles.addAll(DEFAULT_ROLES);
            return roles;
        }
        for (String name : names) {
            if (name == null || name.trim().isEmpty()
                    || PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE.getName().equals(name)) {
                continue;
            }
            Role role = new Role(name);
            if (!roles.contains(role)) {
                roles.add(role);
            }
        }
        return roles;
    }

    /**
     * The names of {@link #getRoles()}, as a fresh list.
     */
    public List<String> getRolesName() {
        List<String> names = new ArrayList<String>();
        for (Role role : getRoles()) {
            names.add(role.getName());
        }
        return names;
    }

    /**
     * The names of the built-in roles, as a fresh list.
     */
    public static List<String> getDefaultRoleNames() {
        List<String> names = new ArrayList<String>();
        for (Role role : DEFAULT_ROLES) {
            names.add(role.getName());
        }
        return names;
    }

    /**
     * The built-in roles (read-only).
     */
    public static Collection<Role> getDefaultRoles() {
        return DEFAULT_ROLES;
    }

    /**
     * The stored role names, or null when "/Roles" (or its role list) does not exist or cannot be
     * read.
     */
    @SuppressWarnings("unchecked")
    private List<String> loadRoleNames() {
        try {
            Config rolesConfig = ConfigManagerFactory.getInstance().getConfigManager().loadSingleInstanceConfig(ROLES_CONFIG_KEY);
            if (rolesConfig == null) {
                Log.info(CLASS_NAME, "loadRoleNames", ROLES_CONFIG_KEY + " not stored yet, using the default roles");
                return null;
            }
            Config rolesChild = rolesConfig.getChild(ROLES_CHILD_KEY);
            if (rolesChild == null || !(rolesChild.getValue() instanceof List)) {
                Log.notice(CLASS_NAME, "loadRoleNames", ROLES_CONFIG_KEY + " holds no role list, using the default roles");
                return null;
            }
            return new ArrayList<String>((List<String>) rolesChild.getValue());
        } catch (Exception e) {
            Log.error(CLASS_NAME, "loadRoleNames", "Failed loading " + ROLES_CONFIG_KEY + ", using the default roles", e);
            return null;
        }
    }
}
