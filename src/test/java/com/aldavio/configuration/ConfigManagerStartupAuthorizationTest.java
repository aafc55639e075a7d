/*
 * Checks the role gate of the start-up load: with TRADER as the only role, start throws
 * UserReportableException; adding RESTRICTED ADMIN lets the same user start, and the loaded
 * description collection then gives ann only READ on /Destination, holds /Properties/Client and
 * leaves out /Roles.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.exception.UserReportableException;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The start-up load of the Config Management GUI (J16) refuses a user whose only role is TRADER. */
class ConfigManagerStartupAuthorizationTest {

    @Test
    void onlyATraderWithNoOtherRoleIsRefused() throws Exception {
        TestDatabase.reset();
        IConfigManager configManager = EmbeddedConfigGUI.configManager();

        // Roles are held in ConfigHelper's static state and set before each start, so the refused
        // start sees TRADER alone.
        ConfigHelper.setUserRoles(List.of("TRADER"));
        UserReportableException refused = assertThrows(UserReportableException.class,
                () -> ConfigManagerStartup.getInstance().start(configManager, "ann"));
        assertEquals("Unauthorized user. Trader role not permissioned to launch Config Management", refused.getMessage());

        // Any second role besides TRADER lifts the refusal; the checks below show what this
        // combination loads.
        ConfigHelper.setUserRoles(List.of("TRADER", "RESTRICTED ADMIN"));
        ConfigHelper.setCurrentUser("ann");
        ConfigManagerStartup.getInstance().start(configManager, "ann");
        ConfigDescriptionCollection loaded = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();
        assertEquals(Set.of(Permissions.PERMISSION.READ), loaded.lookupByConfigKey("/Destination").getPermissions("ann", true));
        assertNotNull(loaded.lookupByConfigKey("/Properties/Client"));
        assertNull(loaded.lookupByConfigKey("/Roles"));
    }
}
