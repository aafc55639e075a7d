/*
 * Exercises the User Management page against a live test server. openPage seeds the database with
 * an admin, a restricted admin and a system user, starts the server, logs in, and keeps the page
 * object and its component for all tests. Before each test the client's roles go back to SUPER
 * ADMIN and the table is refreshed, because some tests switch roles. Tests act on the page only
 * through the helpers: press clicks a button and waits for the EDT, edit and type set cells of the
 * user table by column name, tick selects exactly one row by Sub Id, and query reads a single
 * value straight from the database. Results are checked through status messages, dialog texts and
 * database rows, in one database shared by all tests.
 */
package com.aldavio.admin.ui.page;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.admin.commons.AdminOperationsRoleBasedRestrictor;
import com.aldavio.admin.data.UserBean;
import com.aldavio.admin.services.IUserManagementService;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.MainWindow;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.util.ConfigHelper;
import com.jidesoft.grid.SortableTable;

import configdescriptor.AdminRolesConfigDescriptor;
import configdescriptor.UserManagementConfigDescriptor;

import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J33: the User Management page under /Administration, on the server over RMI REMOTE_ADMIN_SERVICE, as a super
 * admin (and, where the page narrows what it offers, as an admin or a restricted admin).
 */
class UserManagementConfigPageTest {

    /**
     * Timeout in milliseconds for status messages, dialogs and role changes reaching the client.
     */
    private static final long WAIT = 30000;

    private static TestServer server;
    private static UserManagementConfigPage userPage;
    private static Container page;
    /**
     * Kept so tests can load and save admin role configs directly, outside the page.
     */
    private static IConfigManager configManager;

