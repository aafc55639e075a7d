/*
 * Runs the Web Start start-up plug-in end to end against a real test server and database, with the
 * test playing the launcher. The server starts once for the class. System properties like the ones
 * the launcher would pass point the client's sign-in lookup at the server's RMI port. Each test
 * hands ConfigWebStartUpProcess an authentication result and a recording login frame. It then
 * checks the frame's messages, progress, resets and close, along with the window and system
 * properties the plug-in leaves behind.
 */
package com.aldavio.webstart;

import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.ILoginFrame;
import com.aldavio.clientstartup.LoginFrameUtil;
import com.aldavio.clientstartup.webstartup.JnlpUtil;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.PropertyFile;

import java.awt.Window;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J2: the Web Start start-up plug-in, called as the launcher calls it after the server's ConfigUserAuthenticator let
 * the user in (Java Web Start itself does not exist on Java 17: the test is the launcher).
 */
class ConfigWebStartUpProcessTest {

    private static TestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Resetting before the server starts lets each run begin from the same database state.
        TestDatabase.reset();
        server = TestServer.start();
        // what the launcher's JNLP gives the client
        System.setProperty("LoginHost", "127.0.0.1");
        // LoginFrameUtil.prepareConfigRMIConnection reads LoginHost (unless ServerHost is set) and
        // this port to find ConfigUserAuthenticator, so both must be set before any test
        // authenticates.
        System.setProperty("remoteAuthenticationPort", String.valueOf(server.rmiPort));
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void anAuthenticatedUserGetsTheConfigurationWindowWithTheirStoredPropertiesAndTheLoginFrameCloses() throws Exception {
        Properties stored = new Properties();
        stored.setProperty("LOG_CLIENT_REQUESTS", "true");
        // Stores LOG_CLIENT_REQUESTS=true as the admin's properties, so the final property check
        // can show that the plug-in read them.
        ConfigUtil.getInstance(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD).saveObject("admin",
                "config_management_user", "admin", stored);
        // The hash covers the user name followed by the password, here "admin" + "admin" =
        // "adminadmin"; downloadJars is true and passwordManagementRequired is false.
        AuthenticationResult result = LoginFrameUtil.prepareConfigRMIConnection().authenticate("admin",
                AldavioPasswordService.hashAndHex("adminadmin"), JnlpUtil.getLocalIpSet(), JnlpUtil.getLocalHostName(), true, false);
        RecordingLoginFrame loginFrame = new RecordingLoginFrame();

        // Passes one host, one port, no jar URLs and the server's real result, whose profile the
        // plug-in needs to open the window.
        new ConfigWebStartUpProcess().startup(new String[] { "127.0.0.1" }, new int[] { server.rmiPort }, loginFrame, false,
                new URL[0], false, false, result);

        Window main = window("Configuration Management - admin", 90000);
        // The title is read on the event thread, as Swing requires, and carries the role suffix
        // after the user name.
        assertEquals("Configuration Management - admin[SUPER ADMIN]", onEdt(() -> ((JFrame) main).getTitle()));
        // disposeLoginFrame counts the latch down; on failure the recorded messages show how far
        // start-up got.
        assertTrue(loginFrame.disposed.await(60, TimeUnit.SECONDS), "login frame closed once the window is up: " + loginFrame.messages);
        // The test never sets DB_URL or DB_User itself, so matching values show they came from the
        // server.
        assertEquals(TestDatabase.URL, System.getProperty("DB_URL"), "the DB URL comes from the server");
        assertEquals(TestDatabase.USER, System.getProperty("DB_User"), "and so does the DB user");
        assertEquals("true", PropertyFile.getInstance().getProperty("LOG_CLIENT_REQUESTS"),
                "the user's stored properties are read with the profile's DB password");
        assertTrue(loginFrame.messages.contains("Launching Configuration Management"), loginFrame.messages.toString());
    }

    @Test
    void aResultWithoutProfileResetsTheLoginFrameWithAMessage() throws Exception {
        RecordingLoginFrame loginFrame = new RecordingLoginFrame();

        // The profile stays null because only setUserProfile fills it.
        new ConfigWebStartUpProcess().startup(new String[] { "127.0.0.1" }, new int[] { server.rmiPort }, loginFrame, false,
                new URL[0], false, false, new AuthenticationResult(false, null, null, null));

        // Expected outcome: exactly one reset, the no-profile text as the last status, and
        // progress back at 0.
        assertEquals(1, loginFrame.resets);
        assertEquals("No valid profile was found for this user.", loginFrame.messages.get(loginFrame.messages.size() - 1));
        assertEquals(0, loginFrame.progress);
    }

    /** The launcher's login window, as far as the plug-in sees it. */
    private static final class RecordingLoginFrame implements ILoginFrame {
        /**
         * The list and latch are thread-safe and the ints are volatile, so values written from
         * other threads are visible to the test thread.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();
        final CountDownLatch disposed = new CountDownLatch(1);
        volatile int progress;
        volatile int resets;

        /**
         * Progress bounds are ignored; only the latest progress value matters to the tests.
         */
        @Override
        public void setMinimumProgress(int min) {
        }

        @Override
        public void setMaximumProgress(int max) {
        }

        @Override
        public void setProgress(int progress) {
            this.progress = progress;
        }

        @Override
        public void setStatusMessage(String message) {
            messages.add(message);
        }

        @Override
        public void reset() {
            resets++;
        }

        @Override
        public void disposeLoginFrame() {
            disposed.countDown();
        }
    }
}
