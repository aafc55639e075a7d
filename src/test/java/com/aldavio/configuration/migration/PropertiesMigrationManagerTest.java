/*
 * Runs two migrations against the test database used directly as the config store. The first test
 * seeds legacy rows, CONFIG entries of type properties linked to users through USERXCONFIGTBL,
 * runs migratePropertiesToConfigParadigm, and checks the resulting global, user and group configs
 * plus one XML backup under the active environment's server root. The second sets FIX_MSG_CACHE in
 * the system wide config, runs migrateFixCacheMsgConfigurations twice, and checks that the
 * recorded status keeps the second run from changing anything. The database is reset before each
 * test, so neither test sees the other's data or migration status.
 */
package com.aldavio.configuration.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.EnvPropertiesConfigManager;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.importexport.ConfigImportExportUtility;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.PropertyFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J45: the migrations. The old per-user and per-server property sets (CONFIG rows of TYPE 'properties' holding
 * java.util.prefs XML) become global, user and group configs; a property moves from the system wide config to the
 * client and server ones once, the migration's status kept at GLOBAL/config_migration.
 */
class PropertiesMigrationManagerTest {

    private static IConfigManager configManager;

    @BeforeAll
    static void store() throws Exception {
        // The database is made the config store before the factory hands out the manager, so that
        // manager works on it.
        TestDatabase.useAsConfigStore();
        // Gives this class its own in-VM message broker without persistence or JMX.
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://propertiesmigrationmanagertest?broker.persistent=false&broker.useJmx=false");
        configManager = ConfigManagerFactory.getInstance().getConfigManager();
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        // Both tests write migration results, so each starts from a reset database.
        TestDatabase.reset();
    }

    @Test
    void oldPropertySetsBecomeGlobalUserAndGroupConfigsAndAreBackedUp() throws Exception {
        // A temporary directory becomes SERVER_ROOT of the active environment; the backup is then
        // looked for beneath it.
        Path serverRoot = Files.createTempDirectory("server-root");
        Config environment = configManager.getConfigDescription("/Environment").getDefaultConfig();
        environment.setId("DEV");
        environment.getChild("SERVER_ROOT").setValue(serverRoot.toString());
        configManager.saveConfig(environment);
        new EnvPropertiesConfigManager(configManager).setActiveEnvironment(environment);

        // server is inserted as a user so the property set named "server" can be assigned to it.
        sql("INSERT INTO USERS VALUES ('u1'), ('u2'), ('server')");
        // The set named server, assigned to the user server, must end up as the global
        // /Properties/Server config.
        properties("server", "server", "FIX_MSG_CACHE", "true", "SRV_THREADS", "8");
        // Sets named user and assigned to u1 and u2 become their own client overrides.
        properties("u1", "user", "Root", "/home/u1", "COLOR", "blue");
        properties("u2", "user", "Root", "/home/u2", "COLOR", "blue");
        // With no assigned user, this set becomes a group whose id is its DESCRIPTION value,
        // traders, and its Root becomes the group's client override.
        properties(null, "user", "DESCRIPTION", "traders", "Root", "/opt/traders");

        new PropertiesMigrationManager().migratePropertiesToConfigParadigm();

        Config server = configManager.loadGlobalConfig("/Properties/Server");
        // Keys are sorted before comparing, so only the set matters and a doubled property would
        // show as a repeat.
        assertEquals(List.of("FIX_MSG_CACHE", "SRV_THREADS"), keys(server), "each old property once");
        // The stored text "true" must come back as Boolean.TRUE, the type the description gives.
        assertEquals(Boolean.TRUE, server.getChild("FIX_MSG_CACHE").getValue(), "typed as described");
        assertTrue(server.getChild("SRV_THREADS").isUserDefined());
        // "anyone" has no override, so the effective config falls back to the migrated global
        // value.
        assertEquals(Boolean.TRUE, configManager.loadEffectiveConfig("anyone", "/Properties/Server").getChild("FIX_MSG_CACHE").getValue());

        Config u1 = configManager.loadConfig(new ConfigPath("/Properties/Client", "/Users/u1"));
        assertEquals("/home/u1", u1.getChild("Root").getValue());
        assertEquals("blue", u1.getChild("COLOR").getValue());
        assertNotNull(configManager.loadConfig(new ConfigPath("/Groups", "traders")), "an unassigned property set becomes a group");
        assertEquals("/opt/traders", configManager.loadConfig(new ConfigPath("/Properties/Client", "/Groups/traders")).getChild("Root").getValue());
        assertNotNull(configManager.loadConfig(new ConfigPath("/Users", "u1")), "user configs are made for the users");

        // Exactly one backup file must be written, and reading it back must yield the
        // /Properties/Server configs.
        File[] backups = serverRoot.resolve("data/backup/configdescription").toFile().listFiles();
        assertEquals(1, backups.length);
        assertTrue(ConfigImportExportUtility.getInstance(configManager).readConfigsFromXML(backups[0].getPath()).keySet()
                .contains("/Properties/Server"), "the migrated configs are backed up as XML");
    }

