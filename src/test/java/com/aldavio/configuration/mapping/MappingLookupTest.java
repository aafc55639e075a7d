/*
 * Covers the lookups made through CustomMappingAccess, BrokerCodeDataRetriever and
 * BrokerRestrictionDataRetreiver. Tables are written either with
 * CustomMappingAccess.writeMappingData or by saving a config whose table child holds MappingData
 * filled with a GridData. In these grids From_Column holds the row key and To_Column1 onward the
 * mapped cells. Lookups are served from a cache that changes only after a save has been processed,
 * so each test first awaits a lookup that shows its write, then asserts. The store is reset once
 * for the class, so the tests share it.
 */
package com.aldavio.configuration.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.cache.data.BrokerCodeMappingObject;
import com.aldavio.configuration.cache.data.CacheManager;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.indigo.utils.properties.PropertyFile;

import configdescriptor.BrokerCodeMapping;
import configdescriptor.BrokerRestrictionMapping;
import configdescriptor.CustomMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J44: the mapping lookups trading code makes. Mapping tables are written as the mapping editor stores them and read
 * back through the cache of mapping configs, which follows the config events.
 */
class MappingLookupTest {

    /**
     * Shared by every test; set up once in store().
     */
    private static IConfigManager configManager;

    @BeforeAll
    static void store() throws Exception {
        // Reset, config store, broker address and manager come in this order so the manager is
        // built on the fresh database.
        TestDatabase.reset();
        TestDatabase.useAsConfigStore();
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://mappinglookuptest?broker.persistent=false&broker.useJmx=false");
        configManager = ConfigManagerFactory.getInstance().getConfigManager();
        // The mapping cache is created here, before any test saves, so it is in place when the
        // first mapping is written.
        CacheManager.getInstance();
    }

    @Test
    void aCustomMappingWrittenThroughTheApiIsLookedUpBothWays() throws Exception {
        // A LinkedHashMap keeps NYSE, LSE, ARCA in that order, and two keys share XNYS so the
        // reverse lookup has two answers.
        Map<String, Object> venues = new LinkedHashMap<>();
        venues.put("NYSE", "XNYS");
        venues.put("LSE", "XLON");
        venues.put("ARCA", "XNYS");
        CustomMappingAccess.writeMappingData(CustomMapping.cdKey, "Venues", String.class, venues);
        // Waits until all three entries are visible through the cache.
        await(() -> CustomMappingAccess.getKeyValuePairs("Venues").size() == 3);

        assertEquals(venues, CustomMappingAccess.getKeyValuePairs("Venues"));
        assertEquals("XLON", CustomMappingAccess.getMappedValue("Venues", "LSE"));
        assertEquals(List.of(), CustomMappingAccess.getMappedValue("Venues", "BATS"), "an unmapped key gives an empty list");
        // Every key mapped to XNYS comes back in table order: NYSE before ARCA.
        assertEquals(List.of("NYSE", "ARCA"), CustomMappingAccess.getKeysForValue("Venues", "XNYS"));
        assertEquals(venues, CustomMappingAccess.getKeyValuePairs(MappingDataRetriever.getConfig(CustomMapping.cdKey, "Venues")),
                "the stored config holds the same table");

        Map<String, Object> replacement = new LinkedHashMap<>();
        // A list value with a blank item and a repeat; written with List.class as the value type,
        // it must come back as just ["BATS"].
        replacement.put("BATS", new ArrayList<>(Arrays.asList("BATS", " ", "BATS")));
        CustomMappingAccess.writeMappingData(CustomMapping.cdKey, "Venues", List.class, replacement);
        // Waiting for NYSE to vanish shows the old table is replaced rather than merged with the
        // new one.
        await(() -> !CustomMappingAccess.getKeyValuePairs("Venues").containsKey("NYSE"));
        assertEquals(Map.of("BATS", List.of("BATS")), CustomMappingAccess.getKeyValuePairs("Venues"),
                "the table is replaced; blank and repeated list items are dropped");
        // An unknown mapping name gives an empty map rather than an error.
        assertTrue(CustomMappingAccess.getKeyValuePairs("No Such Mapping").isEmpty());
    }

