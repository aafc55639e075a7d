/*
 * Tests Import CSV's default importer and the export it reads back, over one session that
 * startSession sets up once and the tests share. Setup stores a read-only "/Destination" config
 * and a user with a narrower role, then starts the session as admin. The first two tests import
 * and export as admin. The third stops the session and starts it again as that narrower user,
 * which changes the state every later call would see, so @Order runs it last. Each import goes
 * through importFile, which writes the CSV text to a fresh file and imports it against the
 * description the collection holds for the key.
 */
package com.aldavio.configuration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The rules J23's CSV import rests on (DefaultConfigImporter, the importer Import CSV uses when a description names
 * none) and the export it reads back (ConfigHelper.exportConfig), over the configs a session of the window loads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DefaultConfigImporterTest {

    /**
     * Shared by every test. The third test starts a new session but leaves this field on the admin
     * session's manager.
     */
    private static IConfigManager configManager;
    /**
     * Temporary directory for the CSV files. Both importFile and the export test write into it.
     */
    private static Path files;

    @BeforeAll
    static void startSession() throws Exception {
        // The database is reset before users and configs are added, so the tests' expected lists
        // hold no leftovers from earlier runs.
        TestDatabase.reset();
        // This user is created now but only logs in during the third test.
        EmbeddedConfigGUI.addUser("helpdesk", "RESTRICTED ADMIN");
        configManager = EmbeddedConfigGUI.configManager();
        ConfigDescriptorUtil.verifySingleInstanceConfigs(); // as the server's start does: /Roles with its plugin access
        // "LOCKED" is saved read-only before the session starts, so the first test's row with that
        // id is refused.
        Config locked = ConfigHelper.getDefaultConfig(null, configManager.getConfigDescription("/Destination"));
        locked.setId("LOCKED");
        locked.getChild("Order Direction").setValue("IN");
        locked.setReadOnly(true);
        configManager.saveConfig(locked);
        // Roles and current user are set before start, which is given the same user name. The
        // third test repeats this order.
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
        ConfigHelper.setCurrentUser("admin");
        ConfigManagerStartup.getInstance().start(configManager, "admin");
        // One directory for the whole class. Each file in it gets a unique name from
        // createTempFile.
        files = Files.createTempDirectory("csv");
    }

    @Test
    @Order(1)
    void eachRowIsCheckedAgainstTheDescriptionAndOnlyGoodRowsBecomeConfigs() throws Exception {
        ConfigImportResult result = importFile("/Destination", "Id,Order Direction\nNYSE,OUT\n,IN\nBAD,SIDEWAYS\nLOCKED,OUT\nSHORT\nLSE,IN\n");

        Map<String, Object> imported = new LinkedHashMap<>();
        for (Config config : result.getConfigs()) {
            imported.put(config.getId(), config.getValue("Order Direction"));
            // Each imported config carries the key of the description it was imported against.
            assertEquals("/Destination", config.getKey());
        }
        // Map equality ignores order, so this checks only the ids and their values. It also shows
        // that no failed row slipped in.
        assertEquals(Map.of("NYSE", "OUT", "LSE", "IN"), imported);
        // The reasons are copied into a list so that both their order, which follows the file, and
        // their exact text are checked. The four kinds of failure word their "Line" prefix
        // differently.
        assertEquals(List.of("Line : 2, No Config Id available for the config",
                "Line : 3, Header : Order Direction, invalid value retrieved : SIDEWAYS, expected values : [IN, OUT]",
                "Line: 4 : Read only config cannot be imported, Config : LOCKED",
                "Line: 5: [SHORT]"), new ArrayList<>(result.getFailedConfigReasons()));
    }

    @Test
    @Order(2)
    void exportedConfigsWithListsAndFlagsReadBackTheSame() throws Exception {
        // The description is looked up in the loaded collection, the same way importFile does it.
        ConfigDescription users = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey("/Users");
        Config carol = ConfigHelper.getDefaultConfig(null, users);
        carol.setId("carol");
        // Carol gets a two-element list and a true flag. Dave gets an empty list and false, so
        // both the non-empty and empty cases of a list and both values of the flag make the round
        // trip.
        carol.getChild("Groups").setValue(new ArrayList<>(List.of("Traders", "Sales")));
        carol.getChild("Enable Self Approval").setValue(true);
        Config dave = ConfigHelper.getDefaultConfig(null, users);
        dave.setId("dave");
        dave.getChild("Groups").setValue(new ArrayList<>());
        dave.getChild("Enable Self Approval").setValue(false);
        Path csv = files.resolve("users.csv");
        ConfigHelper.exportConfig(Set.of(carol, dave), users, csv.toString(), true);
        // Only the header line is checked here: Id first, then the properties in the description's
        // order.
        assertEquals("Id,Groups,Enable Self Approval", Files.readAllLines(csv).get(0));

        // This is built the same way as in importFile, but it reads the exported file directly.
        ConfigImportResult result = new DefaultConfigImporter(csv.toString(), null, true).importConfigs(users);
        // If the check fails, the reasons themselves become the assertion message.
        assertTrue(result.getFailedConfigReasons().isEmpty(), result.getFailedConfigReasons().toString());
        Map<String, List<Object>> imported = new LinkedHashMap<>();
        for (Config config : result.getConfigs()) {
            imported.put(config.getId(), List.of(config.getValue("Groups"), config.getValue("Enable Self Approval")));
        }
        // An empty Groups list must read back as an empty list.
        assertEquals(Map.of("carol", List.of(List.of("Traders", "Sales"), true), "dave", List.of(List.of(), false)), imported);
    }

    @Test
    @Order(3)
    void aUserWhoMayOnlyReadTheDescriptionCannotImport() throws Exception {
        // The session is stopped before roles and user are switched. The restart then picks up the
        // helpdesk user with only RESTRICTED ADMIN.
        ConfigManagerStartup.getInstance().stop();
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("RESTRICTED ADMIN")));
        ConfigHelper.setCurrentUser("helpdesk");
        ConfigManagerStartup.getInstance().start(EmbeddedConfigGUI.configManager(), "helpdesk");

        // Import is expected to throw rather than return a result with failed rows. The message
        // names the logged-in user.
        Exception refused = assertThrows(Exception.class, () -> importFile("/Destination", "Id,Order Direction\nNYSE,OUT\n"));
        assertEquals("Logged in user : helpdesk, has no permissions to import a config", refused.getMessage());
    }

    /**
     * Writes the content to a new uniquely named file in the shared directory and imports it
     * against the description stored under the key.
     */
    private static ConfigImportResult importFile(String key, String content) throws Exception {
        Path csv = Files.createTempFile(files, "import", ".csv");
        Files.writeString(csv, content);
        ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(key); // as the tree has it
        return new DefaultConfigImporter(csv.toString(), null, true).importConfigs(cd);
    }
}