    @Test
    void theFixMessageCachePropertyMovesFromSystemWideToClientAndServerOnce() throws Exception {
        // The start-up checks run first so the system wide config exists before it is changed.
        GlobalPropertiesManager.verifyGlobalConfigs(configManager);
        Config systemWide = GlobalPropertiesManager.getSystemWidePropertiesConfig();
        systemWide.getChild("FIX_MSG_CACHE").setValue(true);
        configManager.saveConfig(systemWide);
        // The key under which the migration's status is recorded.
        String key = ConfigConstants.MigrationKeys.FIX_MSG_CACHE_MIGRATION.getKey();

        GlobalPropertiesManager.migrateFixCacheMsgConfigurations();

        assertEquals(Boolean.TRUE, configManager.loadGlobalConfig("/Properties/Client").getChild("FIX_MSG_CACHE").getValue());
        assertEquals(Boolean.TRUE, configManager.loadGlobalConfig("/Properties/Server").getChild("FIX_MSG_CACHE").getValue());
        // After the move the property is gone from the system wide config.
        assertNull(configManager.loadSingleInstanceConfig("/Properties/System Wide").getChild("FIX_MSG_CACHE"));
        assertTrue(ConfigMigrationManager.getInstance().isMigrationSuccessful(key));
        // The status is read straight from the database to show it was stored, not only kept in
        // memory.
        Object stored = ConfigUtil.getInstance(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD)
                .loadObject("GLOBAL", "config_migration", "config_migration");
        assertTrue(((Map<?, ?>) stored).containsKey(key), "the status is stored");

        Config client = configManager.loadGlobalConfig("/Properties/Client");
        // Client is set back to false before a rerun; the value staying false shows the system
        // wide true was not copied again.
        client.getChild("FIX_MSG_CACHE").setValue(false);
        configManager.saveConfig(client);
        GlobalPropertiesManager.migrateFixCacheMsgConfigurations();
        assertEquals(Boolean.FALSE, configManager.loadGlobalConfig("/Properties/Client").getChild("FIX_MSG_CACHE").getValue(),
                "a done migration does not run again");
    }

    private static List<String> keys(Config config) {
        List<String> keys = new ArrayList<>();
        for (Config child : config.getChildren()) {
            keys.add(child.getKey());
        }
        // Sorted by natural order so the comparison ignores the order of the children.
        keys.sort(null);
        return keys;
    }

    /** Stores a property set as the old store kept it: prefs XML, assigned to the user (null: to nobody). */
    private static void properties(String user, String name, String... keyValues) throws Exception {
        // Builds the prefs XML with one entry per key and value pair; keyValues alternates key and
        // value, and an odd count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
                + "<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">"
                + "<preferences EXTERNAL_XML_VERSION=\"1.0\"><root type=\"user\"><map/><node name=\"com\"><map/><node name=\"indigo\"><map/>"
                + "<node name=\"utils\"><map/><node name=\"properties\"><map>");
        for (int i = 0; i < keyValues.length; i += 2) {
            xml.append("<entry key=\"").append(keyValues[i]).append("\" value=\"").append(keyValues[i + 1]).append("\"/>");
        }
        xml.append("</map></node></node></node></node></root></preferences>");
        try (Connection c = TestDatabase.connect();
                PreparedStatement insert = c.prepareStatement("INSERT INTO CONFIG (TYPE, NAME, DATA) VALUES ('properties', ?, ?)");
                PreparedStatement assign = c.prepareStatement("INSERT INTO USERXCONFIGTBL SELECT ?, MAX(ID) FROM CONFIG")) {
            insert.setString(1, name);
            insert.setString(2, xml.toString());
            insert.executeUpdate();
            // The assignment runs only after the insert and takes the highest CONFIG ID, which is
            // the row just added as long as IDs grow with each insert.
            if (user != null) {
                assign.setString(1, user);
                assign.executeUpdate();
            }
        }
    }

    /**
     * Runs a single statement on a fresh connection and closes both afterwards.
     */
    private static void sql(String statement) throws Exception {
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            s.execute(statement);
        }
    }
}
