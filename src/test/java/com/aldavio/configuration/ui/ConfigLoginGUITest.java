/*
 * Checks the login flow end to end against a server running on a reset database. The test runs the
 * login GUI's main method and submits a wrong password, which must produce an "Error" window whose
 * text mentions "Invalid". It disposes that error window, then submits the right password in the
 * same login window. It then polls the main window's showing trees until a "Roles" top-level node
 * appears, and finally checks the title, which carries the role. The static server is started once
 * before all tests and closed after them, and the type helper fills both fields before clicking
 * Login.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1: the login window authenticates against the server and opens the Configuration Management window. */
class ConfigLoginGUITest {

    private static TestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // The database is reset before the server starts, so the server that every test in the
        // class shares runs on the reset data.
        TestDatabase.reset();
        server = TestServer.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void wrongPasswordIsRefusedThenTheAdminLogsInAndSeesTheConfigTree() throws Exception {
        ConfigLoginGUI.main(new String[0]);
        Window login = window("Aldavio Configuration Management", 30000);

        type(login, "admin", "wrong");
        Window error = window("Error", 60000);
        // The message may be shown in a JLabel or a JTextArea, so matches from both are counted
        // and any one passes; String.valueOf turns a null text into "null", which holds no
        // "Invalid".
        assertTrue(findAll(error, javax.swing.JLabel.class, l -> String.valueOf(l.getText()).contains("Invalid")).size()
                + findAll(error, javax.swing.JTextArea.class, t -> String.valueOf(t.getText()).contains("Invalid")).size() > 0,
                "the error names the failed login");
        // Only the error window is disposed; the same login window is reused for the second
        // attempt below.
        onEdt(() -> { error.dispose(); return null; });

        type(login, "admin", "admin");
        Window main = window("Configuration Management - admin", 90000);
        List<String> topNodes = new ArrayList<>();
        // The limit is in milliseconds, so the tree gets up to 60 seconds to load.
        long deadline = System.currentTimeMillis() + 60000;
        // The list starts empty, so at least one read happens; the loop ends when "Roles" shows up
        // or the deadline passes, and the asserts then report whatever names were read last.
        while (!topNodes.contains("Roles") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            topNodes = onEdt(() -> {
                List<String> names = new ArrayList<>();
                // Only showing trees are read, and each root child is named through
                // String.valueOf, so the checks depend on each node's toString.
                for (JTree tree : findAll(main, JTree.class, t -> t.isShowing())) {
                    TreeModel model = tree.getModel();
                    for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                        names.add(String.valueOf(model.getChild(model.getRoot(), i)));
                    }
                }
                return names;
            });
        }
        assertTrue(topNodes.contains("Administration"), "tree shows " + topNodes);
        assertTrue(topNodes.contains("Roles"), "tree shows " + topNodes);
        // The title adds the user's role in brackets after the user name; the cast assumes the
        // main window is a JFrame.
        assertEquals("Configuration Management - admin[SUPER ADMIN]", onEdt(() -> ((javax.swing.JFrame) main).getTitle()));
    }

    private static void type(Window login, String user, String password) throws Exception {
        onEdt(() -> {
            // JPasswordField extends JTextField, so it is excluded here to reach the user-name
            // field.
            find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
            find(login, JPasswordField.class, f -> true).setText(password);
            return null;
        });
        click(button(login, "Login"));
    }
}
