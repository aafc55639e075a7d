/*
 * Captures audit entries with a log handler that keeps each message starting with "AUDIT ". It
 * then drives the web-start config service and the remote admin service the way a client does,
 * through WireMethod calls made as admin. Class setup logs the service in once against the test
 * database, with the naming provider pointed at an in-VM broker URL. Each test starts from a reset
 * database holding users u1, u2 and u9 and from an empty capture list. The helpers only, last and
 * count find entries by their subtype text, and the assertions check the New Value and Prior Value
 * text that the loggers write.
 */
package com.aldavio.configuration.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.admin.commons.RemoteAdminServiceImpl;
import com.aldavio.admin.data.UserBean;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.webstart.ConfigServiceImpl;
import com.indigo.utils.Log;
import com.indigo.utils.WireMethod;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.PropertyFile;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J48: the config audit trail. The web-start config service audits the saves, deletes, assignments and renames of
 * the audited descriptions through AuditLogger and the per-description IConfigNodeAudit loggers; the remote admin
 * service audits admin operations through AdminServicesAuditTrailLogger. Entries go to the audit trail (the log).
 */
class AuditLoggerTest {

    /**
     * The log handler can run on whichever thread logs, and the test thread also reads the list,
     * so every access synchronizes on the list itself.
     */
    private static final List<String> AUDIT = new ArrayList<>();
    private static ConfigServiceImpl service;
    private static IConfigManager configManager;

