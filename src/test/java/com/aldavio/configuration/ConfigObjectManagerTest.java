/*
 * Shares one database, broker and manager set up once in store, where a product descriptor jar
 * joins the program classes so /Product/Venues and its ProductVenue type exist. The tests write
 * through IConfigManager and watch the typed objects and caches catch up; since updates arrive
 * through published events, each such check polls with await for up to 30 seconds. Each test uses
 * names of its own (nyse, cached, desk, floor) because the store is reset only once, before all of
 * them.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.cache.data.CacheManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.global.UserGroupAccessor;
import com.aldavio.configuration.testsupport.ProductDescriptorJar;
import com.aldavio.configuration.testsupport.ProductVenue;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.utils.properties.PropertyFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J43: typed config objects (ConfigObjectManager) and the caches that follow config events: CacheManager,
 * UserGroupAccessor and the GUI's ConfigCollectionManager. The tests share one database and use names of their own.
 */
class ConfigObjectManagerTest {

    private static IConfigManager configManager;

    @BeforeAll
    static void store() throws Exception {
        TestDatabase.reset();
        TestDatabase.useAsConfigStore();
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://configobjectmanagertest?broker.persistent=false&broker.useJmx=false");
        // The descriptor jar is built and put with the program classes before the manager is
        // created, so its descriptions are among those the manager loads.
        ProductDescriptorJar.useWithProgramClasses(ProductDescriptorJar.build());
        configManager = ConfigManagerFactory.getInstance().getConfigManager();
    }

    @Test
    void configsBecomeTypedObjectsThatFollowLaterSavesAndDeletes() throws Exception {
        Config nyse = configManager.getConfigDescription("/Product/Venues").getDefaultConfig();
        nyse.setId("nyse");
        nyse.getChild("Name").setValue("New York");
        configManager.saveConfig(nyse);

        ConfigObjectManager objects = ConfigObjectManager.getInstance();
        // The typed object reads child values through ProductVenue's getters: Name was set, and
        // Port and enabled keep the description's defaults.
        ProductVenue venue = objects.getConfigObject(new ConfigPath("/Product/Venues", "nyse"), ProductVenue.class);
        assertEquals("New York", venue.getName());
        assertEquals(9000, venue.getPort(), "the description's default");
        assertEquals(Boolean.TRUE, venue.isEnabled());
        // The overload without a class returns the very instance already cached.
        assertSame(venue, objects.getConfigObject(new ConfigPath("/Product/Venues", "nyse")), "the object is cached");

        // Saving a new port updates the object the caller already holds; comparing through
        // Integer.valueOf also copes with a null port while waiting.
        nyse.getChild("Port").setValue(9100);
        configManager.saveConfig(nyse);
        await(() -> Integer.valueOf(9100).equals(venue.getPort()), "the saved port reaches the object the caller holds");

        // The boolean asks for a missing object to be created: true creates and stores lse, false
        // for absent returns null.
        ProductVenue lse = objects.getConfigObject("/Product/Venues", "lse", ProductVenue.class, true);
        assertNotNull(lse);
        assertNotNull(configManager.loadConfig(new ConfigPath("/Product/Venues", "lse")), "a missing object is created and stored");
        assertNull(objects.getConfigObject("/Product/Venues", "absent", ProductVenue.class, false));

        // The returned map is live: deleting nyse later removes it from this same map, which the
        // await polls.
        Map<?, ?> all = objects.getAllConfigObjects("/Product/Venues", ProductVenue.class);
        assertSame(venue, all.get("nyse"));
        assertTrue(all.containsKey("lse"));
        configManager.deleteConfig(new ConfigPath("/Product/Venues", "nyse"));
        await(() -> !all.containsKey("nyse"), "a deleted config leaves the live map");

        Exception unknown = assertThrows(Exception.class, () -> objects.getConfigObject("/No/Such", ProductVenue.class));
        assertTrue(unknown.getMessage().startsWith("Config Description not found"), unknown.getMessage());
    }

    @Test
    void theCacheServesRegisteredDescriptionsAndFollowsTheirEvents() throws Exception {
        // Registering /Groups before any save; a name never stored gives null from the cache.
        CacheManager cache = CacheManager.getInstance();
        cache.registerCDForCaching("/Groups");
        assertNull(cache.getConfig("/Groups", "cached", false));

        Config group = configManager.getConfigDescription("/Groups").getDefaultConfig();
        group.setId("cached");
        group.getChild("Description").setValue("first");
        configManager.saveConfig(group);
        await(() -> cached("cached") != null, "a saved config enters the cache");
        group.getChild("Description").setValue("second");
        configManager.saveConfig(group);
        // cached is called twice per poll, each call returning the cache's current entry for the
        // name.
        await(() -> cached("cached") != null && "second".equals(cached("cached").getChild("Description").getValue()), "and is replaced");

        configManager.deleteConfig(new ConfigPath("/Groups", "cached"));
        await(() -> cached("cached") == null, "a deleted config leaves the cache");
        assertNotNull(cache.getConfig("/Roles", "Roles", false), "a description not cached is read from the database");
    }

