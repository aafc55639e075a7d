/*
 * Drives the Configuration Management frame that a host embeds through three ordered tests, which
 * share the config manager and frame that openWindow sets up once. The first test opens
 * Preferences from the File menu and saves a colour. The second reuses that still-open dialog to
 * read and filter the display path tab. The third edits the Traders group without saving and
 * answers Exit's warning with No, then Yes. Each test depends on state left by the one before, and
 * the third disposes the frame, so the order annotations must stay as they are.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.GuiActions.poll;
import static com.aldavio.configuration.testsupport.GuiActions.press;
import static com.aldavio.configuration.testsupport.GuiActions.select;
import static com.aldavio.configuration.testsupport.GuiActions.text;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J27: the GUI Preferences dialog of the Configuration Management window (its System Configuration and its display
 * path tabs) and File → Exit, in the window a host application embeds (J5) to be closed on exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowsPreferencesActionTest {

    /**
     * Path of the system configuration that the first test reads back to check the saved and
     * untouched colours.
     */
    private static final ConfigPath SYSTEM_CONFIGURATION = new ConfigPath("/System Configuration", "System Configuration");

    /**
     * Both are set once in openWindow and reused by every test; the frame is disposed by the last
     * test.
     */
    private static IConfigManager configManager;
    private static JFrame frame;

    @BeforeAll
    static void openWindow() throws Exception {
        // The database is reset before anything is saved, so Traders and the system configuration
        // are created by this class alone.
        TestDatabase.reset();
        configManager = EmbeddedConfigGUI.configManager();
        // A /Groups config built from the description's default and saved as Traders; the third
        // test finds it in the tree under Teams, the alias the design below gives /Groups.
        Config traders = configManager.getConfigDescription("/Groups").getDefaultConfig();
        traders.setId("Traders");
        configManager.saveConfig(traders);
        // a design (J6) gives two descriptions display paths of their own
        Path design = Files.createTempFile("design", ".xml");
        // Each configNode maps a description key to an alias path; the second test expects both
        // pairs listed as "key | alias".
        Files.writeString(design, "<configNodeMetaData><lastModified>designed</lastModified>"
                + "<configNode><key>/Groups</key><aliasName>/Teams</aliasName></configNode>"
                + "<configNode><key>/Destination</key><aliasName>/Execution Venues/Destinations</aliasName></configNode>"
                + "</configNodeMetaData>");
        // The design is imported before ConfigGUI is created below.
        DesignController.getInstance().importData(design.toString());

        // The roles and the current user are set on ConfigHelper before the GUI is constructed for
        // the same user.
        ConfigHelper.setUserRoles(List.of("SUPER ADMIN"));
        ConfigHelper.setCurrentUser("admin");
        ConfigGUI gui = new ConfigGUI(configManager, "admin", true);
        // onEdt takes a value-returning task, hence the return null; showing the frame runs on the
        // event thread.
        onEdt(() -> {
            gui.showInFrame("Configuration Management - admin", new Dimension(1200, 900));
            return null;
        });
        // Waits up to 120000 ms for the frame by title; the cast is needed because fileMenu reads
        // its menu bar.
        frame = (JFrame) window("Configuration Management - admin", 120000);
    }

    @Test
    @Order(1)
    void theSystemConfigurationIsEditedAndSavedFromThePreferencesDialog() throws Exception {
        // fileMenu only queues the click, so the dialog is then awaited by title.
        fileMenu("Preferences");
        Window preferences = window("Preferences", 30000);
        // Checked right after the dialog opens and before any save, so the stored config comes
        // from opening it.
        assertTrue(configManager.loadConfig(SYSTEM_CONFIGURATION) != null, "opening the dialog stores the default system configuration");

        // The isShowing filter picks the property table on the visible tab.
        PropertyTable table = onEdt(() -> find(preferences, PropertyTable.class, Component::isShowing));
        onEdt(() -> {
            // Column 1 holds the value; the row is looked up by the property's display name.
            table.setValueAt(new Color(10, 20, 30), row(table, "Required Property Background"), 1);
            return null;
        });
        press(preferences, "Confirm");
        // Confirm asks again in a second dialog titled Confirm, which needs a Yes before anything
        // is saved.
        press(window("Confirm", 10000), "Yes");
        // Polled because the save completes after the dialog closes, not before press returns.
        poll("the colour saved", () -> new Color(10, 20, 30).equals(configManager.loadConfig(SYSTEM_CONFIGURATION).getValue("Required Property Background")));
        // The other colour is still white, so only the edited property changed.
        assertEquals(new Color(255, 255, 255), configManager.loadConfig(SYSTEM_CONFIGURATION).getValue("Optional Property Background"));
    }

    @Test
    @Order(2)
    void theDisplayPathsTabListsTheDescriptionsShownUnderAnotherPathAndFiltersThem() throws Exception {
        // Finds the dialog the first test left open; this test cannot run on its own.
        Window preferences = window("Preferences", 30000);
        onEdt(() -> {
            JTabbedPane tabs = find(preferences, JTabbedPane.class, Component::isShowing);
            tabs.setSelectedIndex(tabs.indexOfTab("ConfigDescription Display Paths"));
            return null;
        });
        // Returning null keeps poll waiting, so the text is taken only once the tab's rows are
        // rendered.
        String paths = poll("the display paths", () -> {
            String shown = text(preferences);
            return shown.contains("/Groups | /Teams") ? shown : null;
        });
        assertTrue(paths.contains("Config Description Display Path") && paths.contains("/Destination | /Execution Venues/Destinations"), paths);
        // /Roles has no alias, so a description shown under its own key has no row.
        assertFalse(paths.contains("/Roles |"), "a description shown under its own key is not listed: " + paths);

        // The filter field is a container; its first JTextField is the one typed into.
        JTextField filter = onEdt(() -> find(find(preferences, com.aldavio.configuration.ui.table.CustomTableFilterField.class, Component::isShowing),
                JTextField.class, f -> true));
        onEdt(() -> {
            filter.setText("Teams");
            return null;
        });
        // "Teams" matches only the /Groups row, so the /Destination row must disappear.
        poll("only /Groups left", () -> {
            String shown = text(preferences);
            return shown.contains("/Groups | /Teams") && !shown.contains("/Destination |");
        });
        onEdt(() -> {
            // WINDOW_CLOSING is sent as the title-bar close would send it, so the dialog's own
            // close handling runs instead of a direct dispose.
            preferences.dispatchEvent(new java.awt.event.WindowEvent(preferences, java.awt.event.WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // isShowing is read on the event thread inside each poll round.
        poll("the dialog closed", () -> !onEdt(preferences::isShowing));
    }

    @Test
    @Order(3)
    void exitWarnsOfAnUncommittedEditAndClosesTheWindowWhenTheUserGoesOn() throws Exception {
        // The tree path uses the alias Teams, not the key /Groups.
        select(new String[] {"Teams", "Traders"});
        // More than one row means the Traders editor has loaded, not an empty table.
        PropertyTable table = poll("the editor", () -> onEdt(() -> {
            PropertyTable shown = find(frame, PropertyTable.class, Component::isShowing);
            return shown.getRowCount() > 1 ? shown : null;
        }));
        onEdt(() -> {
            // Left uncommitted so Exit has a pending change to warn about.
            table.setValueAt("Equity desk", row(table, "Description"), 1);
            return null;
        });

        fileMenu("Exit");
        Window confirmation = window("Confirmation", 10000);
        assertTrue(text(confirmation).contains(
                "Some of the changes are uncommitted! Do you want to exit Configuration Management without saving the changes?"), text(confirmation));
        // No must close the question but keep the frame.
        press(confirmation, "No");
        poll("the question answered", () -> !onEdt(confirmation::isShowing));
        assertTrue(onEdt(frame::isShowing), "No keeps the window");

        fileMenu("Exit");
        press(window("Confirmation", 10000), "Yes");
        // isDisplayable turns false only once the frame is disposed, which is stronger than merely
        // hidden.
        poll("the window closed", () -> !onEdt(frame::isDisplayable));
        assertTrue(ConfigCollectionManager.getInstance().getConfigDescriptionCollection().isEmpty(), "the loaded configs are let go");
        // The Traders row is read straight from the CONFIG table to prove the declined edit never
        // reached storage.
        try (Connection connection = TestDatabase.connect();
                PreparedStatement query = connection.prepareStatement("SELECT DATA FROM CONFIG WHERE TYPE = ? AND NAME = ?")) {
            query.setString(1, "/Groups");
            query.setString(2, "Traders");
            ResultSet stored = query.executeQuery();
            assertTrue(stored.next());
            assertFalse(stored.getString(1).contains("Equity desk"), "the edit is not saved");
        }
    }

    /** Opens the File menu (it is filled as it opens) and picks the item. */
    private static void fileMenu(String item) throws Exception {
        // The File menu is found by its text among the menu bar's menus; a missing one fails with
        // an AssertionError.
        JMenu file = onEdt(() -> {
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
                if ("File".equals(frame.getJMenuBar().getMenu(i).getText())) {
                    return frame.getJMenuBar().getMenu(i);
                }
            }
            throw new AssertionError("no File menu");
        });
        JMenuItem menuItem = onEdt(() -> {
            // The menu is selected first so its items exist before getMenuComponents is read.
            file.setSelected(true);
            for (Component child : file.getMenuComponents()) {
                if (child instanceof JMenuItem && item.equals(((JMenuItem) child).getText())) {
                    return (JMenuItem) child;
                }
            }
            throw new AssertionError("no " + item + " in the File menu");
        });
        // Queued without waiting: the item may open a modal dialog, and a call that waited for it
        // would not return until that dialog closed.
        SwingUtilities.invokeLater(() -> {
            file.setSelected(false);
            menuItem.doClick();
        });
    }

    /**
     * Scans the rows linearly; a row without a Property is skipped, and a missing name fails with
     * an AssertionError.
     */
    private static int row(PropertyTable table, String property) {
        for (int row = 0; row < table.getRowCount(); row++) {
            Property candidate = table.getPropertyTableModel().getPropertyAt(row);
            if (candidate != null && property.equals(candidate.getDisplayName())) {
                return row;
            }
        }
        throw new AssertionError("no property " + property);
    }
}