    @BeforeAll
    static void openPage() throws Exception {
        TestDatabase.reset();
        // Users are seeded before the server starts; each addUser call writes a USERS row and its
        // USERINFO row, using the same id for login and Sub Id.
        addUser("boss", "ADMIN");
        addUser("helpdesk", "RESTRICTED ADMIN");
        addUser("config", "TRADER"); // a system user
        server = TestServer.start();
        configManager = WebstartClient.login(server, "admin", "admin");
        MainWindow.open(configManager, "admin", "SUPER ADMIN");
        userPage = (UserManagementConfigPage) MainWindow.page(UserManagementConfigDescriptor.KEY, WAIT);
        page = userPage.getComponent();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @BeforeEach
    void refresh() throws Exception {
        // setUserRoles changes the roles the client acts under, and Refresh reloads the list under
        // them, which undoes any switch made by an earlier test.
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
        press("Refresh");
    }

    @Test
    void aUserIsAddedSavedGivenANewPasswordAndDeleted() throws Exception {
        assertTrue(loginIds().containsAll(List.of("admin", "boss", "helpdesk")), "listed: " + loginIds());
        // The config user is seeded like any other user, yet the page must leave it out.
        assertFalse(loginIds().contains("config"), "system users are not listed");

        // Add User appends an empty row at the end, so the new row's index is rowCount() - 1.
        press("Add User");
        int row = rowCount() - 1;
        edit(row, "Login ID", "jdoe");
        edit(row, "Sub Id", "jdoe");
        edit(row, "First Name", "John");
        edit(row, "Last Name", "Doe");
        edit(row, "Comp Id", "ACME");
        // Password cells are typed through the table's own editor, unlike the other cells, which
        // are set through the model.
        type(row, "Password", "secret");
        type(row, "Confirm Password", "secret");
        // The Roles cell takes an array of role names.
        edit(row, "Roles", new Object[] {"TRADER"});
        // Save acts only on ticked rows, so the new row is ticked by its Sub Id.
        tick("jdoe");
        press("Save");
        awaitStatus("jdoe created successfully.");
        // The stored password is an encoded form of the typed text, compared here with the fixed
        // value expected for it, and the row must carry the chosen role.
        assertEquals("c2VjcmV0", query("SELECT PASSWORD FROM USERINFO WHERE USERID = ? AND ROLES = 'TRADER'", "jdoe"));
        // Creating a user also stores a /Users config named after the user.
        assertEquals("jdoe", query("SELECT NAME FROM CONFIG WHERE TYPE = '/Users' AND NAME = ?", "jdoe"), "the user's /Users config");

        changePassword("jdoe", "changed");
        awaitStatus("Password updated for users [jdoe]");
        assertEquals("Y2hhbmdlZA==", query("SELECT PASSWORD FROM USERINFO WHERE USERID = ?", "jdoe"));

        tick("jdoe");
        press("Delete Selected User(s)");
        // Pressing Yes confirms the deletion, and the dialog text returned by answer must name the
        // user.
        assertTrue(ModalDialogs.answer("Yes", WAIT).contains("jdoe"));
        awaitStatus("jdoe deleted successfully.");
        // Deleting removes the USERS row and the /Users config as well as the table row.
        assertNull(query("SELECT USERID FROM USERS WHERE USERID = ?", "jdoe"));
        assertNull(query("SELECT NAME FROM CONFIG WHERE TYPE = '/Users' AND NAME = ?", "jdoe"));
        assertFalse(loginIds().contains("jdoe"));
    }

    @Test
    void anExistingUserIsReplacedOnlyWhenChanged() throws Exception {
        // Saving a row that has not changed is refused with a status message, not with a dialog.
        tick("boss");
        press("Save");
        awaitStatus("boss not modified. Please update before saving.");

        // loginIds returns ids in model row order, so indexOf gives boss's model row; boss is both
        // the login and the Sub Id.
        edit(loginIds().indexOf("boss"), "First Name", "Chief");
        tick("boss");
        press("Save");
        awaitStatus("boss replaced successfully.");
        assertEquals("Chief", query("SELECT FIRSTNAME FROM USERINFO WHERE USERID = ?", "boss"));
    }

    @Test
    void usersOfAnUploadedCsvFileAreCreatedAndAFileWithoutTheMandatoryColumnsIsRefused() throws Exception {
        File csv = File.createTempFile("users", ".csv");
        // The header names the columns; roles inside a cell are separated by |, and the row
        // becomes user asmith (its Sub Id) with login amy.
        Files.write(csv.toPath(), ("loginid,first name,last name,subid,compid,userauth,password,cpassword,roles,connect to bs,email\n"
                + "amy,Amy,Smith,asmith,ACME,1,pw1,pw1,TRADER|ADMIN,Y,amy@acme\n").getBytes(StandardCharsets.UTF_8));
        press("Upload Users");
        ModalDialogs.chooseFile(csv, WAIT);
        // Yes confirms the upload of the chosen file.
        ModalDialogs.answer("Yes", WAIT);
        awaitStatus("asmith created successfully.");
        // The row is concatenated in SQL: the roles come back comma-separated and Y comes back as
        // true, giving "amy TRADER,ADMIN true amy@acme".
        assertEquals("amy TRADER,ADMIN true amy@acme", query("SELECT LOGINID || ' ' || ROLES || ' ' || CONNECT || ' ' || EMAIL"
                + " FROM USERINFO WHERE USERID = ?", "asmith"));
        assertEquals("asmith", query("SELECT NAME FROM CONFIG WHERE TYPE = '/Users' AND NAME = ?", "asmith"));

        // The second file has only four of the columns, so the whole upload is refused and bjones
        // is never created.
        Files.write(csv.toPath(), "loginid,first name,last name,subid\nbob,Bob,Jones,bjones\n".getBytes(StandardCharsets.UTF_8));
        press("Upload Users");
        ModalDialogs.chooseFile(csv, WAIT);
        ModalDialogs.answer("Yes", WAIT);
        assertEquals("Invalid csv file. Please check log for more details", ModalDialogs.answer("OK", WAIT));
        assertNull(query("SELECT USERID FROM USERS WHERE USERID = ?", "bjones"));
    }

    @Test
    void aLicenceFileIsRefusedAndNotStored() throws Exception {
        File licence = File.createTempFile("licence", ".lic");
        // Base64 of four arbitrary bytes gives the file the shape of an encoded licence with no
        // valid content.
        Files.write(licence.toPath(), Base64.getEncoder().encode(new byte[] {1, 2, 3, 4}));
        // The licence is applied to the ticked user.
        tick("helpdesk");
        press("Upload License");
        ModalDialogs.chooseFile(licence, WAIT);
        ModalDialogs.answer("Yes", WAIT);

        assertEquals("Failed to upload - Not a valid License", ModalDialogs.answer("OK", WAIT));
        // The refused licence leaves helpdesk's LICENSEKEY empty.
        assertNull(query("SELECT LICENSEKEY FROM USERINFO WHERE USERID = ?", "helpdesk"));
    }

    @Test
    void saveRefusesDifferingPasswordsATakenLoginIdAndAnEmptyLastName() throws Exception {
        press("Add User");
        int row = rowCount() - 1;
        edit(row, "Login ID", "boss");
        edit(row, "Sub Id", "boss2");
        edit(row, "First Name", "Second");
        edit(row, "Last Name", "Boss");
        edit(row, "Comp Id", "ACME");
        type(row, "Password", "one");
        // The two password cells differ on purpose, which must stop the save before anything else
        // is checked.
        type(row, "Confirm Password", "two");
        edit(row, "Roles", new Object[] {"TRADER"});
        tick("boss2");
        press("Save");
        assertEquals("Password does not match for users : boss  ", ModalDialogs.answer("OK", WAIT));

        // The row is still in the table and still ticked after the refused save, so only the
        // confirm cell is retyped.
        type(row, "Confirm Password", "one");
        press("Save");
        // Validation errors arrive in an option dialog whose JTextArea holds the full list, so
        // that text is read before the dialog is closed with OK.
        Dialog errors = ModalDialogs.optionDialog(WAIT);
        String text = onEdt(() -> find(errors, JTextArea.class, area -> true).getText());
        // boss is already the login of a seeded user.
        assertTrue(text.contains("LoginID boss already exists."), text);
        ModalDialogs.answer("OK", WAIT);

        // The login is changed to a free one while the last name is emptied, so the missing-field
        // check is now the only one left to fail.
        edit(row, "Login ID", "boss2");
        edit(row, "Last Name", "");
        press("Save");
        Dialog missing = ModalDialogs.optionDialog(WAIT);
        text = onEdt(() -> find(missing, JTextArea.class, area -> true).getText());
        assertTrue(text.contains("Missing fields : \n Last Name, is neither Empty nor surrounded with spaces. for user boss2"), text);
        ModalDialogs.answer("OK", WAIT);
        // None of the three refused saves created boss2.
        assertNull(query("SELECT USERID FROM USERS WHERE USERID = ?", "boss2"));
    }

    @Test
    void lesserAdminsSeeFewerUsersAndAnAdminMayNotUploadALicence() throws Exception {
        // Under ADMIN the list drops super admins, and licence upload is refused before any file
        // chooser opens.
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("ADMIN")));
        press("Refresh");
        assertFalse(loginIds().contains("admin"), "an admin does not see super admins");
        assertTrue(loginIds().containsAll(List.of("boss", "helpdesk")), "listed: " + loginIds());
        tick("helpdesk");
        press("Upload License");
        assertEquals("Not Authorized to Exceute this Operation", ModalDialogs.answer("OK", WAIT));