    @Test
    void usersGroupsAndApproversAreKeptFromTheUserAndGroupConfigs() throws Exception {
        // ann self-approves and is in desk; bob is in desk and ops without self approval; desk's
        // only approver is boss.
        saveUser("ann", true, "desk");
        saveUser("bob", false, "desk", "ops");
        saveGroup("desk", "boss");

        UserGroupAccessor accessor = UserGroupAccessor.getInstance();
        // loaded from the store, or (when another test made the accessor first) from the save events
        await(() -> accessor.getUsers("desk").size() == 2 && accessor.getGroupApprovers("desk").equals(Set.of("boss")), "users and groups known");
        assertEquals(List.of("desk"), accessor.getGroups("ann"));
        assertEquals(Set.of("ann", "bob"), Set.copyOf(accessor.getUsers("desk")));
        assertTrue(accessor.isUserBelongsToGroup("bob", "ops"));
        // ann's approvers are desk's {boss} plus ann herself through self approval; bob gets only
        // {boss}.
        assertEquals(Set.of("boss", "ann"), accessor.getApprovers("ann"), "self approval adds the user");
        assertEquals(Set.of("boss"), accessor.getApprovers("bob"));
        assertEquals(List.of(), accessor.getGroups("nobody"));

        // Saving desk again replaces its approver list instead of merging, so boss goes and only
        // chief remains.
        saveGroup("desk", "chief");
        await(() -> accessor.getGroupApprovers("desk").equals(Set.of("chief")), "a saved group changes its approvers");
        configManager.deleteConfig(new ConfigPath("/Users", "bob"));
        // Deleting bob's user config leaves desk with ann alone; deleting desk then leaves ann in
        // no group.
        await(() -> accessor.getUsers("desk").equals(List.of("ann")), "a deleted user leaves its groups");
        configManager.deleteConfig(new ConfigPath("/Groups", "desk"));
        await(() -> accessor.getGroups("ann").isEmpty() && !accessor.getGroups().contains("desk"), "a deleted group leaves its users");
    }

    @Test
    void theGuiCollectionHoldsTheStoredConfigsAndTheirAssignments() throws Exception {
        // carl gets both a USERS and a USERINFO row, since assignment skips users the store does
        // not know.
        saveGroup("floor", "boss");
        try (java.sql.Connection c = TestDatabase.connect(); java.sql.Statement s = c.createStatement()) {
            s.execute("INSERT INTO USERS VALUES ('carl')");
            s.execute("INSERT INTO USERINFO (USERID, LOGINID) VALUES ('carl', 'carl')");
        }
        configManager.assignConfig(new ConfigPath("/Groups", "floor"), "carl");

        // SUPER ADMIN passes the start-up role check, so start fills ConfigCollectionManager.
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
        ConfigManagerStartup.getInstance().start(configManager, "admin");
        ConfigCollectionManager collections = ConfigCollectionManager.getInstance();
        ConfigPath floor = new ConfigPath("/Groups", "floor");
        Config stored = collections.getConfigCollection().lookupByConfigPath(floor);
        assertNotNull(stored);
        assertNotSame(stored, collections.getConfigGUICollection().lookupByConfigPath(floor), "the GUI edits a copy");
        assertNotNull(collections.getConfigDescriptionCollection().lookupByConfigKey("/Groups"));
        assertEquals(Set.of("carl"), collections.getAssignedUsers(floor), "the pseudo-user GLOBAL is not an assignee");
        assertTrue(collections.getConfigPaths("carl").contains(floor));

        // removeConfig drops floor from the stored and GUI collections and from the assignment
        // lookups in both directions.
        collections.removeConfig(floor);
        assertNull(collections.getConfigCollection().lookupByConfigPath(floor));
        assertNull(collections.getConfigGUICollection().lookupByConfigPath(floor));
        assertTrue(collections.getAssignedUsers(floor).isEmpty());
        assertFalse(collections.getConfigPaths("carl").contains(floor));
    }

    /**
     * Wraps the checked exception so the lookup can sit inside a Supplier lambda.
     */
    private static Config cached(String group) {
        try {
            return CacheManager.getInstance().getConfig("/Groups", group, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a /Users config from defaults with the given groups and self-approval flag.
     */
    private static void saveUser(String user, boolean selfApproval, String... groups) throws Exception {
        Config config = configManager.getConfigDescription("/Users").getDefaultConfig();
        config.setId(user);
        config.getChild("Groups").setValue(new ArrayList<>(List.of(groups)));
        config.getChild("Enable Self Approval").setValue(selfApproval);
        configManager.saveConfig(config);
    }

    /**
     * Builds a /Groups config from defaults with the given approvers; saving an existing name
     * replaces it.
     */
    private static void saveGroup(String group, String... approvers) throws Exception {
        Config config = configManager.getConfigDescription("/Groups").getDefaultConfig();
        config.setId(group);
        config.getChild("Approver").setValue(new ArrayList<>(List.of(approvers)));
        configManager.saveConfig(config);
    }

    /**
     * Checks the condition every 50 ms for up to 30 seconds and fails with the message once the
     * deadline passes; a condition true at once returns without sleeping.
     */
    private static void await(Supplier<Boolean> condition, String what) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 30000; !condition.get(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < deadline, what);
        }
    }
}
