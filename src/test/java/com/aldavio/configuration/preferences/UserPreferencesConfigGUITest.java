/*
 * Drives the per-user preferences window end to end over the test database. A single frame, opened
 * once in openWindow, is shared by every test, and the ordered tests build on each other's stored
 * state: Order 3 exports the Venues mapping that Order 2 creates with its NYSE row. GUI steps go
 * through the poll, select, popup and modal-dialog helpers, and each check compares what the
 * editor shows with what configManager has stored. The helpers rows, withRow, value and edit read
 * and write the Custom Mapping Table property of the showing PropertyTable through onEdt, finding
 * its row by display name each time. The last two tests skip the window and call
 * ConfigPreferencesManager directly.
 */
package com.aldavio.configuration.preferences;

import static com.aldavio.configuration.testsupport.GuiActions.poll;
import static com.aldavio.configuration.testsupport.GuiActions.popup;
import static com.aldavio.configuration.testsupport.GuiActions.press;
import static com.aldavio.configuration.testsupport.GuiActions.select;
import static com.aldavio.configuration.testsupport.GuiActions.shows;
import static com.aldavio.configuration.testsupport.GuiActions.text;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J40: the per-user Preferences window (UserPreferencesConfigGUI, ConfigManagerStartup in preferences mode) as a host
 * application embeds it over a ConfigManagerImpl on the test database, and the saving of a user's own preferences.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserPreferencesConfigGUITest {

    /**
     * Store path of the custom mapping configs; stored(name) pairs it with a config id to load
     * one.
     */
    private static final String MAPPINGS = "/System Settings/Custom Mappings";
    /**
     * Display name that row(...) looks for in the property table, and also the key under which
     * rows(...) reads the MappingData from a stored Config, so both uses must match the same
     * property.
     */
    private static final String TABLE = "Custom Mapping Table";
    /**
     * Wait limit passed to every dialog and window lookup after the first; the first window lookup
     * in openWindow gets a longer limit of its own.
     */
    private static final long WAIT = 30000;

    /**
     * Set once in openWindow; tests use it to check what was stored and, in the later tests, to
     * call the manager directly.
     */
    private static IConfigManager configManager;
    /**
     * The preferences frame, found by its title; button lookups and editor() search within it.
     */
    private static Window frame;
    /**
     * Temporary directory for the export and import files of the third test.
     */
    private static Path files;

    @BeforeAll
    static void openWindow() throws Exception {
        // The database is reset first, so no config id the tests create, such as Venues or
        // Venues3, exists yet.
        TestDatabase.reset();
        configManager = EmbeddedConfigGUI.configManager();
        // Registers admin with the SUPER ADMIN role in ConfigHelper before the preferences GUI is
        // created for that same user name.
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
        ConfigHelper.setCurrentUser("admin");
        UserPreferencesConfigGUI gui = new UserPreferencesConfigGUI(configManager, "admin", true);
        // The frame is shown through onEdt, and window(...) then waits for it by title.
        onEdt(() -> {
            gui.showInFrame("Preferences - admin", new Dimension(1200, 900));
            return null;
        });
        frame = window("Preferences - admin", 120000);
        files = Files.createTempDirectory("preferences");
    }

    @Test
    @Order(1)
    void onlyThePluginsOfferedToUsersAreShown() throws Exception {
        // Polls because the tree content can arrive after the frame appears.
        poll("the mapping descriptions", () -> shows("System Settings", "Custom Mappings") && shows("Execution Venues", "Mapping", "Inbound")
                && shows("Execution Venues", "Mapping", "Restriction"));
        // This negative check runs only after the poll has seen the mapping nodes, so it is made
        // against a filled tree rather than an empty one.
        assertFalse(shows("Destination") || shows("Roles") || shows("Groups") || shows("Administration"),
                "descriptions that are not access-control plugins stay out of preferences");
    }

    @Test
    @Order(2)
    void aMappingIsAddedEditedAndConfirmedThenRefreshAndRestoreDefaultsDropAnUnsavedEdit() throws Exception {
        // Add asks for a config name in a modal input dialog; the test then waits until both the
        // store and the tree hold Venues before it selects that node.
        select(new String[] {"System Settings", "Custom Mappings"});
        click(EmbeddedConfigGUI.showingButton(frame, "Add"));
        ModalDialogs.input("Venues", WAIT);
        poll("Venues stored and shown", () -> configManager.loadConfig(new ConfigPath(MAPPINGS, "Venues")) != null
                && shows("System Settings", "Custom Mappings", "Venues"));

        select(new String[] {"System Settings", "Custom Mappings", "Venues"});
        // Writes a copy of the current mapping plus an NYSE row into the cell, as the editor
        // would, so the change stays unsaved until Confirm.
        edit(withRow(value(), "NYSE", "XNYS"));
        click(EmbeddedConfigGUI.showingButton(frame, "Confirm"));
        // Confirm opens a window whose text names the changed property; answering Yes saves, and
        // the stored config is then polled until its rows are exactly NYSE.
        Window confirm = window("Confirm", WAIT);
        assertTrue(text(confirm).contains(TABLE), text(confirm));
        press(confirm, "Yes");
        poll("the row saved", () -> rows(stored("Venues")).equals(List.of("NYSE")));

        // LSE is added but never confirmed; Refresh asks whether to go ahead and then reloads the
        // stored mapping, so the editor drops LSE and shows only NYSE.
        edit(withRow(value(), "LSE", "XLON"));
        click(EmbeddedConfigGUI.showingButton(frame, "Refresh"));
        assertTrue(ModalDialogs.answer("Yes", WAIT).contains("Are you sure you want to refresh"));
        poll("the stored mapping back in the editor", () -> rows(value()).equals(List.of("NYSE")));

        // Restore Defaults only swaps the editor's value for the default empty table, and the
        // store check right after shows that nothing was saved; the second Refresh then brings
        // NYSE back.
        click(EmbeddedConfigGUI.showingButton(frame, "Restore Defaults"));
        poll("the default (empty) mapping in the editor", () -> rows(value()).isEmpty());
        assertEquals(List.of("NYSE"), rows(stored("Venues")), "restoring defaults saves nothing by itself");
        click(EmbeddedConfigGUI.showingButton(frame, "Refresh"));
        ModalDialogs.answer("Yes", WAIT);
        poll("the stored mapping back", () -> rows(value()).equals(List.of("NYSE")));
    }

    @Test
    @Order(3)
    void aPreferencesExportIsTaggedAndImportsBackWhileAConfigManagementFileIsRefused() throws Exception {
        // Exports the Venues node from its context menu; after the confirmation and the file
        // chooser, the file is polled until its content ends with the closing configuration tag,
        // because the write can finish after the dialog has closed.
        popup("Export", "System Settings", "Custom Mappings", "Venues");
        press(window("Export Confirmation", WAIT), "Yes");
        File exported = new File(files.toFile(), "venues.xml");
        ModalDialogs.chooseFile(exported, WAIT);
        String xml = poll("the file written", () -> {
            String content = exported.exists() ? Files.readString(exported.toPath()) : "";
            return content.trim().endsWith("</configuration>") ? content : null;
        });
        // A preferences export starts with the preferences="yes" attribute, and the refused import
        // below depends on that attribute being absent.
        assertTrue(xml.startsWith("<configuration preferences=\"yes\">"), xml);

        // Changing the config id to Venues2 makes the import add a new config instead of matching
        // the existing Venues, so the confirmation counts one addition; the double space is part
        // of the dialog's text.
        File renamed = Files.writeString(files.resolve("venues2.xml"), xml.replace("<config id=\"Venues\">", "<config id=\"Venues2\">")).toFile();
        popup("Import", "System Settings", "Custom Mappings");
        ModalDialogs.chooseFile(renamed, WAIT);
        Window sure = window("Import Confirmation", WAIT);
        assertTrue(text(sure).contains("Attempting to  add Configuration(s): 1"), text(sure));
        press(sure, "Yes");
        poll("Venues2 stored", () -> stored("Venues2") != null && shows("System Settings", "Custom Mappings", "Venues2"));
        // The imported copy carries the NYSE row of the exported Venues.
        assertEquals(List.of("NYSE"), rows(stored("Venues2")));

        // Dropping the preferences attribute makes the file look like a config-management export,
        // so the import is refused with an OK message, and the missing Venues3 shows that nothing
        // was stored.
        File management = Files.writeString(files.resolve("management.xml"), xml.replace("<configuration preferences=\"yes\">", "<configuration>")
                .replace("<config id=\"Venues\">", "<config id=\"Venues3\">")).toFile();
        popup("Import", "System Settings", "Custom Mappings");
        ModalDialogs.chooseFile(management, WAIT);
        assertTrue(ModalDialogs.answer("OK", WAIT).contains("The XML file is exported from config management. Cannot import in common preferences."));
        assertNull(stored("Venues3"));
    }

    @Test
    @Order(4)
    void aUsersPreferencesAreStoredAsTheirDifferencesFromTheGlobalConfig() throws Exception {
        // The effective config of admin on /Properties/Client starts with the cache property
        // false, which is also the global value the later checks compare against.
        String client = "/Properties/Client";
        String cache = SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.FIX_MSG_CACHE.getKey();
        ConfigPath override = new ConfigPath(client, "/Users/admin");
        Config effective = configManager.loadEffectiveConfig("admin", client);
        assertEquals(Boolean.FALSE, effective.getValue(cache));

        effective.getChild(cache).setValue(true);
        // Saving after one change stores under the /Users/admin id only the child that differs
        // from the global config: one child, set to true, while the global config stays false.
        ConfigPreferencesManager.saveUserConfig(effective, "admin");
        Config stored = configManager.loadConfig(override);
        assertEquals(1, stored.getChildCount(), "only the changed property: " + stored);
        assertEquals(Boolean.TRUE, stored.getValue(cache));
        assertEquals(Boolean.TRUE, configManager.loadEffectiveConfig("admin", client).getValue(cache));
        assertEquals(Boolean.FALSE, configManager.loadGlobalConfig(client).getValue(cache), "the global config stays");

        // Setting the value back to the global one and saving again removes the override entirely,
        // so loading it returns null.
        effective.getChild(cache).setValue(false);
        ConfigPreferencesManager.saveUserConfig(effective, "admin");
        assertNull(configManager.loadConfig(override), "back to the global values: no override left");

        // Saving for a user name that does not exist fails with a message containing User invalid.
        Exception unknown = assertThrows(Exception.class, () -> ConfigPreferencesManager.saveUserConfig(effective, "nobody"));
        assertTrue(unknown.getMessage().contains("User invalid"), unknown.getMessage());
    }

    @Test
    @Order(5)
    void withNoGlobalConfigStoredTheDefaultsAreTheDescriptionDefaults() throws Exception {
        // The GLOBAL config of Trade Monitor is deleted first, so getDefaultConfig has no stored
        // global config to work from; the result still comes back non-null with the description's
        // key.
        String monitor = "/Properties/Trade Monitor";
        configManager.deleteConfig(new ConfigPath(monitor, "GLOBAL"));
        assertNull(configManager.loadGlobalConfig(monitor));
        ConfigDescription cd = configManager.getConfigDescription(monitor);

        Config defaults = ConfigPreferencesManager.getDefaultConfig(cd, cd.getDefaultConfig());
        assertNotNull(defaults);
        assertEquals(monitor, defaults.getKey());
    }

    /**
     * Loads a custom mapping config by id; the tests expect null when no config of that id is
     * stored.
     */
    private static Config stored(String name) throws Exception {
        return configManager.loadConfig(new ConfigPath(MAPPINGS, name));
    }

    /** The keys of the mapping's rows. */
    private static List<String> rows(Object mapping) {
        // Accepts either a stored Config, whose Custom Mapping Table value is taken, or a
        // MappingData read from the editor; each row's key-column value is turned into text, so a
        // missing key becomes the string "null".
        MappingData data = mapping instanceof Config ? (MappingData) ((Config) mapping).getValue(TABLE) : (MappingData) mapping;
        List<String> keys = new ArrayList<>();
        for (GridData.Row row : data.getGridData().getRows()) {
            keys.add(String.valueOf(row.getRowData().get(data.getMetadata().getKeyColumn())));
        }
        return keys;
    }

    /** A copy of the mapping with one more row, as the mapping editor hands it back after Add Row. */
    private static MappingData withRow(MappingData mapping, String key, String value) {
        // Builds a new GridData rather than adding to the given one, so the value read from the
        // editor is not changed in place.
        GridData grid = new GridData();
        grid.setKeyColumn(mapping.getMetadata().getKeyColumn());
        for (GridData.Row row : mapping.getGridData().getRows()) {
            grid.addRow(row.getRowData());
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(mapping.getMetadata().getKeyColumn(), key);
        // The value column is written as To_Column holding a one-element list; for NYSE and XNYS
        // the new row is {key column: NYSE, To_Column: [XNYS]}.
        row.put("To_Column", new ArrayList<>(List.of(value)));
        grid.addRow(row);
        return new MappingData(mapping.getMetadata(), grid);
    }

    private static PropertyTable editor() throws Exception {
        // Searched again on every call rather than cached, so it follows whichever node's table is
        // showing at that moment.
        return onEdt(() -> find(frame, PropertyTable.class, Component::isShowing));
    }

    private static MappingData value() throws Exception {
        PropertyTable table = editor();
        // Reads the property value from the table model at the row found by row(table).
        return onEdt(() -> (MappingData) table.getPropertyTableModel().getPropertyAt(row(table)).getValue());
    }

    /** Commits the value into the mapping table's cell, as its editor does. */
    private static void edit(MappingData mapping) throws Exception {
        PropertyTable table = editor();
        onEdt(() -> {
            // Column 1 is the value column that receives the new mapping.
            table.setValueAt(mapping, row(table), 1);
            return null;
        });
    }

    private static int row(PropertyTable table) {
        // Scans the rows for the property displayed as Custom Mapping Table; null properties are
        // skipped, and finding no match fails the test with an AssertionError.
        for (int row = 0; row < table.getRowCount(); row++) {
            Property candidate = table.getPropertyTableModel().getPropertyAt(row);
            if (candidate != null && TABLE.equals(candidate.getDisplayName())) {
                return row;
            }
        }
        throw new AssertionError("no property " + TABLE);
    }
}