    @BeforeAll
    static void configServiceLoggedIn() throws Exception {
        TestDatabase.useAsConfigStore();
        // An in-VM broker that keeps nothing on disk and has JMX off, so the test needs no
        // external messaging server.
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://auditloggertest?broker.persistent=false&broker.useJmx=false");
        Log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only messages starting with "AUDIT " are kept; the rest of the log output is
                // ignored here.
                if (record.getMessage().startsWith("AUDIT ")) {
                    synchronized (AUDIT) {
                        AUDIT.add(record.getMessage());
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Logged in once for all tests; each call also names admin as its current user through
        // wire.
        service = new ConfigServiceImpl();
        service.login(TestDatabase.URL, "admin", "admin");
        // The store the service writes to, used here to build default configs and to check what
        // was saved, assigned or deleted.
        configManager = ConfigManagerFactory.getInstance().getConfigManager();
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        TestDatabase.reset();
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            // u9 also gets a USERINFO row so that the admin-service test can load u9 as a UserBean
            // through ConfigUtil.
            s.execute("INSERT INTO USERS VALUES ('u1'), ('u2'), ('u9')");
            s.execute("INSERT INTO USERINFO (USERID, LOGINID, FIRSTNAME, LASTNAME, SUBID) VALUES ('u9', 'u9', 'Nine', 'User', 'u9')");
        }
        // Cleared on each run, so each test counts only the entries its own calls produce.
        synchronized (AUDIT) {
            AUDIT.clear();
        }
    }

    @Test
    void aUsersGroupsChangeIsAuditedWithItsPriorValueAndANewUserConfigIsSaved() throws Throwable {
        // The description's default config serves as the template; setting the id makes it the
        // /Users config of u9.
        Config user = configManager.getConfigDescription("/Users").getDefaultConfig();
        user.setId("u9");
        save(user);
        assertNotNull(configManager.loadConfig(new ConfigPath("/Users", "u9")), "a first /Users config, with nothing before it to compare");

        user.getChild("Groups").setValue(new ArrayList<>(List.of("desk")));
        save(user);
        // only() fails unless exactly one entry matches, so the first save must not have logged a
        // Groups entry.
        String entry = only("subtype=Groups");
        assertTrue(entry.startsWith("AUDIT ") && entry.contains(" user=admin "), entry);
        // The new and prior values are joined by "||", and each lists Name, Groups and Enable Self
        // Approval; here Groups goes from [] to [desk].
        assertTrue(entry.endsWith(": New Value == Name=u9, Groups=[desk], Enable Self Approval=N||Prior Value == Name=u9, Groups=[], Enable Self Approval=N"),
                entry);

        // Saving the same values again must leave the count at one.
        save(user);
        assertEquals(1, count("subtype=Groups"), "an unchanged save is not audited");
    }

    @Test
    void aDestinationsSetupAssignmentsAndRemovalAreAudited() throws Throwable {
        Config destination = configManager.getConfigDescription("/Destination").getDefaultConfig();
        destination.setId("NYSE");
        save(destination);
        // A new destination is logged as its current value alone, with no New or Prior split.
        assertTrue(only("subtype=Destination Setup").endsWith(": Name=NYSE, Assignees=[]"));

        ConfigPath nyse = new ConfigPath("/Destination", "NYSE");
        // The assignment of NYSE to u1 goes through the service as well and is audited under the
        // same subtype as a save, with the assignee list as the change.
        service.execute("admin", wire("assignConfigs", new Class<?>[] {Set.class, Set.class}, new HashSet<>(Set.of(nyse)), new HashSet<>(Set.of("u1"))));
        assertEquals(Set.of("u1"), configManager.getAssignedUsers(nyse));
        // last() is used because the save and the assignment both match this subtype.
        assertTrue(last("subtype=Destination Setup").endsWith(": New Value == Name=NYSE, Assignees=[u1]||Prior Value == Name=NYSE, Assignees=[]"));

        service.execute("admin", wire("deleteConfig", new Class<?>[] {ConfigPath.class}, nyse));
        assertNull(configManager.loadConfig(nyse));
        // A removal logs [Destination Removed] as the new value and the last assigned state,
        // Assignees=[u1], as the prior one.
        assertTrue(last("subtype=Destination Setup").endsWith(": New Value == [Destination Removed]||Prior Value == Name=NYSE, Assignees=[u1]"));
    }

    @Test
    void configsSavedTogetherThroughTheVarargsSaveAreEachAudited() throws Throwable {
        Config nyse = configManager.getConfigDescription("/Destination").getDefaultConfig();
        nyse.setId("NYSE");
        Config lse = nyse.copy();
        lse.setId("LSE");
        // The cast to Object makes the array one argument, instead of having it spread over the
        // varargs parameter of wire.
        service.execute("admin", wire("saveConfig", new Class<?>[] {Config[].class}, (Object) new Config[] {nyse, lse}));

        assertNotNull(configManager.loadConfig(new ConfigPath("/Destination", "LSE")));
        // One entry for each config, NYSE and LSE, even though both arrived in a single call.
        assertEquals(2, count("subtype=Destination Setup"), "audit entries: " + AUDIT);
    }

    @Test
    void configsOfTwoAuditedDescriptionsSavedTogetherAreBothAudited() throws Throwable {
        Config user = configManager.getConfigDescription("/Users").getDefaultConfig();
        user.setId("u9");
        save(user);
        user.getChild("Groups").setValue(new ArrayList<>(List.of("desk")));
        Config destination = configManager.getConfigDescription("/Destination").getDefaultConfig();
        destination.setId("NYSE");
        // One call carries a changed /Users config and a new /Destination config, and each must
        // produce its own entry under its own subtype.
        service.execute("admin", wire("saveConfig", new Class<?>[] {Set.class}, new HashSet<>(Set.of(user.copy(), destination))));

        assertEquals(1, count("subtype=Groups"), "audit entries: " + AUDIT);
        assertEquals(1, count("subtype=Destination Setup"), "audit entries: " + AUDIT);
    }

    @Test
    void anAdminOperationIsAuditedWithTheMessagesOfItsResult() throws Throwable {
        UserBean u9 = ConfigUtil.getInstance(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD).getUser("u9");
        // The admin service is called with a WireMethod that names the UserManagement service, its
        // delete method and a list holding u9.
        WireMethod delete = new WireMethod("UserManagement", "delete", new Class<?>[] {List.class}, new Object[] {new ArrayList<>(List.of(u9))});
        delete.setCurrentUser("admin");

        new RemoteAdminServiceImpl().execute(delete);

        String entry = only("subtype=User Management");
        // Unlike the config trail, this entry has a space before "||"; the prior value must
        // mention u9.
        assertTrue(entry.contains(" user=admin ") && entry.contains("New Value == [User Removed] ||Prior Value == "), entry);
        assertTrue(entry.contains("u9"), entry);
    }

    private static void save(Config config) throws Throwable {
        // Sends a copy of the config, in a one-element set, through the Set overload of
        // saveConfig.
        service.execute("admin", wire("saveConfig", new Class<?>[] {Set.class}, new HashSet<>(Set.of(config.copy()))));
    }

    private static WireMethod wire(String method, Class<?>[] types, Object... args) {
        // Both name arguments get the method name here, whereas the admin test passes a service
        // name first.
        WireMethod wireMethod = new WireMethod(method, method, types, args);
        wireMethod.setCurrentUser("admin");
        return wireMethod;
    }

    private static String only(String part) {
        // Fails with the whole capture list in its message, then returns the single matching
        // entry.
        assertEquals(1, count(part), "audit entries: " + AUDIT);
        return last(part);
    }

    private static String last(String part) {
        synchronized (AUDIT) {
            // Searches from the end so that the most recent matching entry is returned.
            for (int i = AUDIT.size() - 1; i >= 0; i--) {
                if (AUDIT.get(i).contains(part)) {
                    return AUDIT.get(i);
                }
            }
        }
        throw new AssertionError("no audit entry with " + part + ": " + AUDIT);
    }

    private static long count(String part) {
        synchronized (AUDIT) {
            // Matches by substring, so an entry counts wherever the text appears in it.
            return AUDIT.stream().filter(entry -> entry.contains(part)).count();
        }
    }
}
