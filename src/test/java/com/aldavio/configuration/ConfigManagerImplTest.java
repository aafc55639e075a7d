/*
 * Drives one IConfigManager against the test database and checks both what it stores and what it
 * publishes. connect builds the manager once, after the test database is made the config store and
 * the broker URL is set, so events from every write come back to listeners in the same JVM.
 * resetDatabase clears the tables before each test and seeds the same users every time. The tests
 * take a group through its whole life, read users and their stored properties, check refused
 * writes, round-trip exported tables and query the descriptors found on the class path. The
 * helpers path, sql and recorder are shared by the tests.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.library.util.ExceptionCollection;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.PropertyFile;

import configdescriptor.BrokerCodeMapping;
import configdescriptor.GroupsConfigDescriptor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J41: the configuration store API, the real ConfigManagerImpl over the test database, its assignments going through
 * config_description_pkg (the Oracle-client stand-in over the PostgreSQL functions) and its events through JMS.
 */
class ConfigManagerImplTest {

    /**
     * Created once in connect and shared by all tests, so no test may rely on what an earlier one
     * saved; only the database reset runs between tests.
     */
    private static IConfigManager configManager;

    @BeforeAll
    static void connect() throws Exception {
        // The store and the broker URL are both set before the factory is asked for the manager,
        // so the manager is built over them.
        TestDatabase.useAsConfigStore();
        // config events go through an in-process broker
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://configmanagerimpltest?broker.persistent=false&broker.useJmx=false");
        // Asked for with explicit database URL, user and password, unlike the no-argument factory
        // call in the other test classes.
        configManager = ConfigManagerFactory.getInstance().getConfigManager(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        // The reset clears the tables before the seed rows go in, so every test sees the same
        // users.
        TestDatabase.reset();
        // USERS holds five ids, three of them system accounts; USERINFO has detail rows only for
        // u1 and u2, and u2's roles and email are NULL so the tests can see how missing values
        // come back.
        sql("INSERT INTO USERS VALUES ('u1'), ('u2'), ('config'), ('trademonitor'), ('appserver')",
                "INSERT INTO USERINFO (USERID, LOGINID, FIRSTNAME, LASTNAME, ROLES, EMAIL) VALUES"
                        + " ('u1', 'login1', 'Una', 'One', 'TRADER,ADMIN', 'u1@desk'), ('u2', 'login2', 'Dos', 'Two', NULL, NULL)");
    }

    @Test
    void aGroupIsSavedCopiedRenamedAssignedUnassignedAndDeletedAndEachChangeIsPublished() throws Exception {
        // A blocking queue lets the test thread wait, with a timeout, for events that arrive
        // asynchronously through the broker.
        BlockingQueue<ConfigEvent> events = new LinkedBlockingQueue<>();
        ConfigListener listener = recorder(events);
        configManager.addConfigListener("/Groups", listener);
        // The finally removes the listener even when an assertion fails, so the shared manager
        // stops feeding this queue.
        try {
            // A new group starts from the description's default config; setting the id makes its
            // path ("/Groups", "traders").
            Config traders = configManager.getConfigDescription("/Groups").getDefaultConfig();
            traders.setId("traders");
            traders.getChild("Description").setValue("Equity traders");
            configManager.saveConfig(traders);
            assertEquals("Equity traders", configManager.loadConfig(path("traders")).getChild("Description").getValue());

            // Copy and then rename: the copy lands at sales and is moved to desk, so only traders
            // and desk remain, as the getAllGroups check confirms.
            configManager.copyConfig(path("traders"), path("sales"));
            configManager.renameConfig(path("sales"), path("desk"));
            assertNull(configManager.loadConfig(path("sales")));
            Config desk = configManager.loadConfig(path("desk"));
            assertEquals("desk", desk.getId());
            assertEquals("Equity traders", desk.getChild("Description").getValue(), "the renamed copy keeps its values");
            assertEquals(Set.of("traders", "desk"), configManager.getAllGroups());

            // "nobody" has no USERS row and is dropped; two configs times two known users gives
            // four assignments.
            configManager.assignConfigs(Set.of(path("traders"), path("desk")), Set.of("u1", "u2", "nobody"));
            assertEquals(Set.of("u1", "u2"), configManager.getAssignedUsers(path("traders")), "unknown users are not assigned");
            assertEquals(Set.of(path("traders"), path("desk")), configManager.getAssignedConfigPaths("u1", "/Groups"));
            assertEquals(Set.of("u1", "u2"), configManager.getAssignedConfigPathToUsers("/Groups").get(path("traders")), "GLOBAL is left out");

            configManager.unassignConfig(path("traders"), "u2");
            assertEquals(Set.of("u1"), configManager.getAssignedUsers(path("traders")));

            // Deleting traders also removes its last assignment, to u1, so u1 keeps only desk and
            // the delete event names u1.
            configManager.deleteConfig(path("traders"));
            assertNull(configManager.loadConfig(path("traders")));
            assertEquals(Set.of(path("desk")), configManager.getAssignedConfigPaths("u1", "/Groups"));

            // Seven events are expected; each is waited for up to 30 seconds, and a timeout fails
            // with the kinds already seen, which shows where publishing stopped.
            List<Class<?>> kinds = new ArrayList<>();
            ConfigEvent last = null;
            while (kinds.size() < 7) {
                last = events.poll(30, TimeUnit.SECONDS);
                assertNotNull(last, "events so far: " + kinds);
                kinds.add(last.getClass());
            }
            // Six calls give seven events, so one call publishes two: the copy shows up as a save,
            // the bulk assignConfigs as a single assign, and the list ends with two unassigns and
            // then the delete.
            assertEquals(List.of(SaveConfigEvent.class, SaveConfigEvent.class, RenameConfigEvent.class, AssignConfigEvent.class,
                    UnassignConfigEvent.class, UnassignConfigEvent.class, DeleteConfigEvent.class), kinds);
            // last is the seventh event, which the kinds check has just shown to be the delete, so
            // the cast holds.
            assertEquals(Map.of(path("traders"), Set.of("u1")), new HashMap<>(((DeleteConfigEvent) last).getUnassignedUsersMap()),
                    "the delete names the users it unassigned");
        } finally {
            configManager.removeConfigListener("/Groups", listener);
        }
    }

    @Test
    void usersComeFromUserinfoWithoutTheSystemAccountsAndGroupMembersFromTheirUserConfigs() throws Exception {
        // saveObject stores an empty properties row for u1; the UPDATE then writes into DATA a
        // java.util.prefs XML export whose node p carries DESCRIPTION "Desk user".
        ConfigUtil.getInstance(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD).saveObject("u1", "properties", "user", "");
        sql("UPDATE CONFIG SET DATA = '<preferences><root type=\"user\"><map/><node name=\"p\"><map>"
                + "<entry key=\"DESCRIPTION\" value=\"Desk user\"/></map></node></root></preferences>' WHERE TYPE = 'properties'");

        // The three system accounts seeded in USERS are left out; admin is expected although this
        // class inserts no admin row.
        assertEquals(Set.of("admin", "u1", "u2"), configManager.getAllUsers());
        Map<String, Config> users = new HashMap<>();
        for (Config user : configManager.getUsers()) {
            users.put(user.getId(), user);
        }
        assertEquals(Set.of("admin", "u1", "u2"), users.keySet());
        Config u1 = users.get("u1");
        // Each user read from USERINFO has the key /User, distinct from the /Users membership
        // configs saved below.
        assertEquals("/User", u1.getKey());
        assertEquals("login1", u1.getChild("Login Id").getValue());
        assertEquals("Una", u1.getChild("First Name").getValue());
        // ROLES 'TRADER,ADMIN' comes back split at the comma as a list in stored order; u2's NULL
        // roles become an empty list.
        assertEquals(List.of("TRADER", "ADMIN"), u1.getChild("Roles").getValue());
        assertEquals("u1@desk", u1.getChild("Email").getValue());
        assertEquals("Desk user", u1.getChild("Properties").getValue(), "the description of the user's stored properties");
        // u2 has no stored properties, so its Properties child shows "(Client)" instead of a
        // description.
        assertEquals("(Client)", users.get("u2").getChild("Properties").getValue());
        assertEquals(List.of(), users.get("u2").getChild("Roles").getValue());

        // Saves one /Users config per user with a single group, u1 in desk and u2 in sales;
        // getUsers(group) answers from these configs and gives an empty set, not null, for an
        // unknown group.
        for (String[] member : new String[][] {{"u1", "desk"}, {"u2", "sales"}}) {
            Config user = configManager.getConfigDescription("/Users").getDefaultConfig();
            user.setId(member[0]);
            user.getChild("Groups").setValue(new ArrayList<>(List.of(member[1])));
            configManager.saveConfig(user);
        }
        assertEquals(Set.of("u1"), configManager.getUsers("desk"));
        assertEquals(Set.of(), configManager.getUsers("nobody's group"));
    }

    @Test
    void writesRefuseWhatTheyCannotStore() throws Exception {
        Config unnamed = configManager.getConfigDescription("/Groups").getDefaultConfig();
        assertThrows(ExceptionCollection.class, () -> configManager.saveConfig(unnamed), "a multi-instance config needs an id");
        // The refused save leaves nothing behind: loadConfigs gives an empty set, not null.
        assertEquals(Set.of(), configManager.loadConfigs("/Groups"));

        Config roles = configManager.getConfigDescription("/Roles").getDefaultConfig();
        configManager.saveConfig(roles);
        assertNotNull(configManager.loadSingleInstanceConfig("/Roles"), "a single-instance config is named after its path");

        // An empty user set is refused with "Please select users", even for a path that was never
        // saved.
        Exception noUsers = assertThrows(Exception.class, () -> configManager.assignConfigs(Set.of(path("any")), Set.of()));
        assertEquals("Please select users", noUsers.getMessage());
        // Renaming into another description (/Groups to /Roles) is an IllegalArgumentException;
        // renaming a path that does not exist fails with a message starting "No config found".
        assertThrows(IllegalArgumentException.class, () -> configManager.renameConfig(path("a"), new ConfigPath("/Roles", "b")));
        Exception missing = assertThrows(Exception.class, () -> configManager.renameConfig(path("absent"), path("b")));
        assertTrue(missing.getMessage().startsWith("No config found"), missing.getMessage());
    }

    @Test
    void importedConfigsLoadOnlyWhenTheirXmlIsMadeOfTheStoredClasses() throws Exception {
        Config traders = configManager.getConfigDescription("/Groups").getDefaultConfig();
        traders.setId("traders");
        traders.getChild("Description").setValue("Equity traders");
        configManager.saveConfig(traders);
        // Exports the config tables to a stream and imports them straight back; the saved group
        // must load unchanged after the round trip.
        ConfigUtil store = ConfigUtil.getInstance(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
        store.importTables(new ByteArrayInputStream(store.exportTablesToStream().readAllBytes()));
        assertEquals("Equity traders", configManager.loadConfig(path("traders")).getChild("Description").getValue());

        // XML in the java.beans persistence form whose one element calls
        // System.setProperty("imported.property", "set").
        String data = "<java><object class=\"java.lang.System\" method=\"setProperty\"><string>imported.property</string>"
                + "<string>set</string></object></java>";
        // A hand-built dump: one CONFIG row, id 1, named desk under /Groups with that XML as DATA,
        // each "<" escaped as "&lt;" so it stays text inside the column element, plus a
        // USERXCONFIGTBL row giving id 1 to GLOBAL.
        store.importTables(new ByteArrayInputStream(("<configdump><table name=\"CONFIG\"><row><column name=\"ID\">1</column>"
                + "<column name=\"TYPE\">/Groups</column><column name=\"NAME\">desk</column><column name=\"DATA\">"
                + data.replace("<", "&lt;") + "</column></row></table><table name=\"USERXCONFIGTBL\"><row>"
                + "<column name=\"USERID\">GLOBAL</column><column name=\"CONFIGID\">1</column></row></table></configdump>")
                        .getBytes(StandardCharsets.UTF_8)));
        // Loading desk must throw rather than build an object from that XML, and the property
        // checked next must still be unset.
        assertThrows(Exception.class, () -> configManager.loadConfig(path("desk")));
        assertNull(System.getProperty("imported.property"), "the stored XML calls no method of a class it is not made of");
    }

    @Test
    void schemaQueriesAnswerFromTheDescriptorsFoundOnTheClassPath() throws Exception {
        // Lookup takes the fully qualified class name or the simple name; an unknown name gives an
        // empty map, not null.
        assertEquals(Set.of("/Groups"), configManager.getConfigDescriptionsForDescriptor("configdescriptor.GroupsConfigDescriptor").keySet());
        assertEquals(Set.of("/Groups"), configManager.getConfigDescriptionsForDescriptor("GroupsConfigDescriptor").keySet());
        assertTrue(configManager.getConfigDescriptionsForDescriptor("NoSuchDescriptor").isEmpty());
        assertEquals(GroupsConfigDescriptor.class, configManager.getConfigDescriptorClass("/Groups"));
        // The broker code mapping key is access-controllable and /Groups is not.
        assertTrue(configManager.isAccessControllabeConfigDescriptor(BrokerCodeMapping.BROKERCODE_MAPPING_KEY));
        assertFalse(configManager.isAccessControllabeConfigDescriptor("/Groups"));
        assertNull(configManager.getConfigDescription("/No/Such/Path"));
        // The list and map forms must hold the same descriptions: count sums the map's list sizes
        // to compare with the list's size.
        assertEquals(configManager.loadConfigDescriptions().size(), count(configManager.loadConfigDescriptionMap()));
        // The map is keyed by simple descriptor class name, then by config key.
        assertTrue(configManager.getAllAvailableConfigDescriptions().get("UserGroupsConfigDescriptor").containsKey("/Users"));
    }

    /**
     * Sums the size of every list in the map, e.g. lists of 3 and 2 give 5; an empty map gives 0.
     */
    private static int count(Map<String, List<ConfigDescription>> map) {
        int n = 0;
        for (List<ConfigDescription> list : map.values()) {
            n += list.size();
        }
        return n;
    }

    /**
     * All group paths in these tests sit under /Groups, e.g. path("desk") is ("/Groups", "desk").
     */
    private static ConfigPath path(String group) {
        return new ConfigPath("/Groups", group);
    }

    /**
     * Runs the statements in order on one connection and statement, both closed by
     * try-with-resources; a failing statement throws and the rest are skipped.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Returns a listener that puts each event of all five kinds into the queue in the order its
     * callbacks run, filtering nothing, so the test sees every event for the key it is registered
     * under.
     */
    static ConfigListener recorder(BlockingQueue<ConfigEvent> events) {
        return new ConfigListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void configSaved(SaveConfigEvent e) {
                events.add(e);
            }

            @Override
            public void configRenamed(RenameConfigEvent e) {
                events.add(e);
            }

            @Override
            public void configDeleted(DeleteConfigEvent e) {
                events.add(e);
            }

            @Override
            public void configAssigned(AssignConfigEvent e) {
                events.add(e);
            }

            @Override
            public void configUnassigned(UnassignConfigEvent e) {
                events.add(e);
            }
        };
    }
}
