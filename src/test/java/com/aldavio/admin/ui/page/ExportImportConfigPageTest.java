/*
 * Drives the Export / Import Configuration page inside the real client window against a started
 * server. The database is seeded first with two trader users, a custom column for jdoe and two
 * configs assigned to jdoe. Each scenario uses only the page's controls: it picks options in the
 * three combo boxes and the import-user checklist, picks a file through one of the two Browse
 * buttons, clicks Export or Import and waits for the status line. It then checks the database
 * directly. The ordered first test sees the page as it opens, and the after-each hook restores
 * those selections for the next test.
 */
package com.aldavio.admin.ui.page;

import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.InstallRoot;
import com.aldavio.configuration.testsupport.MainWindow;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.jidesoft.combobox.CheckBoxListComboBox;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J34: the Export / Import Configuration page. Exports come from the server as RMIIO streams into a chosen folder;
 * imports upload the dump to the server, which first backs everything up into its install root's data/backup.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportImportConfigPageTest {

    private static final long WAIT = 30000;
    /**
     * string_agg over the sorted types gives one comma list, for example "layout,properties"; with
     * no assigned configs the aggregate is null.
     */
    private static final String ASSIGNED_TO_BJONES = "SELECT string_agg(TYPE, ',' ORDER BY TYPE) FROM CONFIG"
            + " WHERE ID IN (SELECT CONFIGID FROM USERXCONFIGTBL WHERE USERID = 'bjones')";

    private static InstallRoot root;
    private static TestServer server;
    private static Container page;

    @BeforeAll
    static void openPage() throws Exception {
        TestDatabase.reset();
        // The assignment row is built from the IDs CONFIG generated, so the test never needs their
        // values; both configs go to jdoe and none to bjones.
        sql("INSERT INTO USERS VALUES ('jdoe'), ('bjones')",
                "INSERT INTO USERINFO (USERID, LOGINID, SUBID, ROLES) VALUES ('jdoe', 'jdoe', 'jdoe', 'TRADER'), ('bjones', 'bjones', 'bjones', 'TRADER')",
                "INSERT INTO CUSTOMCOLUMNTBL VALUES ('jdoe', 'Spread', 'bid-ask')",
                "INSERT INTO CONFIG (TYPE, NAME, DATA) VALUES ('layout', 'grid', '<grid/>'), ('properties', 'user', '<preferences/>')",
                "INSERT INTO USERXCONFIGTBL SELECT 'jdoe', ID FROM CONFIG WHERE TYPE IN ('layout', 'properties')");
        root = new InstallRoot();
        // Root points the server at the temporary install root, under which the import writes
        // data/backup.
        server = TestServer.start("-DRoot=" + root.dir);
        MainWindow.open(WebstartClient.login(server, "admin", "admin"), "admin", "SUPER ADMIN");
        page = ((ExportImportConfigPage) MainWindow.page("/Administration/Export Import Configuration", WAIT)).getComponent();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /** Back to what the page shows when it opens: the environment, for all users. */
    @AfterEach
    void environmentSelected() throws Exception {
        // The combos come back in page order: what to export, its user, what to import.
        List<JComboBox<?>> combos = combos();
        onEdt(() -> {
            combos.get(0).setSelectedItem("Environment");
            combos.get(2).setSelectedItem("Environment");
            // The page has one CheckBoxListComboBox, the users an import is for.
            find(page, CheckBoxListComboBox.class, c -> true).setSelectedObjects(new Object[] {"All"});
            return null;
        });
    }

    @Test
    @Order(1) // checks the page as it opens
    void anEnvironmentExportIsRestoredByItsImportAfterABackup() throws Exception {
        File folder = Files.createTempDirectory("export").toFile();
        export(folder);
        awaitStatus("[Environment] for user [All] exported successfully");
        // The folder is new, so the single file in it is the export.
        File dump = folder.listFiles()[0];
        assertTrue(dump.getName().endsWith("_all_users_config.xml"), dump.getName());

        // bjones is removed only after the export, so finding it again after the import shows the
        // dump was restored.
        sql("DELETE FROM USERS WHERE USERID = 'bjones'");
        CheckBoxListComboBox importUsers = onEdt(() -> find(page, CheckBoxListComboBox.class, c -> true));
        assertArrayEquals(new Object[] {"All"}, onEdt(importUsers::getSelectedObjects), "the environment is imported for all users");
        importFile(dump);
        awaitStatus("imported successfully for user: [All]");

        assertEquals(List.of("admin", "bjones", "jdoe"), users());
        // The newest file in data/backup by modification time is taken as the backup this import
        // made.
        File backup = Arrays.stream(root.file("data/backup").listFiles()).max(Comparator.comparingLong(File::lastModified)).get();
        String backedUp = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        // The USERS section is cut out between its table tag and the CONFIG table tag; if either
        // tag is missing, indexOf gives -1 and substring throws, failing the test.
        String backedUpUsers = backedUp.substring(backedUp.indexOf("<table name=\"USERS\">"), backedUp.indexOf("<table name=\"CONFIG\">"));
        assertTrue(backup.getName().startsWith("config.backup.") && backedUpUsers.contains(">jdoe<") && !backedUpUsers.contains(">bjones<"),
                "the backup holds the tables as they were before the import: " + backedUpUsers);
    }

    @Test
    void aUsersCustomColumnsAreExportedAndImportedForAnotherUser() throws Exception {
        // The export option text is passed as the page lists it and also builds the expected
        // status line.
        File dump = exportOfJdoe("User Config Custom columns only");
        assertTrue(dump.getName().endsWith("_jdoe_customcolumn.xml"), dump.getName());

        // The dump from jdoe is imported for bjones, so the custom column must reappear under
        // bjones.
        importForBjones("User Config Custom Columns only", dump);
        assertEquals("Spread=bid-ask", query("SELECT NAME || '=' || DATA FROM CUSTOMCOLUMNTBL WHERE USERID = 'bjones'"));
    }

    @Test
    void aUsersConfigsAreImportedForAnotherUserWithOrWithoutItsPropertySets() throws Exception {
        File dump = exportOfJdoe("User Config");

        // Tests share the database, so the second import adds to the first: first only the layout,
        // then the layout and properties.
        importForBjones("User Config without User properties", dump);
        assertEquals("layout", query(ASSIGNED_TO_BJONES));

        importForBjones("User Config with User properties", dump);
        assertEquals("layout,properties", query(ASSIGNED_TO_BJONES));
    }

    @Test
    void aFileThatIsNotADumpChangesNothing() throws Exception {
        File notADump = File.createTempFile("notes", ".xml");
        Files.write(notADump.toPath(), "<notes/>".getBytes(StandardCharsets.UTF_8));
        List<String> before = users();

        importFile(notADump);

        // The error dialog must be answered with OK, and the users must be unchanged afterwards.
        assertTrue(ModalDialogs.answer("OK", WAIT).startsWith("Error in importing file"));
        assertEquals(before, users());
    }

    /** Exports the option for user jdoe into a new folder and returns the file written there. */
    private static File exportOfJdoe(String option) throws Exception {
        File folder = Files.createTempDirectory("export").toFile();
        List<JComboBox<?>> combos = combos();
        onEdt(() -> {
            combos.get(0).setSelectedItem(option);
            combos.get(1).setSelectedItem("jdoe");
            return null;
        });
        export(folder);
        awaitStatus("[" + option + "] for user [jdoe] exported successfully");
        return folder.listFiles()[0];
    }

    private static void importForBjones(String option, File dump) throws Exception {
        JComboBox<?> whatToImport = combos().get(2);
        onEdt(() -> {
            whatToImport.setSelectedItem(option);
            find(page, CheckBoxListComboBox.class, c -> true).setSelectedObjects(new Object[] {"bjones"});
            return null;
        });
        importFile(dump);
        awaitStatus("[" + option + "] from file " + dump + " imported successfully for user: [bjones]");
    }

    private static void export(File folder) throws Exception {
        // Buttons are looked up on the event dispatch thread and clicked afterwards; the first
        // Browse button belongs to export and the second to import.
        click(onEdt(() -> browseButtons().get(0)));
        ModalDialogs.chooseFile(folder, WAIT);
        click(onEdt(() -> button("Export")));
    }

    private static void importFile(File dump) throws Exception {
        click(onEdt(() -> browseButtons().get(1)));
        ModalDialogs.chooseFile(dump, WAIT);
        click(onEdt(() -> button("Import")));
    }

    private static List<AbstractButton> browseButtons() {
        return findAll(page, AbstractButton.class, b -> "Browse".equals(b.getText()));
    }

    private static AbstractButton button(String text) {
        return find(page, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** What to export, its user, what to import. */
    @SuppressWarnings("unchecked")
    private static List<JComboBox<?>> combos() throws Exception {
        // The raw JComboBox list is cast through List<?> to the wildcard type, and it is copied so
        // callers keep a list of their own.
        return onEdt(() -> new ArrayList<>((List<JComboBox<?>>) (List<?>) findAll(page, JComboBox.class, c -> true)));
    }

    private static List<String> users() throws Exception {
        List<String> users = new ArrayList<>();
        try (Connection connection = TestDatabase.connect();
                ResultSet rs = connection.createStatement().executeQuery("SELECT USERID FROM USERS ORDER BY USERID")) {
            while (rs.next()) {
                users.add(rs.getString(1));
            }
        }
        return users;
    }

    private static String query(String sql) throws Exception {
        try (Connection connection = TestDatabase.connect(); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            // Only the first column of the first row is returned, or null when there are no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection connection = TestDatabase.connect()) {
            for (String statement : statements) {
                // Each statement gets its own Statement on the one connection, in the order given.
                connection.createStatement().execute(statement);
            }
        }
    }

    private static void awaitStatus(String message) throws Exception {
        MainWindow.awaitStatus(message, WAIT);
    }
}
