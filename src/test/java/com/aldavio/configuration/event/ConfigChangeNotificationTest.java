/*
 * Checks that saves and deletes made through a client logged in to a started test server reach
 * that client's config listeners as events, and that the server's own listeners then rewrite
 * related configs. The database is reset and the server started once for the whole class, so every
 * test shares one store and one client manager, with no reset between tests. Event checks drain
 * per-path queues filled by recorder listeners using timed polls. State checks poll the store
 * through await until the server's reaction shows up or 30 seconds pass.
 */
package com.aldavio.configuration.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J13: config changes made through the server reach listeners in this (client) JVM over the JMS topic; J12: the
 * server's own listeners react to saves and deletes made by a client.
 */
class ConfigChangeNotificationTest {

    /**
     * Shared by every test and closed only after the last one has run.
     */
    private static TestServer server;
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        // The store is reset before the server starts, so the server begins from the reset data.
        TestDatabase.reset();
        server = TestServer.start();
        // Every later call in the class goes through this admin client manager.
        configManager = WebstartClient.login(server, "admin", "admin");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void aSaveAndADeleteOnTheServerReachTheListenersOfTheirPathInTheClient() throws Exception {
        BlockingQueue<ConfigEvent> groupEvents = new LinkedBlockingQueue<>();
        BlockingQueue<ConfigEvent> allEvents = new LinkedBlockingQueue<>();
        BlockingQueue<ConfigEvent> roleEvents = new LinkedBlockingQueue<>();
        // Listeners are registered before the save so its event cannot arrive unheard; the /Roles
        // listener exists only to show that events are filtered by path.
        configManager.addConfigListener("/Groups", recorder(groupEvents));
        configManager.addConfigListener("/Roles", recorder(roleEvents));
        // Registered without a path, this listener hears events for every path, which is why
        // next() skips events until one for /Groups turns up.
        configManager.addConfigListener(recorder(allEvents));

        // A new group is made from the description's default config and given an id, so saving it
        // creates "Desk A".
        Config group = configManager.getConfigDescription("/Groups").getDefaultConfig();
        group.setId("Desk A");
        configManager.saveConfig(group);

        // poll waits up to 30 seconds and returns null on timeout, so a missing event fails the
        // instanceof check with "save event: null" as the message.
        ConfigEvent saved = groupEvents.poll(30, TimeUnit.SECONDS);
        assertTrue(saved instanceof SaveConfigEvent, "save event: " + saved);
        assertEquals("Desk A", ((SaveConfigEvent) saved).getConfigs().iterator().next().getId());
        assertTrue(next(allEvents, "/Groups") instanceof SaveConfigEvent, "a listener for all paths hears it too");

        configManager.deleteConfig(new ConfigPath("/Groups", "Desk A"));
        ConfigEvent deleted = groupEvents.poll(30, TimeUnit.SECONDS);
        assertTrue(deleted instanceof DeleteConfigEvent, "delete event: " + deleted);
        assertEquals(new ConfigPath("/Groups", "Desk A"), ((DeleteConfigEvent) deleted).getConfigPaths().iterator().next());
        // Checked only after both /Groups events have arrived; isEmpty does not wait, so it shows
        // only that nothing for /Roles came in by then.
        assertTrue(roleEvents.isEmpty(), "a /Roles listener hears nothing of /Groups: " + roleEvents);
    }

    @Test
    void groupApproversAreAddedToTheUserAndADeletedUserLeavesTheApproverList() throws Exception {
        // The user jdoe is saved first, so the group that names jdoe as approver refers to an
        // existing user.
        Config user = configManager.getConfigDescription("/Users").getDefaultConfig();
        user.setId("jdoe");
        configManager.saveConfig(user);

        Config group = configManager.getConfigDescription("/Groups").getDefaultConfig();
        group.setId("Approvers");
        group.getChild("Approver").setValue(new ArrayList<>(List.of("jdoe")));
        configManager.saveConfig(group);

        // The test never writes the user's Groups child, so only a server listener can add
        // Approvers to it; String.valueOf turns the list into "[Approvers]" and a missing config
        // into "null".
        await(() -> String.valueOf(childValue(new ConfigPath("/Users", "jdoe"), "Groups")), "[Approvers]");

        configManager.deleteConfig(new ConfigPath("/Users", "jdoe"));
        // Deleting the user must make the server strip jdoe from the group's Approver list, which
        // then prints as "[]".
        await(() -> String.valueOf(childValue(new ConfigPath("/Groups", "Approvers"), "Approver")), "[]");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRoleAddedToRolesGetsAnAdminRoleAndARemovedRoleLosesIt() throws Exception {
        Config roles = configManager.loadConfig(new ConfigPath("/Roles", "Roles"));
        // The role names are copied into a new ArrayList, so AUDITOR is added to a list this test
        // owns before it is set back on the child.
        List<String> names = new ArrayList<>((List<String>) roles.getChild("Roles").getValue());
        names.add("AUDITOR");
        roles.getChild("Roles").setValue(names);
        configManager.saveConfig(roles);

        // The server is expected to create an admin role config at this path for the added role
        // and delete it when the role goes.
        ConfigPath auditor = new ConfigPath("/Administration/Admin Roles", "AUDITOR");
        // The boolean is compared as the string "true" or "false" because await works on strings.
        await(() -> String.valueOf(configManager.loadConfig(auditor) != null), "true");
        assertNotNull(configManager.loadConfig(auditor).getChild("Allowed Operations"));

        names.remove("AUDITOR");
        roles.getChild("Roles").setValue(names);
        configManager.saveConfig(roles);
        await(() -> String.valueOf(configManager.loadConfig(auditor) != null), "false");
        assertNull(configManager.loadConfig(new ConfigPath("/Administration/Admin Roles", "TRADER")), "TRADER is no admin role");
        // ADMIN must still exist, so removing AUDITOR drops only that one admin role.
        assertNotNull(configManager.loadConfig(new ConfigPath("/Administration/Admin Roles", "ADMIN")));
    }

    /**
     * Polls until an event for the given path arrives and discards events for other paths; once
     * the 30 second deadline has passed the remaining timeout is zero or negative, poll returns at
     * once, and null comes back.
     */
    private static ConfigEvent next(BlockingQueue<ConfigEvent> events, String path) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        ConfigEvent event;
        do {
            event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while (event != null && !path.equals(event.getPath()));
        return event;
    }

    private static Object childValue(ConfigPath path, String child) throws Exception {
        Config config = configManager.loadConfig(path);
        // A config that is not in the store gives null rather than a child value.
        return config == null ? null : config.getChild(child).getValue();
    }

    /**
     * Only save and delete events are queued; the adapter leaves every other callback doing
     * nothing.
     */
    private static ConfigListener recorder(BlockingQueue<ConfigEvent> events) {
        return new ConfigListenerAdapter() {
            private static final long serialVersionUID = 1L;

            @Override
            public void configSaved(SaveConfigEvent event) {
                events.add(event);
            }

            @Override
            public void configDeleted(DeleteConfigEvent event) {
                events.add(event);
            }
        };
    }

    /** Waits until the server's listeners have brought the store to the expected state. */
    private static void await(Callable<String> value, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // The value is read once before any sleep, so a state already reached passes at once;
        // after that it is read every 200 ms.
        String actual = value.call();
        while (!expected.equals(actual) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            actual = value.call();
        }
        // After the deadline the last value read is asserted, so a failure reports what the store
        // held at the end.
        assertEquals(expected, actual);
    }
}
