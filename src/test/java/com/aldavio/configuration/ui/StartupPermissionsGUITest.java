/*
 * Checks startup permissions through the login window against a server, with two users added
 * before the server starts: trader1 with TRADER and radmin with RESTRICTED ADMIN. The trader must
 * be refused with a message, and his login window must stay open with Login enabled. The
 * restricted admin must get a navigation tree that holds only some paths, and selecting
 * Destination must leave the Add button disabled. The login helper opens a new login window each
 * time and uses the user name as the password. The paths helper flattens the tree into
 * slash-joined paths that the asserts compare exactly.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.EmbeddedConfigGUI.poll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J16 through the login window (J1) against the server: a TRADER-only user is refused, and a restricted admin gets
 * a tree of only the descriptions his role may use, read-only where the role may only read.
 */
class StartupPermissionsGUITest {

    private static TestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        TestDatabase.reset();
        // The users are added before the server starts, so the running server starts with them in
        // the database.
        EmbeddedConfigGUI.addUser("trader1", "TRADER");
        EmbeddedConfigGUI.addUser("radmin", "RESTRICTED ADMIN");
        server = TestServer.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void aTraderIsRefusedAndARestrictedAdminSeesOnlyTheDescriptionsHisRoleMayUse() throws Exception {
        Window traderLogin = login("trader1");
        // The refusal text is read from the option dialog before it is answered with OK.
        assertTrue(ModalDialogs.message(ModalDialogs.optionDialog(90000)).contains("Trader role not permissioned to launch Config Management"));
        ModalDialogs.answer("OK", 10000);
        // After the refusal, the same login window must still be showing, with Login enabled for
        // another try.
        poll(() -> onEdt(() -> traderLogin.isShowing() && button(traderLogin, "Login").isEnabled()) ? true : null,
                "the login window open for another try after the refusal");
        // Both login windows share one title, so the old one is disposed before login opens a new
        // one.
        onEdt(() -> {
            traderLogin.dispose();
            return null;
        });

        login("radmin");
        Window main = window("Configuration Management - radmin", 90000);
        // The navigation tree is the showing tree whose root prints "ROOT" and has children, so
        // this waits until it is filled.
        JTree tree = poll(() -> onEdt(() -> {
            List<JTree> trees = findAll(main, JTree.class, t -> t.isShowing() && "ROOT".equals(String.valueOf(t.getModel().getRoot()))
                    && t.getModel().getChildCount(t.getModel().getRoot()) > 0);
            return trees.isEmpty() ? null : trees.get(0);
        }), "the navigation tree");
        // The paths start from the root's children, for example "/Properties/Client/GLOBAL"; the
        // root itself is not listed.
        List<String> shown = onEdt(() -> paths(tree.getModel(), tree.getModel().getRoot(), ""));
        // Exact path matches, so a permitted node must appear at that same depth.
        for (String permitted : List.of("/Destination", "/Properties/Client/GLOBAL", "/Administration/Upload Jars")) {
            assertTrue(shown.contains(permitted), permitted + " in " + shown);
        }
        for (String refused : List.of("/Roles", "/Users", "/Groups", "/Environment", "/Administration/Admin Roles")) {
            assertFalse(shown.contains(refused), refused + " in " + shown);
        }

        onEdt(() -> {
            TreeModel model = tree.getModel();
            Object destination = null;
            // The loop keeps the last root child named "Destination".
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                if ("Destination".equals(String.valueOf(model.getChild(model.getRoot(), i)))) {
                    destination = model.getChild(model.getRoot(), i);
                }
            }
            tree.setSelectionPath(new TreePath(new Object[] { model.getRoot(), destination }));
            return null;
        });
        AbstractButton add = EmbeddedConfigGUI.showingButton(main, "Add");
        // Selecting Destination must leave Add disabled, because this role may only read
        // destinations.
        assertFalse(onEdt(add::isEnabled), "a restricted admin may only read destinations");
    }

    private static Window login(String user) throws Exception {
        // Each call runs main and opens a fresh login window with the same title.
        ConfigLoginGUI.main(new String[0]);
        Window login = window("Aldavio Configuration Management", 30000);
        onEdt(() -> {
            find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
            // The password is the user name, matching the accounts added in setup.
            find(login, JPasswordField.class, f -> true).setText(user);
            return null;
        });
        click(onEdt(() -> button(login, "Login")));
        return login;
    }

    /**
     * Pre-order: each child's path is added before its descendants' paths, so "/Administration"
     * comes before "/Administration/Upload Jars"; a leaf yields an empty list.
     */
    private static List<String> paths(TreeModel model, Object node, String prefix) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object child = model.getChild(node, i);
            String path = prefix + "/" + child;
            paths.add(path);
            paths.addAll(paths(model, child, path));
        }
        return paths;
    }
}