    @Test
    void aBrokerCodeMappingGivesTheBrokerCodeOrTheDestinationAndTheAlternateTags() throws Exception {
        // A new broker code mapping is made from the default config, whose table metadata supplies
        // the key column the grid must use.
        Config inbound = configManager.getConfigDescription(BrokerCodeMapping.BROKERCODE_MAPPING_KEY).getDefaultConfig();
        inbound.setId("Inbound");
        MappingData table = (MappingData) inbound.getChild(CustomMapping.tableName).getValue();
        GridData grid = new GridData();
        grid.setKeyColumn(table.getMetadata().getKeyColumn());
        // Columns are destination, broker code, mapping type and alternate tag, as row() places
        // them.
        grid.addRow(row("GSCO", "GS01", "Direct Mapping", null));
        // MSCO has a blank broker code, and its lookup returns the destination MSCO itself.
        grid.addRow(row("MSCO", "", "Direct Mapping", null));
        // CITI uses Alternate Mapping with tag 76, so its lookup gives the destination CITI with
        // alternate tag 76.
        grid.addRow(row("CITI", "", "Alternate Mapping", "76"));
        // JPMS has a code but no type, and its lookup gives the destination JPMS with tag 109
        // rather than JP01.
        grid.addRow(row("JPMS", "JP01", null, "109"));
        // The alternate tag table is a child grid keyed by From_Column and attached under the row
        // key CITI.
        GridData tags = new GridData();
        tags.setKeyColumn("From_Column");
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("From_Column", "C1");
        tag.put("To_Column1", "CITI-EU");
        tags.addRow(tag);
        grid.addChild("CITI", new MappingData(null, tags));
        table.setGridData(grid);
        configManager.saveConfig(inbound);
        // Waits until GSCO resolves through the cache before checking any row.
        await(() -> BrokerCodeDataRetriever.getMappingValue("Inbound", "GSCO") != null);

        // GSCO is a direct mapping, so its code GS01 comes back and the null tag reads as an empty
        // string.
        assertMapping("GS01", "", BrokerCodeDataRetriever.getMappingValue("Inbound", "GSCO"));
        assertMapping("MSCO", "", BrokerCodeDataRetriever.getMappingValue("Inbound", "MSCO"));
        assertMapping("CITI", "76", BrokerCodeDataRetriever.getMappingValue("Inbound", "CITI"));
        assertMapping("JPMS", "109", BrokerCodeDataRetriever.getMappingValue("Inbound", "JPMS"));
        assertNull(BrokerCodeDataRetriever.getMappingValue("Inbound", "UBSW"));
        assertEquals(Map.of("C1", "CITI-EU"), BrokerCodeDataRetriever.getAltTagMap("Inbound", "CITI"));
        assertEquals("CITI-EU", BrokerCodeDataRetriever.getAltTagTargetValue("Inbound", "CITI", "C1"));
        assertTrue(BrokerCodeDataRetriever.getAltTagMap("Inbound", "GSCO").isEmpty(), "a direct mapping has no alternate tags");
        // C9 is not in CITI's tag table, so no target value comes back.
        assertNull(BrokerCodeDataRetriever.getAltTagTargetValue("Inbound", "CITI", "C9"));
    }

    @Test
    void aRestrictionMappingGivesTheCodesOfADestinationAndTheDestinationsOfCodes() throws Exception {
        // A restriction mapping maps each destination to a list of compliance codes held in
        // To_Column1.
        Config restriction = configManager.getConfigDescription(BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY).getDefaultConfig();
        restriction.setId("Compliance");
        MappingData table = (MappingData) restriction.getChild(CustomMapping.tableName).getValue();
        GridData grid = new GridData();
        grid.setKeyColumn(table.getMetadata().getKeyColumn());
        // GSCO and MSCO carry the same code list, so a reverse lookup by those codes must return
        // both.
        for (String[] line : new String[][] {{"GSCO", "GOLDMAN", "GOLD"}, {"AES", "CS"}, {"MSCO", "GOLDMAN", "GOLD"}}) {
            Map<String, Object> cells = new LinkedHashMap<>();
            cells.put("From_Column", line[0]);
            // The codes after the destination are copied into a new ArrayList to form the cell
            // value.
            cells.put("To_Column1", new ArrayList<>(Arrays.asList(line).subList(1, line.length)));
            grid.addRow(cells);
        }
        table.setGridData(grid);
        configManager.saveConfig(restriction);
        // Waits until AES has codes, showing the saved table reached the cache.
        await(() -> !BrokerRestrictionDataRetreiver.getAddlComplianceCodes("Compliance", "AES").isEmpty());

        assertFalse(BrokerRestrictionDataRetreiver.getAddlComplianceCodes("Compliance", "GSCO").isEmpty());
        assertEquals(List.of(), BrokerRestrictionDataRetreiver.getAddlComplianceCodes("Compliance", "UBSW"));
        // Destinations whose rows hold GOLDMAN and GOLD come back in table order, GSCO then MSCO.
        assertEquals(List.of("GSCO", "MSCO"), BrokerRestrictionDataRetreiver.getDestination("Compliance", List.of("GOLDMAN", "GOLD")));
        assertEquals(List.of("AES"), BrokerRestrictionDataRetreiver.getDestination("Compliance", List.of("CS")));
        assertEquals(List.of(), BrokerRestrictionDataRetreiver.getDestination("Compliance", List.of("NONE")));
    }

    private static Map<String, Object> row(String destination, String brokerCode, String type, String altTag) {
        // Null arguments are stored as null cells; the LinkedHashMap keeps the column order.
        Map<String, Object> cells = new LinkedHashMap<>();
        cells.put("From_Column", destination);
        cells.put("To_Column1", brokerCode);
        cells.put("To_Column2", type);
        cells.put("To_Column3", altTag);
        return cells;
    }

    /**
     * Compares both the mapped value and the alternate tag of one lookup result.
     */
    private static void assertMapping(String value, String altTag, BrokerCodeMappingObject mapping) {
        assertEquals(value, mapping.getMappedValue());
        assertEquals(altTag, mapping.getAltTagValue());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 50 ms sleep; once 30 seconds have passed without it
        // holding, the assertion fails with its message.
        for (long deadline = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < deadline, "the saved mapping did not reach the mapping cache");
        }
    }
}
