package com.aldavio.configuration.data;

import static com.aldavio.configuration.Permissions.PERMISSION.ALL_ACCESS;
import static com.aldavio.configuration.Permissions.PERMISSION.READ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loading the descriptions for the session user (J16): each descriptor's plugin access for the user's roles — the
 * highest over his roles, a role without its own row taking the "*" row — decides whether its descriptions are
 * loaded at all and what the user may do with them.
 */
class ConfigDescriptionCollectionTest {

    @BeforeAll
    static void configStore() throws Exception {
        TestDatabase.reset();
        EmbeddedConfigGUI.configManager();
    }

    @Test
    void eachDescriptorIsLoadedWithTheHighestAccessOfTheUsersRoles() throws Exception {
        ConfigDescriptionCollection trader = load("ann", "TRADER");
        assertEquals(Set.of(READ), trader.lookupByConfigKey("/Destination").getPermissions("ann", false));
        assertNull(trader.lookupByConfigKey("/Roles"), "no access to roles, so not loaded");

        ConfigDescriptionCollection traderAndAuditor = load("ben", "TRADER", "AUDITOR");
        assertEquals(Set.of(ALL_ACCESS), traderAndAuditor.lookupByConfigKey("/Destination").getPermissions("ben", false),
                "a role without a row of its own takes the '*' row, and the higher access wins");
        assertNull(traderAndAuditor.lookupByConfigKey("/Roles"));
        assertNull(traderAndAuditor.lookupByConfigKey("/Administration/Admin Roles"), "admin-only descriptors by default");
    }

    private static ConfigDescriptionCollection load(String user, String... roles) throws Exception {
        ConfigHelper.setCurrentUser(user);
        ConfigHelper.setUserRoles(List.of(roles));
        ConfigDescriptionCollection collection = new ConfigDescriptionCollection();
        collection.load();
        return collection;
    }
}
