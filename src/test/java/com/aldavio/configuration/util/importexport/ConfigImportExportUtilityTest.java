/*
 * Tests writing configs to XML together with their assigned users, reading the file back, and
 * importing it into the database-backed store without the GUI. A single manager and a single
 * utility instance are built once. An in-VM message broker is configured as the naming provider
 * before the manager is obtained. The database is reset before each test, and the group helper
 * saves each "/Groups" config it builds, so every test starts from an empty store and then adds
 * its own groups.
 */
package com.aldavio.configuration.util.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.library.util.OneToManyMap;
import com.indigo.utils.properties.PropertyFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J46: configs written to XML with their assignments, read back and imported into the store without the GUI. */
class ConfigImportExportUtilityTest {

    /**
     * Obtained from the factory once the store and the naming URL are set.
     */
    private static IConfigManager configManager;
    /**
     * The utility instance bound to this manager. Both tests use it to write, read and import.
     */
    private static ConfigImportExportUtility utility;

    @BeforeAll
    static void store() throws Exception {
        // The store is switched to the test database before the factory builds a manager.
        TestDatabase.useAsConfigStore();
        // The provider URL is set before getConfigManager runs. It names a non-persistent broker
        // inside this JVM with JMX off.
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://configimportexportutilitytest?broker.persistent=false&broker.useJmx=false");
        configManager = ConfigManagerFactory.getInstance().getConfigManager();
        // getInstance is given the shared manager, so imports land in the store that loadConfig
        // reads.
        utility = ConfigImportExportUtility.getInstance(configManager);
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        // Each test's saved groups start from an empty store.
        TestDatabase.reset();
    }

    @Test
    void exportedConfigsAreReadBackWithTheirAssignmentsAndImportedIntoTheStore() throws Exception {
        // Desk is saved with admin as its approver. Ops is saved with no approvers.
        Config desk = group("desk", "Equity desk", "admin");
        Set<ExtendedConfig> export = new LinkedHashSet<>();
        // Desk is exported with admin as its assigned user, passed as a mutable HashSet. Ops is
        // exported with null.
        export.add(utility.getExtendedConfig(desk, new java.util.HashSet<>(Set.of("admin"))));
        export.add(utility.getExtendedConfig(group("ops", "Operations"), null));
        Path file = Files.createTempFile("configs", ".xml");
        utility.writeConfigsToXML(export, file.toString());

        // Both groups are deleted after the write, so only the import below can bring them back.
        // The next line confirms desk is gone.
        configManager.deleteConfig(Set.of(new ConfigPath("/Groups", "desk"), new ConfigPath("/Groups", "ops")));
        assertNull(configManager.loadConfig(new ConfigPath("/Groups", "desk")));

        // The result maps each description key to the configs read under it. Both groups share
        // "/Groups", so that is the only key.
        OneToManyMap<String, ExtendedConfig> read = utility.readConfigsFromXML(file.toString());
        assertEquals(Set.of("/Groups"), read.keySet());
        // Only desk is checked for assigned users. Ops was exported with null.
        for (ExtendedConfig extended : read.get("/Groups")) {
            if ("desk".equals(extended.getConfig().getId())) {
                // Copied into a Set so the check ignores the type and order of the collection
                // returned.
                assertEquals(Set.of("admin"), Set.copyOf(extended.getAssignedUsers()));
            }
        }
        // readConfigsFromXML only parses the file. Desk stays absent from the store until
        // importConfig runs.
        assertNull(configManager.loadConfig(new ConfigPath("/Groups", "desk")), "reading saves nothing");

        // importConfig reads the same file and saves its configs. After it, both the description
        // strings and the Approver list of desk are back in the store.
        utility.importConfig(file.toString());
        Config imported = configManager.loadConfig(new ConfigPath("/Groups", "desk"));
        assertEquals("Equity desk", imported.getChild("Description").getValue());
        assertEquals(List.of("admin"), imported.getChild("Approver").getValue());
        assertEquals("Operations", configManager.loadConfig(new ConfigPath("/Groups", "ops")).getChild("Description").getValue());
    }

    @Test
    void aDuplicatedPropertyIsReportedAndUnreadableFilesAreRefused() throws Exception {
        Path file = Files.createTempFile("configs", ".xml");
        utility.writeConfigsToXML(Set.of(utility.getExtendedConfig(group("desk", "Equity desk"), null)), file.toString());
        String xml = Files.readString(file);
        // A second Description element holding "again" is inserted just before the first one, so
        // the group config in the file has two Description children.
        Files.writeString(file, xml.replaceFirst("<config key=\"Description\">",
                "<config key=\"Description\"><value type=\"java.lang.String\">again</value></config><config key=\"Description\">"));

        // getAllConfigs takes a File. The first config read under "/Groups" is the single group
        // written above.
        Config read = utility.getAllConfigs(file.toFile()).getAllExtendedConfigsMap().get("/Groups").iterator().next().getConfig();
        assertTrue(ConfigImportExportUtility.hasValidationErrors(read, true));
        // The message is attached to the Description child and names the duplicated property.
        assertEquals("Description is duplicated", ConfigImportExportUtility.getValidationMessage(read.getChild("Description")));

        // The original XML is written back. Reading it again must report no errors, so errors
        // found by one read must not be kept for the next.
        Files.writeString(file, xml);
        Config clean = utility.getAllConfigs(file.toFile()).getAllExtendedConfigsMap().get("/Groups").iterator().next().getConfig();
        assertFalse(ConfigImportExportUtility.hasValidationErrors(clean, true), "each read starts without the errors of the last");

        // A file that does not exist is refused with IllegalArgumentException before any parsing.
        assertThrows(IllegalArgumentException.class, () -> utility.getAllConfigs(file.resolveSibling("missing.xml").toFile()));
        // The root and one description element are opened but never closed. Importing this text
        // must throw.
        Files.writeString(file, "<configuration><configdescription key=\"/Groups\">");
        assertThrows(Exception.class, () -> utility.importConfig(file.toString()));
    }

    /**
     * Builds a "/Groups" config from the description's default and sets its id, Description and
     * Approver list, then saves it. The approver list is a mutable ArrayList, which is empty when
     * no approvers are given.
     */
    private static Config group(String id, String description, String... approvers) throws Exception {
        Config group = configManager.getConfigDescription("/Groups").getDefaultConfig();
        group.setId(id);
        group.getChild("Description").setValue(description);
        group.getChild("Approver").setValue(new ArrayList<>(List.of(approvers)));
        configManager.saveConfig(group);
        return group;
    }
}
