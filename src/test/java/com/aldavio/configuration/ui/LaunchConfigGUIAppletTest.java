/*
 * Exercises the applet route and the web login against a test server on a reset database. The
 * first test starts AppletViewer on the configApplet page with the superuser account. It expects
 * the server log to show the manager registered, then edits FIX_MSG_CACHE in the System Wide sheet
 * and polls the database row until the stored data holds true. It then checks in the log that the
 * save went over the wire and the listener did not, and that stopping the applet removes its
 * registry entry. The second test makes raw HTTP calls without cookies and expects a redirect to
 * login and a refused sign-in. The third looks up a proxy under a key the server does not hold and
 * expects the server's reason in the error.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.GuiActions;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.web.AppletRegistry;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import appletviewer.AppletViewer;

import java.awt.Component;
import java.awt.Window;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J4: the Config GUI applet, reached as a user reaches it. The server (ConfigWebServer, as bin/server.sh runs it)
 * serves the applet page /aldavio/configApplet behind the host's web login; the browser's part is played by the
 * plug-in stand-in AppletViewer (as bin/applet.sh runs it), signing in with the database account "superuser".
 */
class LaunchConfigGUIAppletTest {

    private static TestServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        TestDatabase.reset();
        server = TestServer.start();
        // The base ends with a slash; the page, login and servlet operation URLs are appended to
        // it.
        base = "https://127.0.0.1:" + server.httpsPort + "/aldavio/";
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void theAppletPageRunsTheConfigGuiForTheSessionsDatabaseUserAndAConfirmedEditIsSavedThroughTheServlet() throws Exception {
        // The arguments are the page URL followed by the account name and password.
        AppletViewer.main(new String[] {base + "configApplet", "superuser", "superuser"});

        // The log is checked as soon as main returns, without polling.
        assertTrue(server.log().contains("ConfigManager Registedred to Applet Registry successfuly"), "the page registered the manager");
        GuiActions.poll("the applet's config tree", () -> onEdt(() -> ConfigGuiComponent.getInstance().getConfigGUIInstance()
                .getConfigNavigationTree() != null));
        GuiActions.select(new String[] {"Properties", "System Wide"});
        assertEquals(Arrays.asList("SUPER ADMIN"), ConfigHelper.getUserRoles(), "the applet's roles for the session user superuser");
        Window frame = onEdt(() -> SwingUtilities.getWindowAncestor(ConfigGuiComponent.getInstance().getConfigGUIInstance()));
        // row gives -1 until a showing sheet lists the property, so this waits for System Wide to
        // load.
        GuiActions.poll("the System Wide sheet", () -> onEdt(() -> row(frame, "FIX_MSG_CACHE") >= 0));
        onEdt(() -> {
            PropertyTable table = find(frame, PropertyTable.class, Component::isShowing);
            // Column 1 is the value column of the property sheet.
            table.setValueAt(Boolean.TRUE, row(frame, "FIX_MSG_CACHE"), 1);
            return null;
        });
        click(onEdt(() -> find(frame, AbstractButton.class, b -> b.isShowing() && "Confirm".equals(b.getText()))));
        ModalDialogs.answer("Yes", 10000);
        // A plain substring check on the raw DATA text of the System Wide row; before the row
        // exists, storedSystemWide gives an empty string and the check fails.
        GuiActions.poll("System Wide saved with FIX_MSG_CACHE on", () -> storedSystemWide().contains("<boolean>true</boolean>"));

        // The key is "CONFIG_MANAGER:", the database URL, the user name and a trailing colon, the
        // same shape as the unregistered key in the third test.
        String key = "CONFIG_MANAGER:" + TestDatabase.URL + ":superuser:";
        assertTrue(server.log().contains("Got wire method: " + key + ".saveConfig"), "the save went to the servlet");
        assertFalse(server.log().contains(key + ".addConfigListener"), "listeners stay with the applet's own notifier");
        LaunchConfigGUIApplet applet = onEdt(() -> find(frame, LaunchConfigGUIApplet.class, a -> true));
        applet.stop();
        assertFalse(AppletRegistry.contains(key), "stopping the applet drops its proxy");
    }

    @Test
    void theWebLoginRefusesAWrongPasswordAndThePageSendsAVisitorWithoutASessionToIt() throws Exception {
        CookieHandler.setDefault(null); // a browser without the session the applet test signed in
        HttpURLConnection page = (HttpURLConnection) new URL(base + "configApplet").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode(), "no signed-in web session");
        assertEquals(base + "login", page.getHeaderField("Location"));

        HttpURLConnection login = (HttpURLConnection) new URL(base + "login").openConnection();
        // With output enabled, HttpURLConnection sends a POST, and the form body is written below.
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("user=superuser&password=wrong".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(401, login.getResponseCode());
        assertEquals(null, login.getHeaderField("Set-Cookie"), "no session for a refused sign-in");
    }

    @Test
    void aCallForAConfigManagerTheServerDoesNotHoldFailsWithTheServersReason() throws Exception {
        // The second argument is the servlet's operation URL; the lookup itself succeeds even
        // though the key is unknown.
        IConfigManager unregistered = (IConfigManager) AppletRegistry.lookup("CONFIG_MANAGER:nowhere:nobody:",
                base + "config/configmanager_operation/", IConfigManager.class);

        // The failure comes only when a method is invoked on the proxy.
        Exception e = assertThrows(Exception.class, unregistered::loadConfigDescriptions);
        assertTrue(String.valueOf(e.getMessage()).contains("Remote object not registered"), String.valueOf(e));
    }

    /** The row of the property in the showing property sheet, or -1. */
    private static int row(Window frame, String property) {
        // All showing property tables are searched, and the first matching row index is returned.
        for (PropertyTable table : findAll(frame, PropertyTable.class, Component::isShowing)) {
            for (int row = 0; row < table.getRowCount(); row++) {
                Property candidate = table.getPropertyTableModel().getPropertyAt(row);
                if (candidate != null && property.equals(candidate.getDisplayName())) {
                    return row;
                }
            }
        }
        return -1;
    }

    private static String storedSystemWide() throws Exception {
        try (Connection c = TestDatabase.connect();
                PreparedStatement ps = c.prepareStatement("SELECT DATA FROM CONFIG WHERE TYPE = ?")) {
            ps.setString(1, "/Properties/System Wide");
            try (ResultSet rs = ps.executeQuery()) {
                // An empty string stands for "no row yet", so the caller's contains check stays
                // false until the save lands.
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }
}
