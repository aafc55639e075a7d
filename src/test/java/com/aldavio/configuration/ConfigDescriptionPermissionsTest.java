/*
 * Builds a /Venues description with two children, sets the client's roles through ConfigHelper,
 * and checks the order in which getPermissions decides. A user's role permissions are united, and
 * the user's own entry replaces them. A child with nothing set gives null unless the lookup may
 * climb to its parent. An ADMIN role gives ALL_ACCESS ahead of groups and parents, but not ahead
 * of the user's own entry. The roles are static client state, so each check depends on the
 * setUserRoles call made before it.
 */
package com.aldavio.configuration;

import static com.aldavio.configuration.Permissions.PERMISSION.ALL_ACCESS;
import static com.aldavio.configuration.Permissions.PERMISSION.CREATE;
import static com.aldavio.configuration.Permissions.PERMISSION.MODIFY;
import static com.aldavio.configuration.Permissions.PERMISSION.NO_ACCESS;
import static com.aldavio.configuration.Permissions.PERMISSION.READ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aldavio.configuration.util.ConfigHelper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The order in which a description's permissions are looked up for a user (what the tree shows, J16). */
class ConfigDescriptionPermissionsTest {

    @Test
    void theUsersOwnEntryOutranksHisRolesWhichAreUnitedAndOnlyThenAdminGroupsAndParentsCount() {
        ConfigDescription venues = new ConfigDescription();
        venues.setKey("/Venues");
        // The GLOBAL group's MODIFY sits on the parent only, so a child reaches it only when the
        // lookup climbs.
        venues.addGroupPermissions("GLOBAL", MODIFY);
        ConfigDescription destination = new ConfigDescription();
        destination.setKey("/Venues/Destination");
        venues.addChild(destination);
        ConfigDescription mapping = new ConfigDescription();
        mapping.setKey("/Venues/Mapping");
        venues.addChild(mapping);

        ConfigHelper.setUserRoles(List.of("TRADER", "RESTRICTED ADMIN"));
        // Both of ann's roles have entries on destination, so the result is their union {READ,
        // CREATE}.
        destination.addRolesPermissions("TRADER", READ);
        destination.addRolesPermissions("RESTRICTED ADMIN", CREATE);
        assertEquals(Set.of(READ, CREATE), destination.getPermissions("ann", false), "the roles' permissions together");
        destination.addUserPermissions("ann", NO_ACCESS);
        assertEquals(Set.of(NO_ACCESS), destination.getPermissions("ann", false), "the user's own entry first");

        assertNull(mapping.getPermissions("ann", false), "nothing set on the description itself");
        // Passing true lets the lookup go up to /Venues and find its GLOBAL group.
        assertEquals(Set.of(MODIFY), mapping.getPermissions("ann", true), "the parent's GLOBAL group when asked to look up");

        // Replacing the roles leaves ann only ADMIN from here on.
        ConfigHelper.setUserRoles(List.of("ADMIN"));
        assertEquals(Set.of(ALL_ACCESS), mapping.getPermissions("ann", false), "an admin before groups and parents");
        assertEquals(Set.of(NO_ACCESS), destination.getPermissions("ann", false), "but not before the user's own entry");
    }
}
