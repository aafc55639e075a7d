/*
 * Tests the Web Start re-login panel against a running server. A wrong password shows a failure
 * dialog and leaves the panel ready for another try, and the right password closes it. The server
 * is started once. Its RMI port is published as the remoteAuthenticationPort system property
 * before the panel is created. All Swing reads and writes go through onEdt, while the test thread
 * waits for windows and polls with timeouts of 30 seconds.
 */
package com.aldavio.configuration.webstart;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3: the Web Start re-login panel checks the typed password with the server's ConfigUserAuthenticator. */
class WebStartLoginCredentialsPanelTest {

    /**
     * Shared by the single test. Closed in stopServer.
     */
    private static TestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // The database is reset before the server starts, so the admin/admin login below is the
        // one the server stores.
        TestDatabase.reset();
        server = TestServer.start();
        // The panel finds the server's authenticator through this property, so it is set before
        // the panel is built.
        System.setProperty("remoteAuthenticationPort", String.valueOf(server.rmiPort));
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void aWrongPasswordIsRefusedWithTheServersMessageAndTheRightOneClosesThePanel() throws Exception {
        // The panel is built on the event dispatch thread.
        WebStartLoginCredentialsPanel panel = onEdt(() -> new WebStartLoginCredentialsPanel(15));
        // invokeLater returns at once, leaving the test thread free to wait up to 30 seconds for a
        // window titled Login.
        SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(panel).setVisible(true));
        Window dialog = window("Login", 30000);

        // The first try uses the right user and the wrong password.
        type(dialog, "admin", "wrong");
        Window refused = window("Login failed", 30000);
        // The failure dialog holds exactly one label with this text.
        assertEquals(1, findAll(refused, JLabel.class, l -> "Invalid user name or password.".equals(l.getText())).size());
        // The failure dialog is closed on the EDT before the panel is checked again.
        onEdt(() -> {
            refused.dispose();
            return null;
        });
        // After a refused login the password field is empty.
        assertEquals("", onEdt(() -> new String(find(dialog, JPasswordField.class, f -> true).getPassword())));
        // The Login button is enabled again after the refusal.
        assertTrue(onEdt(() -> button(dialog, "Login").isEnabled()), "the panel is ready for another try");

        type(dialog, "admin", "admin");
        // The panel polls every 100 ms until it stops showing or 30 seconds pass. The assertion
        // below then fails only if it is still up.
        long deadline = System.currentTimeMillis() + 30000;
        while (onEdt(dialog::isShowing) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(onEdt(dialog::isShowing), "the panel closes on a valid password");
    }

    /**
     * Fills the user and password fields on the EDT, then clicks Login.
     */
    private static void type(Window dialog, String user, String password) throws Exception {
        onEdt(() -> {
            // JPasswordField extends JTextField, so the user field is the text field that is not a
            // password field.
            find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
            find(dialog, JPasswordField.class, f -> true).setText(password);
            return null;
        });
        click(button(dialog, "Login"));
    }
}
