/*
 * Exercises GlobalPropertiesManager with the test database used directly as the config store and a
 * manager taken from the factory. Before each test the store is reset, three users are inserted
 * straight into USERS, and the start-up checks run, giving the described property sets their
 * global configs and each user a /Users config. Tests then write overrides through
 * GlobalPropertiesManager.overrideConfig and read the merged result through loadEffectiveConfig. A
 * user override of CLIENT is stored as its own config under the CLIENT key with the id "/Users/"
 * plus the user id.
 */
package com.aldavio.configuration.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.OverrideDetails;
import com.aldavio.configuration.data.OverrideDetails.OvverideType;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.library.util.OneToManyMap;
import com.indigo.utils.properties.PropertyFile;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J45: the effective config of a user or group (own override, then the groups' overrides, then the global config),
 * overrides made through the API, and the start-up checks of the global and user configs.
 */
class GlobalPropertiesManagerTest {

    /**
     * The client property description; every test reads or overrides it.
     */
    private static final String CLIENT = "/Properties/Client";

    private static IConfigManager configManager;

    @BeforeAll
    static void store() throws Exception {
        // The database is made the config store before the factory hands out the manager, so that
        // manager works on it.
        TestDatabase.useAsConfigStore();
        // Gives this class its own in-VM message broker without persistence or JMX, so no separate
        // server is started.
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://globalpropertiesmanagertest?broker.persistent=false&broker.useJmx=false");
        configManager = ConfigManagerFactory.getInstance().getConfigManager();
    }

    @BeforeEach
    void usersAndGlobals() throws Exception {
        // The reset store already holds an admin user, as the id set checked later shows; u1 to u3
        // are added to it.
        TestDatabase.reset();
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO USERS VALUES ('u1'), ('u2'), ('u3')");
        }
        // The global configs are checked before the user configs, the same order used when the
        // checks are rerun later.
        GlobalPropertiesManager.verifyGlobalConfigs(configManager);
        GlobalPropertiesManager.verifyUserConfigs(configManager);
    }

    @Test
    void theEffectiveConfigTakesTheUserThenTheGroupThenTheGlobalValue() throws Exception {
        Config global = configManager.loadGlobalConfig(CLIENT);
        // The global Root is the fallback; u3 joins no group and has no override, so it must get
        // /opt/app.
        global.getChild("Root").setValue("/opt/app");
        configManager.saveConfig(global);
        Config desk = configManager.getConfigDescription("/Groups").getDefaultConfig();
        desk.setId("desk");
        configManager.saveConfig(desk);
        // u1 and u2 become members of desk, while u3 stays outside every group.
        for (String member : List.of("u1", "u2")) {
            Config user = configManager.loadConfig(new ConfigPath("/Users", member));
            user.getChild("Groups").setValue(new ArrayList<>(List.of("desk")));
            configManager.saveConfig(user);
        }
        // Trace: u1 has no own override, so desk's /opt/desk wins; u2's own /home/u2 beats desk's
        // value; u3 falls through to the global /opt/app.
        GlobalPropertiesManager.overrideConfig(CLIENT, new OverrideDetails(OvverideType.GROUP, "desk"), "Root", "/opt/desk");
        GlobalPropertiesManager.overrideConfig(CLIENT, new OverrideDetails(OvverideType.USER, "u2"), "Root", "/home/u2");

        assertEquals("/opt/desk", root(configManager.loadEffectiveConfig("u1", CLIENT)), "the group's value");
        assertEquals("/home/u2", root(configManager.loadEffectiveConfig("u2", CLIENT)), "the user's own value");
        assertEquals("/opt/app", root(configManager.loadEffectiveConfig("u3", CLIENT)), "the global value");
        // Asking for the effective config of the group id itself yields the group's override.
        assertEquals("/opt/desk", root(configManager.loadEffectiveConfig("desk", CLIENT)));
        Config effective = configManager.loadEffectiveConfig("u1", CLIENT);
        assertEquals("u1", effective.getId());
        assertEquals(Boolean.FALSE, effective.getChild("FIX_MSG_CACHE").getValue(), "properties nobody overrides come from the global");
        assertTrue(GlobalPropertiesManager.isEffectiveConfig(effective));
        // u1 has no own override, so the Root candidates are desk's value and then the global one,
        // two entries in all.
        assertEquals(List.of("/opt/desk", "/opt/app"), candidates(GlobalPropertiesManager.getEffectiveConfigStructure("u1", CLIENT)),
                "the structure lists every candidate, the winner first");
    }

    @Test
    void anOverrideAddsPropertiesButKeepsThoseAlreadyOverriddenAndSkipsUnknownUsers() throws Exception {
        GlobalPropertiesManager.overrideConfig(CLIENT, new OverrideDetails(OvverideType.USER, "u1"), "Root", "/home/u1");
        // Root is already overridden for u1 and keeps /home/u1 while FIX_MSG_CACHE is added; ghost
        // is not a user, so no override is written for it.
        GlobalPropertiesManager.overrideConfig(CLIENT, new OverrideDetails(OvverideType.USER, Set.of("u1", "ghost")),
                Map.of("Root", "/elsewhere", "FIX_MSG_CACHE", true));

        Config override = configManager.loadConfig(new ConfigPath(CLIENT, "/Users/u1"));
        assertEquals("/home/u1", override.getChild("Root").getValue());
        assertEquals(Boolean.TRUE, override.getChild("FIX_MSG_CACHE").getValue());
        assertNull(configManager.loadConfig(new ConfigPath(CLIENT, "/Users/ghost")));
        assertEquals(Boolean.TRUE, configManager.loadEffectiveConfig("u1", CLIENT).getChild("FIX_MSG_CACHE").getValue());
    }

    @Test
    void theStartUpChecksCreateMissingGlobalAndUserConfigsAndDropThoseOfGoneUsers() throws Exception {
        // After the start-up checks each of these four keys must have a global config flagged as
        // global.
        for (String key : List.of(CLIENT, "/Properties/Server", "/Properties/Trade Monitor", "/Properties/Appserver")) {
            Config global = configManager.loadGlobalConfig(key);
            assertNotNull(global, key);
            assertTrue(global.isGlobal());
        }
        assertNull(configManager.loadGlobalConfig("/Groups"), "only global descriptions get a global config");
        // admin from the reset store plus the three inserted users each have a /Users config.
        assertEquals(Set.of("admin", "u1", "u2", "u3"), ids(configManager.loadConfigs("/Users")));

        Config global = configManager.loadGlobalConfig(CLIENT);
        // Root is removed from the global and the users table is changed behind the manager's
        // back, so the rerun checks must repair both.
        global.removeChild("Root");
        configManager.saveConfig(global);
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            s.execute("DELETE FROM USERS WHERE USERID = 'u3'");
            s.execute("INSERT INTO USERS VALUES ('u4')");
        }
        GlobalPropertiesManager.verifyGlobalConfigs(configManager);
        GlobalPropertiesManager.verifyUserConfigs(configManager);

        assertNotNull(configManager.loadGlobalConfig(CLIENT).getChild("Root"), "a described property missing from the global is added");
        // u3's config is dropped because the user is gone, and u4 gets one because it is new.
        assertEquals(Set.of("admin", "u1", "u2", "u4"), ids(configManager.loadConfigs("/Users")));
    }

    private static String root(Config config) {
        return (String) config.getChild("Root").getValue();
    }

    /**
     * Collects the Root candidates' values in the order the structure lists them, winner first.
     */
    private static List<Object> candidates(OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> structure) {
        List<Object> values = new ArrayList<>();
        for (GlobalPropertiesManager.GlobalPropertyConfigObject candidate : structure.get("Root")) {
            values.add(candidate.getConfig().getValue());
        }
        return values;
    }

    /**
     * Reduces configs to their ids so sets can be compared whatever the order of loading.
     */
    private static Set<String> ids(Set<Config> configs) {
        Set<String> ids = new HashSet<>();
        for (Config config : configs) {
            ids.add(config.getId());
        }
        return ids;
    }
}
