/*
 * Drives the Upload Jars admin page end to end against a running server. openPage resets the
 * database, prepares an install root with a signing key, starts a server pointed at it, logs in as
 * super admin and opens the page once for all tests. Each test goes through upload, which picks a
 * destination in the page's combo box, chooses the jar in the file chooser, presses Upload and
 * returns the text of the dialog that follows. The test then checks the files the server wrote
 * under the install root. jar builds each test jar in its own temporary directory, with a manifest
 * carrying the given Implementation-Version. All tests share one server and install root, so
 * deployed files and backups stay in place from one test to the next.
 */
package com.aldavio.admin.ui.page;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.InstallRoot;
import com.aldavio.configuration.testsupport.MainWindow;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J36: the Upload Jars page sends jars to the server, whose jar deployment service puts them into the install's
 * lib folders, backing up a jar it replaces and signing each one with the install's key through the Ant targets of
 * bin/scripts/liveUpdate.xml (the stand-in install root of stubs/install-root).
 */
class UploadJarsConfigPageTest {

    /**
     * Timeout in milliseconds for every wait on the page, its dialogs and the client jars table.
     */
    private static final long WAIT = 30000;

    private static InstallRoot root;
    private static TestServer server;
    /**
     * Root component of the opened page; every component lookup in the tests searches below it.
     */
    private static Container page;

    @BeforeAll
    static void openPage() throws Exception {
        TestDatabase.reset();
        root = new InstallRoot().signingKey();
        // The Root system property tells the server which install root to use, and the tests look
        // for deployed jars and backups under that same directory.
        server = TestServer.start("-DRoot=" + root.dir);
        MainWindow.open(WebstartClient.login(server, "admin", "admin"), "admin", "SUPER ADMIN");
        // MainWindow.page waits up to WAIT for the page at this tree path before its component is
        // taken.
        page = ((UploadJarsConfigPage) MainWindow.page("/Administration/Upload Jars", WAIT)).getComponent();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void aJarIsDeployedSignedAndListedAndItsNextVersionBacksItUp() throws Exception {
        File jar = jar("pricing.jar", "1.0");
        assertEquals("Uploaded Successfully: [pricing.jar]", upload("default", jar));
        // The default destination puts client jars in lib/client.war.
        File deployed = root.file("lib/client.war/pricing.jar");
        try (JarFile signed = new JarFile(deployed)) {
            // Signing writes a signature file named after the key alias in upper case under
            // META-INF, so finding that entry shows the jar was signed with the install's key.
            assertNotNull(signed.getEntry("META-INF/" + InstallRoot.KEY_ALIAS.toUpperCase() + ".SF"), "the deployed jar is signed");
        }
        String details = null;
        long deadline = System.currentTimeMillis() + WAIT;
        // The client jars list refreshes after the upload rather than during it, so the loop polls
        // every 100 ms until the table has exactly one row, and it fails once WAIT has passed.
        while (details == null) {
            assertTrue(System.currentTimeMillis() < deadline, "the client jars list it after the upload");
            Thread.sleep(100);
            details = onEdt(() -> {
                // The second JTable found on the page is taken as the client jars table, so this
                // index depends on the order of tables in the page.
                JTable clientJars = findAll(page, JTable.class, t -> true).get(1);
                // Column 0 holds the jar name and column 2 its manifest text, giving for example
                // "pricing.jar ... Implementation-Version : 1.0".
                return clientJars.getRowCount() == 1 ? clientJars.getValueAt(0, 0) + " " + clientJars.getValueAt(0, 2) : null;
            });
        }
        assertTrue(details.startsWith("pricing.jar ") && details.contains("Implementation-Version : 1.0"), "with its manifest: " + details);

        // Uploading the same name again, now as version 2.0, replaces the deployed jar, and the
        // 1.0 jar has to be moved into the backup folder.
        assertEquals("Uploaded Successfully: [pricing.jar]", upload("default", jar("pricing.jar", "2.0")));
        File[] backups = root.file("lib/client.war/backup").listFiles();
        // Exactly one file is expected here, because only the 1.0 jar was replaced.
        assertEquals(1, backups.length);
        try (JarFile backup = new JarFile(backups[0]); JarFile current = new JarFile(deployed)) {
            assertEquals("1.0", backup.getManifest().getMainAttributes().getValue("Implementation-Version"));
            assertEquals("2.0", current.getManifest().getMainAttributes().getValue("Implementation-Version"));
        }
    }

    @Test
    void theDestinationSettingOrTheJarNamePicksTheFolder() throws Exception {
        // With the default destination, the _v.jar suffix alone sends the jar to the validator
        // plugin folder.
        assertEquals("Uploaded Successfully: [rules_v.jar]", upload("default", jar("rules_v.jar", "1")));
        assertTrue(root.file("lib/plugin.war/validator/rules_v.jar").isFile(), "a _v.jar is a validator plugin");

        assertEquals("Uploaded Successfully: [feed.jar]", upload("marketdata", jar("feed.jar", "1")));
        assertTrue(root.file("lib/plugin.war/marketdata/feed.jar").isFile());

        // The Hotfix destination refuses a jar whose name does not start with hotfix, so nothing
        // is deployed and the message says so.
        assertTrue(upload("Hotfix", jar("patch.jar", "1")).startsWith("No jar was deployed"), "a hot fix jar's name starts with hotfix");
        assertFalse(root.file("lib/hotfix.war/patch.jar").exists());
    }

    /** Picks the destination and the jar (Browse), presses Upload and returns what the page then says. */
    private static String upload(String destination, File jar) throws Exception {
        onEdt(() -> {
            // The page has one combo box, so the first one found is the destination selector, and
            // its value is set on the EDT.
            find(page, JComboBox.class, c -> true).setSelectedItem(destination);
            return null;
        });
        click(onEdt(() -> button(page, "Browse")));
        // chooseFiles waits for the chooser that Browse opened and selects the jar in it.
        ModalDialogs.chooseFiles(WAIT, jar);
        click(onEdt(() -> button(page, "Upload")));
        // The OK dialog that follows Upload carries the outcome, and its text is returned as the
        // result.
        return ModalDialogs.answer("OK", WAIT);
    }

    private static File jar(String name, String version) throws Exception {
        // A fresh temporary directory lets the file keep exactly the requested name, even when two
        // jars of the same name are built, such as pricing.jar 1.0 and 2.0.
        File jar = new File(Files.createTempDirectory("jars").toFile(), name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // A single text entry, for example "[pricing.jar, 1.0]", gives the jar content besides
            // its manifest.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write(List.of(name, version).toString().getBytes());
        }
        return jar;
    }
}
