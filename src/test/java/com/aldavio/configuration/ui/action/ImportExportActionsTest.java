/*
 * Runs five ordered CSV and XML import and export scenarios against one test server started in
 * openWindow, through a client that logs in over it and the main window it opens. Every step
 * selects a tree node, clicks a tool bar button by tooltip, answers the file chooser and
 * confirmation dialogs, then checks results through the config manager, the tree and the written
 * files. Data carries from test to test: NYSE and LSE come from the CSV import, NYSE turns IN and
 * TSE appears in the XML test, and the all-configs test expects exactly those three destinations
 * back. All files live in one temporary directory, and writes are polled for because they complete
 * after the dialogs close.
 */
package com.aldavio.configuration.ui.action;

import static com.aldavio.configuration.testsupport.GuiActions.poll;
import static com.aldavio.configuration.testsupport.GuiActions.press;
import static com.aldavio.configuration.testsupport.GuiActions.select;
import static com.aldavio.configuration.testsupport.GuiActions.shows;
import static com.aldavio.configuration.testsupport.GuiActions.text;
import static com.aldavio.configuration.testsupport.GuiActions.tool;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.MainWindow;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J23 (CSV import and export) and J24 (XML export and import, with the import handlers of /Roles) in the
 * Configuration Management window of a Web Start client, whose config manager works on the server over RMI.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportExportActionsTest {

    private static final String DESTINATION = "/Destination";
    private static final String DIRECTION = "Order Direction";
    /**
     * Timeout in milliseconds for every window, dialog and file chooser wait.
     */
    private static final long WAIT = 30000;

    /**
     * Closed in stopServer after the last test.
     */
    private static TestServer server;
    private static IConfigManager configManager;
    private static Window frame;
    /**
     * Temporary directory that holds both the hand-written inputs and the exported files.
     */
    private static Path files;

    @BeforeAll
    static void openWindow() throws Exception {
        TestDatabase.reset();
        // The server must be running before login, because the client's config manager works
        // against it.
        server = TestServer.start();
        configManager = WebstartClient.login(server, "admin", "admin");
        frame = MainWindow.open(configManager, "admin", "SUPER ADMIN");
        files = Files.createTempDirectory("importexport");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void csvImportSavesTheGoodRowsAfterListingTheRejectedOnesAndCsvExportWritesThemBack() throws Exception {
        // Header plus three rows; SIDEWAYS is neither IN nor OUT, so BAD is rejected while NYSE
        // and LSE are kept.
        File csv = write("destinations.csv", "Id,Order Direction\nNYSE,OUT\nLSE,IN\nBAD,SIDEWAYS\n");
        // Selecting the Destination node makes the tool bar act on that description.
        select(new String[] {"Destination"});
        click(tool(frame, "Import from a csv file"));
        ModalDialogs.chooseFile(csv, WAIT);
        Window sure = window("Import Destination Configs?", WAIT);
        String listed = text(sure);
        // The kept rows are numbered 1 and 2 in the confirmation, and BAD appears only in the
        // rejection line.
        assertTrue(listed.contains("1. NYSE") && listed.contains("2. LSE") && !listed.contains(". BAD"), listed);
        assertTrue(listed.contains("Line : 3, Header : Order Direction, invalid value retrieved : SIDEWAYS, expected values : [IN, OUT]"), listed);
        press(sure, "Yes");
        poll("NYSE and LSE in the tree", () -> shows("Destination", "NYSE") && shows("Destination", "LSE"));
        assertEquals("OUT", direction("NYSE"));
        assertEquals("IN", direction("LSE"));
        // The rejected row is never saved, not even with a default direction.
        assertNull(configManager.loadConfig(new ConfigPath(DESTINATION, "BAD")));

        select(new String[] {"Destination"});
        click(tool(frame, "Export to a csv file"));
        press(window("Export Destination Configs?", WAIT), "Yes");
        // The name is given without an extension; the file is then expected as exported.csv.
        ModalDialogs.chooseFile(new File(files.toFile(), "exported"), WAIT);
        File exported = new File(files.toFile(), "exported.csv");
        // Three lines means the header and both configs are written.
        poll("the CSV file written", () -> exported.exists() && Files.readAllLines(exported.toPath()).size() == 3);
        List<String> lines = Files.readAllLines(exported.toPath());
        assertEquals("Id,Order Direction", lines.get(0));
        // Compared as a set because the order of the config rows is not fixed.
        assertEquals(Set.of("NYSE,OUT", "LSE,IN"), Set.copyOf(lines.subList(1, 3)));
    }

    @Test
    @Order(2)
    void selectedConfigsExportedToXmlComeBackAsOverwrittenAndNewOnes() throws Exception {
        // Two tree paths are selected, which is why the export reports 2 configurations.
        select(new String[] {"Destination", "NYSE"}, new String[] {"Destination", "LSE"});
        click(tool(frame, "Export into XML file"));
        Window confirmation = window("Export Confirmation", WAIT);
        assertTrue(text(confirmation).contains("Attempting to export Configuration(s): 2"), text(confirmation));
        press(confirmation, "Yes");
        File xml = new File(files.toFile(), "selected.xml");
        ModalDialogs.chooseFile(xml, WAIT);
        String exported = written(xml);
        assertTrue(exported.contains("<config id=\"NYSE\">") && exported.contains("<config id=\"LSE\">"), exported);

        // NYSE turned IN, and a TSE made from the LSE entry
        String lse = exported.substring(exported.indexOf("    <config id=\"LSE\">"), exported.indexOf("  </configdescription>"));
        // Turns NYSE's direction from OUT to IN and inserts a copy of the LSE block renamed TSE
        // before the closing tag, so the import sees 1 new config and 2 to overwrite. These
        // replacements depend on the exact newlines and indentation of the export.
        String edited = exported.replace("<config id=\"NYSE\">\n      <config key=\"Order Direction\">\n        <value type=\"java.lang.String\">OUT",
                "<config id=\"NYSE\">\n      <config key=\"Order Direction\">\n        <value type=\"java.lang.String\">IN")
                .replace("  </configdescription>", lse.replace("\"LSE\"", "\"TSE\"") + "  </configdescription>");
        File changed = write("changed.xml", edited);
        select(new String[] {"Destination"});
        click(tool(frame, "Import from a XML file"));
        ModalDialogs.chooseFile(changed, WAIT);
        Window sure = window("Import Confirmation", WAIT);
        String listed = text(sure);
        assertTrue(listed.contains("Attempting to  add Configuration(s): 1") && listed.contains("TSE"), listed);
        assertTrue(listed.contains("Overwrite Configuration(s): 2"), listed);
        press(sure, "Yes");
        // TSE inherits LSE's IN direction through the copied block.
        poll("NYSE saved with IN and TSE added", () -> "IN".equals(direction("NYSE")) && shows("Destination", "TSE"));
        assertEquals("IN", direction("TSE"));
    }

    @Test
    @Order(3)
    void importedRolesAreAddedToTheStoredOnesWithPluginAccessRowsAndANameWithAPipeIsSkipped() throws Exception {
        // /Roles is a single-instance config, so its export holds one config.
        select(new String[] {"Roles"});
        click(tool(frame, "Export into XML file"));
        press(window("Export Confirmation", WAIT), "Yes");
        File xml = new File(files.toFile(), "roles.xml");
        ModalDialogs.chooseFile(xml, WAIT);
        String exported = written(xml);
        // Replaces the contents of the first ArrayList value in the export, which the test treats
        // as the Roles list, with AUDITOR and DESK|A.
        int list = exported.indexOf("<value type=\"java.util.ArrayList\">");
        int end = exported.indexOf("</value>", list);
        String edited = exported.substring(0, list) + "<value type=\"java.util.ArrayList\"><string>AUDITOR</string><string>DESK|A</string>"
                + exported.substring(end);

        click(tool(frame, "Import from a XML file"));
        ModalDialogs.chooseFile(write("auditor.xml", edited), WAIT);
        Window sure = window("Import Confirmation", WAIT);
        // The single /Roles config counts as 1 overwrite.
        assertTrue(text(sure).contains("Overwrite Configuration(s): 1"), text(sure));
        press(sure, "Yes");
        List<String> roles = poll("AUDITOR stored", () -> {
            List<String> stored = roles();
            return stored.contains("AUDITOR") ? stored : null;
        });
        // Roles already stored stay, so the import merges rather than replaces.
        assertTrue(roles.containsAll(List.of("SUPER ADMIN", "ADMIN", "RESTRICTED ADMIN", "TRADER")), "the stored roles stay: " + roles);
        // A role name containing a pipe is skipped.
        assertFalse(roles.contains("DESK|A"), roles.toString());
        // The Plugin Access Configuration value is a Config whose id carries the table rows as
        // text, each in plugin|role|access form.
        String rows = String.valueOf(((Config) configManager.loadSingleInstanceConfig("/Roles").getValue("Plugin Access Configuration")).getId());
        assertTrue(rows.contains("Destination|AUDITOR|") && rows.contains("Destination|TRADER|READ"),
                "the imported table is merged with the stored one, and the new role gets the plugins' default access: " + rows);
    }

    @Test
    @Order(4)
    void anAllConfigsExportImportedAfterRemovingTheExistingConfigsBringsBackExactlyTheExportedOnes() throws Exception {
        onEdt(() -> {
            // Row 0 is the tree root, and selecting it changes which tools the tool bar offers.
            com.aldavio.configuration.testsupport.GuiActions.tree().setSelectionRow(0);
            return null;
        });
        List<String> tools = com.aldavio.configuration.testsupport.GuiActions.tools(frame);
        assertTrue(tools.contains("Export all from a XML file") && !tools.contains("Import from a XML file"), "the tool bar with the root selected: " + tools);
        click(tool(frame, "Export all from a XML file"));
        press(window("Export Confirmation", WAIT), "Yes");
        File all = new File(files.toFile(), "all.xml");
        ModalDialogs.chooseFile(all, WAIT);
        // A whole-store export opens with the all attribute.
        assertTrue(written(all).startsWith("<configuration all=\"yes\">"));

        // EXTRA is saved after the export, so all.xml lacks it and only the Remove Existing
        // Configs option can make it disappear.
        Config extra = ConfigHelper.getDefaultConfig(null, configManager.getConfigDescription(DESTINATION));
        extra.setId("EXTRA");
        extra.getChild(DIRECTION).setValue("OUT");
        configManager.saveConfig(extra);
        poll("EXTRA in the tree", () -> shows("Destination", "EXTRA"));

        select(new String[] {"Destination"});
        click(tool(frame, "Import from a XML file"));
        ModalDialogs.chooseFile(all, WAIT);
        Window options = window("Import Options", WAIT);
        onEdt(() -> {
            // The radio button is matched by the start of its label.
            find(options, JRadioButton.class, b -> b.getText().startsWith("Remove Existing Configs")).doClick();
            return null;
        });
        press(options, "Yes");
        // This dialog's confirming button is spelled YES in upper case.
        press(window("Delete All", WAIT), "YES");
        press(window("Import Confirmation", WAIT), "Yes");

        poll("EXTRA removed", () -> configManager.loadConfig(new ConfigPath(DESTINATION, "EXTRA")) == null);
        // Three destinations are NYSE, LSE and TSE from the earlier tests; the admin roles and the
        // admin user show that other descriptions came back too.
        poll("the exported configs back", () -> configManager.loadConfigs(DESTINATION).size() == 3
                && configManager.loadConfigs("/Administration/Admin Roles").size() >= 3 && configManager.loadConfig(new ConfigPath("/Users", "admin")) != null);
        // NYSE's IN from the second test survives the round trip.
        assertEquals("IN", direction("NYSE"));
        poll("EXTRA gone from the tree", () -> !shows("Destination", "EXTRA") && shows("Destination", "TSE"));
    }

    @Test
    @Order(5)
    void aPreferencesExportIsRefused() throws Exception {
        // A hand-written file marked preferences="yes" holding one PREF config.
        File preferences = write("preferences.xml", "<configuration preferences=\"yes\">\n  <configdescription key=\"/Destination\">\n"
                + "    <config id=\"PREF\"/>\n  </configdescription>\n</configuration>\n");
        select(new String[] {"Destination"});
        click(tool(frame, "Import from a XML file"));
        ModalDialogs.chooseFile(preferences, WAIT);
        // answer presses OK and returns the message text it saw.
        assertTrue(ModalDialogs.answer("OK", WAIT).contains("The XML file is exported from common preferences. Cannot import in config management."));
        // The refused file imports nothing.
        assertNull(configManager.loadConfig(new ConfigPath(DESTINATION, "PREF")));
    }

    private static String direction(String name) throws Exception {
        Config config = configManager.loadConfig(new ConfigPath(DESTINATION, name));
        // Gives null for a missing config, which lets the polls above wait on it.
        return config == null ? null : (String) config.getValue(DIRECTION);
    }

    @SuppressWarnings("unchecked")
    private static List<String> roles() throws Exception {
        // The stored list's element type is unchecked, hence the annotation.
        return (List<String>) configManager.loadSingleInstanceConfig("/Roles").getValue("Roles");
    }

    /** The content of the exported file, once it is all written. */
    private static String written(File xml) throws Exception {
        return poll("the XML file " + xml + " written", () -> {
            // A missing file reads as empty, and the content counts only once its trimmed end is
            // the closing tag.
            String content = xml.exists() ? Files.readString(xml.toPath()) : "";
            return content.trim().endsWith("</configuration>") ? content : null;
        });
    }

    private static File write(String name, String content) throws Exception {
        // Writes into the temporary directory, replacing any file of the same name.
        return Files.writeString(files.resolve(name), content).toFile();
    }
}