        // Under RESTRICTED ADMIN admins are hidden as well.
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("RESTRICTED ADMIN")));
        press("Refresh");
        assertFalse(loginIds().contains("boss"), "a restricted admin sees no admins either");
        assertTrue(loginIds().contains("helpdesk"));
    }

    @Test
    void aRoleWhoseAdminRoleLacksChangePasswordIsRefusedThePasswordFields() throws Exception {
        // Removes Change Password from the RESTRICTED ADMIN role's allowed operations and saves
        // it; the finally block restores the original list.
        Config restricted = configManager.loadConfig(new ConfigPath(AdminRolesConfigDescriptor.ADMIN_ROLES_KEY, "RESTRICTED ADMIN"));
        Config operations = restricted.getChild(AdminRolesConfigDescriptor.ALLOWED_OPERATIONS);
        // A copy of the granted operations is kept so the role can be restored afterwards.
        List<?> granted = new ArrayList<>((List<?>) operations.getValue());
        List<Object> withoutChangePassword = new ArrayList<>(granted);
        withoutChangePassword.remove("Change Password");
        operations.setValue(withoutChangePassword);
        configManager.saveConfig(restricted);
        // The restrictor judges operations by service Method, so updatePassword is looked up to
        // ask it directly.
        Method updatePassword = IUserManagementService.class.getMethod("updatePassword", UserBean[].class, String.class);
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("RESTRICTED ADMIN")));
        try {
            long deadline = System.currentTimeMillis() + WAIT;
            // The saved role reaches the client some time after the save, so the loop polls every
            // 100 ms until updatePassword is refused, failing after WAIT.
            while (AdminOperationsRoleBasedRestrictor.getInstance().operationAllowed(updatePassword)) {
                assertTrue(System.currentTimeMillis() < deadline, "the saved admin role reaches the client");
                Thread.sleep(100);
            }
            press("Change Password");
            assertEquals("Not Authorized to Exceute this Operation", ModalDialogs.answer("OK", WAIT));
            // After the refusal no password field is showing, so the password form never opened.
            assertTrue(onEdt(() -> findAll(page, JPasswordField.class, JPasswordField::isShowing).isEmpty()));
        } finally {
            operations.setValue(granted);
            configManager.saveConfig(restricted);
        }
    }

    @Test
    void aSaveOrPasswordUpdateTheServiceFailsIsReportedToTheAdmin() throws Exception {
        // Reflection replaces the page's private service field with a proxy for this test only.
        Field field = UserManagementConfigPage.class.getDeclaredField("userMgmtService");
        field.setAccessible(true);
        IUserManagementService service = (IUserManagementService) field.get(userPage);
        // The proxy throws for save, editUsers and updatePassword and forwards every other call to
        // the real service, unwrapping InvocationTargetException so callers see the real service's
        // own exception.
        field.set(userPage, Proxy.newProxyInstance(IUserManagementService.class.getClassLoader(), new Class<?>[] {IUserManagementService.class},
                (proxy, method, args) -> {
                    if (List.of("save", "editUsers", "updatePassword").contains(method.getName())) {
                        throw new IllegalStateException("the service is down");
                    }
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        try {
            tick("boss");
            press("Save");
            assertEquals("Error occurred while saving the users. Please check log for the error message", ModalDialogs.answer("OK", WAIT));

            changePassword("boss", "changed");
            assertEquals("Error occurred while updating the password. Please check log for the error message",
                    ModalDialogs.answer("OK", WAIT));
        } finally {
            // Puts the real service back even when an assertion fails, so later tests talk to the
            // server.
            field.set(userPage, service);
        }
    }

    /** Ticks the user, types the new password twice and presses Update. */
    private static void changePassword(String user, String password) throws Exception {
        tick(user);
        press("Change Password");
        onEdt(() -> {
            // Only showing password fields are found, and the first two in component order are
            // filled with the same text, so both fields match.
            List<JPasswordField> fields = findAll(page, JPasswordField.class, JPasswordField::isShowing);
            fields.get(0).setText(password);
            fields.get(1).setText(password);
            return null;
        });
        press("Update");
    }

    private static void addUser(String id, String role) throws Exception {
        // Both inserts share one connection; the USERS row goes in first, then USERINFO with fixed
        // names, company, level and encoded password.
        try (Connection connection = TestDatabase.connect();
                PreparedStatement user = connection.prepareStatement("INSERT INTO USERS (USERID) VALUES (?)");
                PreparedStatement info = connection.prepareStatement("INSERT INTO USERINFO (USERID, LOGINID, FIRSTNAME, LASTNAME, SUBID,"
                        + " COMPID, USRLEVEL, PASSWORD, EMAIL, ROLES) VALUES (?, ?, 'First', 'Last', ?, 'ACME', '1', 'cHc=', '', ?)")) {
            user.setString(1, id);
            user.execute();
            info.setString(1, id);
            info.setString(2, id);
            info.setString(3, id);
            info.setString(4, role);
            info.execute();
        }
    }

    private static String query(String sql, String id) throws Exception {
        try (Connection connection = TestDatabase.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                // Returns the first column of the first row, or null when nothing matches, which
                // the tests use to prove a row is absent.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void press(String text) throws Exception {
        click(onEdt(() -> button(page, text)));
        onEdt(() -> null); // the click has been handled (or has opened a dialog)
    }

    private static TableModel model() throws Exception {
        // The user table is the only SortableTable on the page.
        return onEdt(() -> find(page, SortableTable.class, table -> true).getModel());
    }

    private static int rowCount() throws Exception {
        TableModel model = model();
        // The row count is read on the EDT like every other model access.
        return onEdt(model::getRowCount);
    }

    private static List<String> loginIds() throws Exception {
        TableModel model = model();
        return onEdt(() -> {
            List<String> ids = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                // The column is looked up by name for each row, so it does not depend on column
                // order.
                ids.add((String) model.getValueAt(row, column(model, "Login ID")));
            }
            return ids;
        });
    }

    /** Sets a cell as its editor does when the user finishes editing it. */
    private static void edit(int row, String columnName, Object value) throws Exception {
        TableModel model = model();
        onEdt(() -> {
            model.setValueAt(value, row, column(model, columnName));
            return null;
        });
    }

    /** Types into a cell through the table's own editor and ends the edit, as the user does with Enter. */
    private static void type(int row, String columnName, String text) throws Exception {
        onEdt(() -> {
            SortableTable table = find(page, SortableTable.class, t -> true);
            // editCellAt needs a view column index, so the model index found by name is converted;
            // the assertion fails if the cell cannot be edited.
            assertTrue(table.editCellAt(row, table.convertColumnIndexToView(column(table.getModel(), columnName))));
            ((JTextComponent) table.getEditorComponent()).setText(text);
            // stopCellEditing commits the typed text to the model, as pressing Enter would.
            assertTrue(table.getCellEditor().stopCellEditing());
            return null;
        });
    }

    private static void tick(String subId) throws Exception {
        TableModel model = model();
        onEdt(() -> {
            for (int row = 0; row < model.getRowCount(); row++) {
                // Select becomes true only on rows whose Sub Id matches and false on all others,
                // so a tick also clears earlier ticks, and an unknown Sub Id leaves nothing
                // ticked.
                model.setValueAt(subId.equals(model.getValueAt(row, column(model, "Sub Id"))), row, column(model, "Select"));
            }
            return null;
        });
    }

    private static int column(TableModel model, String name) {
        for (int column = 0; column < model.getColumnCount(); column++) {
            // The first column whose name matches exactly is used; if none matches, the
            // AssertionError fails the test.
            if (name.equals(model.getColumnName(column))) {
                return column;
            }
        }
        throw new AssertionError("no column " + name);
    }

    private static void awaitStatus(String message) throws Exception {
        // MainWindow.awaitStatus waits up to WAIT for this exact status message.
        MainWindow.awaitStatus(message, WAIT);
    }
}
