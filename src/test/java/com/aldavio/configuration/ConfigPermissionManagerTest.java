/*
 * Checks ConfigPermissionManager.hasPermissionsToSave on configs built in memory, with no
 * database. Every test starts as a user with roles TRADER and VIEWER, and CONFIG_PERMISSION_GROUP
 * goes back to CLIENT after each test. One test walks the decision levels in order; the other
 * covers the admin overrides, by permission group and by role.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Permissions.PERMISSION;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.utils.properties.PropertyFile;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J50: who may save a config. The user's own permission decides first, then the union of the user's roles, then the
 * configured permission group, then GLOBAL; a parent is saveable when any child is; admins and the ADMIN permission
 * group may save anything.
 */
class ConfigPermissionManagerTest {

    @BeforeEach
    void aTrader() {
        // Roles live in ConfigHelper's static state, so each test sets them afresh.
        ConfigHelper.setUserRoles(List.of("TRADER", "VIEWER"));
    }

    @AfterEach
    void clientGroup() {
        // Undoes the admin group that adminsAndTheAdminPermissionGroupMaySaveAnything sets, so it
        // cannot leak into the other test.
        PropertyFile.getInstance().setProperty("CONFIG_PERMISSION_GROUP", "CLIENT");
    }

    @Test
    void theFirstLevelThatGrantsOrDeniesDecides() {
        Config userDenied = config("a");
        userDenied.addUserPermissions("u1", PERMISSION.READ);
        userDenied.addRolesPermissions("TRADER", PERMISSION.MODIFY);
        assertFalse(ConfigPermissionManager.hasPermissionsToSave("u1", userDenied), "the user's own READ wins over the role");
        assertTrue(ConfigPermissionManager.hasPermissionsToSave("u2", userDenied), "another user goes by the role");

        Config roles = config("b");
        roles.addRolesPermissions("TRADER", PERMISSION.NO_ACCESS);
        roles.addRolesPermissions("VIEWER", PERMISSION.MODIFY);
        roles.addGroupPermissions("GLOBAL", PERMISSION.NO_ACCESS);
        assertTrue(ConfigPermissionManager.hasPermissionsToSave("u1", roles), "a grant from any role wins within the roles");

        Config group = config("c");
        group.addGroupPermissions("CLIENT", PERMISSION.READ);
        group.addGroupPermissions("GLOBAL", PERMISSION.ALL_ACCESS);
        // With CLIENT as the configured group, its READ is reached before GLOBAL's ALL_ACCESS and
        // denies the save.
        assertFalse(ConfigPermissionManager.hasPermissionsToSave("u1", group), "the configured group before GLOBAL");

        Config global = config("d");
        global.addGroupPermissions("GLOBAL", PERMISSION.ALL_ACCESS);
        assertTrue(ConfigPermissionManager.hasPermissionsToSave("u1", global));
        assertFalse(ConfigPermissionManager.hasPermissionsToSave("u1", config("e")), "nothing granted, nothing saved");

        Config parent = config("f");
        parent.addUserPermissions("u1", PERMISSION.READ);
        Config child = config("g");
        child.addUserPermissions("u1", PERMISSION.MODIFY);
        parent.addChild(child);
        assertTrue(ConfigPermissionManager.hasPermissionsToSave("u1", parent), "a saveable child makes the parent saveable");
    }

    @Test
    void adminsAndTheAdminPermissionGroupMaySaveAnything() {
        Config denied = config("a");
        denied.addUserPermissions("u1", PERMISSION.NO_ACCESS);
        // With roles TRADER and VIEWER and group CLIENT, admin mode is off.
        assertFalse(ConfigPermissionManager.isAdminMode());

        // Setting the group to admin turns admin mode on and overrides the user's own NO_ACCESS.
        PropertyFile.getInstance().setProperty("CONFIG_PERMISSION_GROUP", "admin");
        assertTrue(ConfigPermissionManager.isAdminMode());
        assertTrue(ConfigPermissionManager.hasPermissionsToSave("u1", denied));

        PropertyFile.getInstance().setProperty("CONFIG_PERMISSION_GROUP", "CLIENT");
        // Back on CLIENT, the ADMIN role alone overrides the same denial.
        ConfigHelper.setUserRoles(List.of("ADMIN"));
        assertTrue(ConfigPermissionManager.hasPermissionsToSave("u1", denied));
    }

    /**
     * A bare config with key "/Permission Test/" plus the key and the key as id, e.g. config("a")
     * gives key "/Permission Test/a" and id "a".
     */
    private static Config config(String key) {
        Config config = new Config();
        config.setKey("/Permission Test/" + key);
        config.setId(key);
        return config;
    }
}
