/*
 * Shows that a ReferenceHolder made for Venues, with no leading slash, is filled both by
 * populateReferenceHolder and by later configLoaded calls for configs keyed Venues, and that its
 * reference map is keyed by config id.
 */
package com.aldavio.configuration.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.indigo.utils.properties.PropertyFile;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * ReferenceManager hands loaded configs to the reference holders registered for their path.
 */
class ReferenceManagerTest {

    @Test
    void aHolderForAPathWithoutALeadingSlashIsPopulatedAndGetsLoadedConfigs() throws Exception {
        // The store and an in-VM broker URL are set before ReferenceManager is first used.
        TestDatabase.useAsConfigStore();
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://referencemanagertest?broker.persistent=false&broker.useJmx=false");
        ReferenceHolder holder = new ReferenceHolder("Venues");

        ReferenceManager.getInstance().populateReferenceHolder("Venues", List.of(config("NYSE")));
        assertEquals(Set.of("NYSE"), holder.getReferenceMap().keySet());

        ReferenceManager.getInstance().configLoaded(config("LSE"));
        assertEquals(Set.of("NYSE", "LSE"), holder.getReferenceMap().keySet());
    }

    /**
     * Every config made here has the key Venues, matching the holder's path, and the configs
     * differ only in their id.
     */
    private static Config config(String id) {
        Config config = new Config();
        config.setKey("Venues");
        config.setId(id);
        return config;
    }
}
