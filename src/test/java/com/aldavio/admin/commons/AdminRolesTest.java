/*
 * Tests the Admin Roles configs through a client logged in to a freshly started test server: each
 * role's default Allowed Operations, the client-side restrictor that refuses admin service calls
 * the current role's config does not list, and Restore Defaults followed by Confirm in the
 * configuration window. All tests share the static server and config manager, and the database is
 * reset only once, before any of them. The first test carries @Order(1) so it reads the defaults
 * before the other two save changed lists for RESTRICTED ADMIN and ADMIN. Every wait is a poll
 * that fails once WAIT has passed.
 */
package com.aldavio.admin.commons;

import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.admin.data.UserBean;
import com.aldavio.admin.services.IUserManagementService;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.ui.ConfigGUI;
import com.aldavio.configuration.util.ConfigHelper;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import configdescriptor.AdminRolesConfigDescriptor;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J32: the Admin Roles configs (/Administration/Admin Roles), their Allowed Operations and Restore Defaults in the
 * main window, and the client-side check that lets a role call only the admin operations its config lists.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminRolesTest {

    /**
     * Milliseconds each polling loop may run before its assertion fails; also the timeout passed
     * to the window lookup and to the modal dialog answer.
     */
    private static final long WAIT = 30000;
    /**
     * The full default list of RESTRICTED ADMIN; it is compared with equals, so one extra or one
     * missing default fails the first test.
     */
    private static final Set<String> RESTRICTED_ADMIN_DEFAULTS = Set.of("See User Details", "Change Password",
            "Check Flat File Status", "See Jar Details", "Jar Deployment");

    private static TestServer server;
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        // The reset has to come before the server starts, so the server and the login see the
        // clean tables.
        TestDatabase.reset();
        server = TestServer.start();
        configManager = WebstartClient.login(server, "admin", "admin");
        ConfigHelper.setCurrentUser("admin");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void eachAdminRoleStartsWithTheOperationsItsRolesAllowedAnnotationsGrant() throws Exception {
        // Compared as sets, so only membership counts and the stored order is ignored.
        assertEquals(RESTRICTED_ADMIN_DEFAULTS, allowedOperations("RESTRICTED ADMIN"));
        Set<String> admin = allowedOperations("ADMIN");
        assertTrue(admin.containsAll(List.of("Delete User", "Add/Edit User", "Import Configuration Data")), "ADMIN: " + admin);
        assertFalse(admin.contains("Upload License"), "only a super admin uploads licences");
        assertTrue(allowedOperations("SUPER ADMIN").contains("Upload License"));

        // The choices come from the Allowed Operations value provider of the description, not from
        // any stored config.
        List<?> choices = configManager.getConfigDescription(AdminRolesConfigDescriptor.ADMIN_ROLES_KEY)
                .getChild(AdminRolesConfigDescriptor.ALLOWED_OPERATIONS).getValueProvider().getValue();
        assertTrue(choices.containsAll(allowedOperations("SUPER ADMIN")), "the choices are every admin operation: " + choices);
        // A duplicate in the list makes the HashSet smaller than the list, so this checks that
        // each operation appears only once.
        assertEquals(new HashSet<>(choices).size(), choices.size(), "each operation is offered once");
    }

    @Test
    void aRoleMayCallOnlyTheOperationsItsConfigAllows() throws Throwable {
        // The restrictor checks against the client's current roles, so the role must be set before
        // the service is called.
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("RESTRICTED ADMIN")));
        IUserManagementService users = (IUserManagementService) AdminServiceFactory.getInstance().getAdminService();

        assertNotNull(users.getUsers(true), "See User Details is allowed");
        List<UserBean> nobody = new ArrayList<>();
        // An empty list is passed so that once delete is allowed it removes nobody and changes no
        // data for the other tests.
        assertThrows(AdminOperationNotAllowedException.class, () -> users.delete(nobody));

        Config restricted = configManager.loadConfig(new ConfigPath(AdminRolesConfigDescriptor.ADMIN_ROLES_KEY, "RESTRICTED ADMIN"));
        List<String> operations = new ArrayList<>(allowedOperations("RESTRICTED ADMIN"));
        operations.add("Delete User");
        restricted.getChild(AdminRolesConfigDescriptor.ALLOWED_OPERATIONS).setValue(operations);
        configManager.saveConfig(restricted);

        // The saved config reaches the client's restrictor some time after saveConfig returns, so
        // the loop asks the restrictor about the delete method every 200 ms until it allows it or
        // WAIT runs out.
        long deadline = System.currentTimeMillis() + WAIT;
        while (!AdminOperationsRoleBasedRestrictor.getInstance()
                .operationAllowed(IUserManagementService.class.getMethod("delete", List.class))) {
            assertTrue(System.currentTimeMillis() < deadline, "the saved Allowed Operations reach the client's check");
            Thread.sleep(200);
        }
        // This call would throw AdminOperationNotAllowedException if the restrictor still refused
        // Delete User.
        users.delete(nobody);
    }

    @Test
    void restoreDefaultsInTheMainWindowBringsBackTheAnnotatedOperations() throws Exception {
        Config admin = configManager.loadConfig(new ConfigPath(AdminRolesConfigDescriptor.ADMIN_ROLES_KEY, "ADMIN"));
        // The list is cut down to one operation, so Restore Defaults has a change to make that the
        // later wait can detect.
        admin.getChild(AdminRolesConfigDescriptor.ALLOWED_OPERATIONS).setValue(new ArrayList<>(List.of("See User Details")));
        configManager.saveConfig(admin);
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
        ConfigGUI gui = new ConfigGUI(configManager, "admin", true);
        // onEdt runs the block on the Swing event thread and returns its result; the block returns
        // null because nothing is needed back.
        onEdt(() -> {
            gui.showInFrame("Configuration Management - admin[SUPER ADMIN]", new Dimension(1000, 700));
            return null;
        });
        Window main = window("Configuration Management - admin", WAIT);

        Property allowed = null;
        long deadline = System.currentTimeMillis() + WAIT;
        // Each pass selects ADMIN in the tree again and searches every showing property table for
        // the Allowed Operations property, because the viewer may not have built that table yet.
        while (allowed == null) {
            assertTrue(System.currentTimeMillis() < deadline, "the ADMIN role opens in the viewer");
            Thread.sleep(300);
            allowed = onEdt(() -> {
                selectTreeNode(main, "Administration", "Admin Roles", "ADMIN");
                for (PropertyTable table : com.aldavio.configuration.testsupport.SwingTestSupport.findAll(main,
                        PropertyTable.class, PropertyTable::isShowing)) {
                    for (Object each : table.getPropertyTableModel().getOriginalProperties()) {
                        if (AdminRolesConfigDescriptor.ALLOWED_OPERATIONS.equals(((Property) each).getName())) {
                            return (Property) each;
                        }
                    }
                }
                return null;
            });
        }
        // An effectively final copy, so the lambdas below can use it.
        Property property = allowed;

        click(onEdt(() -> find(main, javax.swing.AbstractButton.class, b -> "Restore Defaults".equals(b.getText()) && b.isShowing())));
        deadline = System.currentTimeMillis() + WAIT;
        // Polls until the shown value holds Delete User, which the cut-down list lacks and ADMIN's
        // defaults include.
        while (!onEdt(() -> String.valueOf(property.getValue())).contains("Delete User")) {
            assertTrue(System.currentTimeMillis() < deadline, "Restore Defaults refills the list");
            Thread.sleep(100);
        }
        Set<String> restored = onEdt(() -> new HashSet<>((List<String>) property.getValue()));
        // The restored list must match what the restrictor holds for ADMIN.
        assertEquals(AdminOperationsRoleBasedRestrictor.getInstance().getRoleToOpMap().get("ADMIN"), restored);

        // Confirm opens a modal question, and answering Yes is what saves the shown list to the
        // stored config.
        click(onEdt(() -> find(main, javax.swing.AbstractButton.class, b -> "Confirm".equals(b.getText()) && b.isShowing())));
        ModalDialogs.answer("Yes", WAIT);
        deadline = System.currentTimeMillis() + WAIT;
        // The save is polled for by reloading ADMIN until its stored operations equal the restored
        // set.
        while (!allowedOperations("ADMIN").equals(restored)) {
            assertTrue(System.currentTimeMillis() < deadline, "Confirm saves the restored list");
            Thread.sleep(200);
        }
        onEdt(() -> {
            main.dispose();
            return null;
        });
    }

    /** Clicks the tree node found by its path of names under the root, as a user selects it. */
    private static void selectTreeNode(Window main, String... names) {
        // Uses the first showing tree whose model contains the path; if none does, nothing is
        // selected and the caller's loop tries again.
        for (JTree tree : com.aldavio.configuration.testsupport.SwingTestSupport.findAll(main, JTree.class, JTree::isShowing)) {
            TreePath treePath = com.aldavio.configuration.testsupport.SwingTestSupport.treePath(tree.getModel(), names);
            if (treePath != null) {
                // The selection is set only when it differs, so repeating the call in the polling
                // loop does not reselect a node that is already selected.
                if (!treePath.equals(tree.getSelectionPath())) {
                    tree.setSelectionPath(treePath);
                }
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> allowedOperations(String role) throws Exception {
        // Reads the stored config, not the window, and returns a set so that order does not matter
        // in comparisons.
        Config config = configManager.loadConfig(new ConfigPath(AdminRolesConfigDescriptor.ADMIN_ROLES_KEY, role));
        return new HashSet<>((List<String>) config.getChild(AdminRolesConfigDescriptor.ALLOWED_OPERATIONS).getValue());
    }
}
