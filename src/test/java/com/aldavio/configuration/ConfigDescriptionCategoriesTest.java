/*
 * Checks that category descriptions are kept per instance: a text set on one ConfigDescription
 * comes back from it but not from a fresh one, through either the lookup or the map.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** A description's category texts belong to that description alone. */
class ConfigDescriptionCategoriesTest {

    @Test
    void aCategorySetOnOneDescriptionIsNotSeenByAnother() {
        ConfigDescription venues = new ConfigDescription();
        venues.setCategoryDescription("Routing", "Where orders go");
        ConfigDescription users = new ConfigDescription();

        assertEquals("Where orders go", venues.getCategoryDescription("Routing"));
        assertNull(users.getCategoryDescription("Routing"));
        // The name-to-description map of the other instance does not hold the entry either.
        assertNull(users.getCategoryNameToDescMap().get("Routing"));
    }
}
