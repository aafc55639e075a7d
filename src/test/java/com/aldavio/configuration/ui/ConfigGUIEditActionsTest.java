/*
 * Drives the embedded configuration window, opened once for a super-admin, through batch updates,
 * confirming several edited configs together, refreshing after direct store changes, and editing
 * group membership. Setup saves three Destination configs (NYSE and TSE OUT, LSE IN), a Traders
 * group whose approver is bob, and a user config for bob whose Groups list holds Traders. The
 * tests share that window and store and run in their @Order sequence, each starting from what the
 * one before left. Order 1 leaves the directions as set up, order 2 turns NYSE and TSE IN, order 3
 * turns them OUT again, and order 4 edits the database directly. Results are checked against the
 * store through the config manager, not against what the window shows.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.GuiActions.focusAndClick;
import static com.aldavio.configuration.testsupport.GuiActions.poll;
import static com.aldavio.configuration.testsupport.GuiActions.press;
import static com.aldavio.configuration.testsupport.GuiActions.select;
import static com.aldavio.configuration.testsupport.GuiActions.shows;
import static com.aldavio.configuration.testsupport.GuiActions.text;
import static com.aldavio.configuration.testsupport.GuiActions.tool;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.SwingTestSupport;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Component;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J22 (batch update), J25 (confirm several edited configs at once, refresh from the store) and J26 (the Groups
 * "Edit Users" action) in the Configuration Management window, opened as J5 embeds it, for an administrator.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigGUIEditActionsTest {

    /**
     * Type path of the Destination configs, used when loading through the manager and as the TYPE
     * column value in the raw SQL.
     */
    private static final String DESTINATION = "/Destination";
    /**
     * Display name of the Destination property the tests set and read, used as a child key, a
     * getValue key and a row label.
     */
    private static final String DIRECTION = "Order Direction";

    private static EmbeddedConfigGUI ui;
    private static IConfigManager configManager;

    /**
     * All data is saved before open is called, so the window finds it on its first load. bob is
     * added as a user and also given a user config listing Traders, so the group side and the user
     * side agree.
     */
    @BeforeAll
    static void openWindow() throws Exception {
        TestDatabase.reset();
        EmbeddedConfigGUI.addUser("bob", "TRADER");
        configManager = EmbeddedConfigGUI.configManager();
        saveDestination("NYSE", "OUT");
        saveDestination("TSE", "OUT");
        saveDestination("LSE", "IN");
        // The group starts from its description's default config and gets bob as approver, which
        // the Edit Users test later relies on when removing bob is refused.
        Config traders = configManager.getConfigDescription("/Groups").getDefaultConfig();
        traders.setId("Traders");
        traders.getChild("Approver").setValue(new ArrayList<>(List.of("bob")));
        configManager.saveConfig(traders);
        Config bob = ConfigHelper.getDefaultConfig(null, configManager.getConfigDescription("/Users"));
        bob.setId("bob");
        bob.getChild("Groups").setValue(new ArrayList<>(List.of("Traders")));
        configManager.saveConfig(bob);
        ui = EmbeddedConfigGUI.open(configManager, "admin", "SUPER ADMIN");
    }

    /**
     * Runs second, when NYSE and TSE both hold OUT, so the direction combo shows their common
     * value. Ticking the Order Direction row and choosing IN must write IN to both selected
     * configs only; LSE, left unselected, keeps IN from setup.
     */
    @Test
    @Order(2)
    void batchUpdateWritesTheTickedPropertyToEverySelectedConfig() throws Exception {
        select(new String[] {"Destination", "NYSE"}, new String[] {"Destination", "TSE"});
        click(tool(ui.frame, "Batch Update"));
        Window batch = window("Batch Update", 30000);
        JComboBox<?> direction = onEdt(() -> find(batch, JComboBox.class, Component::isShowing));
        assertEquals("OUT", onEdt(direction::getSelectedItem), "the value both configs share");

        // The row checkbox marks which property the batch writes. Only ticked rows are applied, as
        // the order-1 test shows.
        onEdt(() -> {
            findAll(batch, JCheckBox.class, Component::isShowing).get(1).doClick(); // the Order Direction row
            direction.setSelectedItem("IN");
            return null;
        });
        focusAndClick(onEdt(() -> SwingTestSupport.button(batch, "Confirm")));
        // The confirmation text names each selected config and each ticked key with its new value,
        // so it must mention NYSE and TSE and must not mention LSE.
        Window sure = window("Batchupdate Destination Configs?", 30000);
        String summary = text(sure);
        assertTrue(summary.contains("NYSE") && summary.contains("TSE") && !summary.contains("LSE"), summary);
        assertTrue(summary.contains("Key : Order Direction, Value : IN"), summary);
        press(sure, "Yes");

        // The save lands after the dialog is answered, so the store is polled rather than read
        // once.
        poll("NYSE and TSE saved with IN", () -> "IN".equals(storedDirection("NYSE")) && "IN".equals(storedDirection("TSE")));
        assertEquals("IN", storedDirection("LSE"));
        assertTrue(!onEdt(batch::isShowing), "the dialog closed");
    }

    /**
     * Runs first. NYSE (OUT) and LSE (IN) are selected, and the combo is changed without ticking
     * its row. That counts as no modification, so Confirm shows only an information message and
     * the store keeps both setup values.
     */
    @Test
    @Order(1)
    void batchUpdateWithNoPropertyTickedSavesNothing() throws Exception {
        select(new String[] {"Destination", "NYSE"}, new String[] {"Destination", "LSE"});
        click(tool(ui.frame, "Batch Update"));
        Window batch = window("Batch Update", 30000);
        onEdt(() -> {
            find(batch, JComboBox.class, Component::isShowing).setSelectedItem("OUT"); // changed without ticking its row
            return null;
        });

        focusAndClick(onEdt(() -> SwingTestSupport.button(batch, "Confirm")));
        assertEquals("Config(s) are not modified", ModalDialogs.answer("OK", 10000));
        // The batch dialog stays open after the message and is closed with Cancel before the next
        // test opens another one.
        press(batch, "Cancel");
        poll("the dialog closed", () -> !onEdt(batch::isShowing));
        assertEquals("OUT", storedDirection("NYSE"));
        assertEquals("IN", storedDirection("LSE"));
    }

    /**
     * NYSE and TSE are edited one after the other, and each edit stays pending in the window.
     * Until both are confirmed together from the tree popup, the store still holds IN for NYSE
     * from the order-2 test.
     */
    @Test
    @Order(3)
    void editsToSeveralConfigsAreConfirmedTogetherFromTheTree() throws Exception {
        ui.select("Destination", "NYSE");
        ui.edit(DIRECTION, "OUT");
        ui.select("Destination", "TSE");
        ui.edit(DIRECTION, "OUT");
        ui.select("Destination", "LSE");
        assertEquals("IN", storedDirection("NYSE"), "an edit is kept, not saved, while the user browses on");

        select(new String[] {"Destination", "NYSE"}, new String[] {"Destination", "TSE"});
        // Confirm is invoked from TSE's popup, yet the Save changes dialog lists both selected
        // configs.
        ui.popup("Confirm", "Destination", "TSE");
        Window save = window("Save changes?", 10000);
        String changes = text(save);
        assertTrue(changes.contains("NYSE") && changes.contains("TSE"), changes);
        press(save, "Yes");
        poll("both edits saved", () -> "OUT".equals(storedDirection("NYSE")) && "OUT".equals(storedDirection("TSE")));

        // A second Confirm on the same selection, now saved, has nothing pending and gets a
        // message instead of a dialog.
        select(new String[] {"Destination", "NYSE"}, new String[] {"Destination", "TSE"});
        ui.popup("Confirm", "Destination", "NYSE");
        assertEquals("Configs not modified, please update the configs.", ModalDialogs.answer("OK", 10000));
    }

    /**
     * The SQL below rewrites the stored XML data directly. REPLACE swaps a serialized string
     * value, CHIX is a copy of the NYSE row with its name string swapped, and TSE's row is
     * dropped. The window keeps showing LSE as IN until Refresh, and because a config was removed,
     * Refresh asks for confirmation.
     */
    @Test
    @Order(4)
    void refreshTakesInWhatChangedInTheStoreBehindTheWindow() throws Exception {
        // another tool changes the store without telling the window: LSE turned OUT, CHIX added, TSE removed
        sql("UPDATE CONFIG SET DATA = REPLACE(DATA, ?, ?) WHERE TYPE = ? AND NAME = ?", "<string>IN</string>", "<string>OUT</string>",
                DESTINATION, "LSE");
        sql("INSERT INTO CONFIG (TYPE, NAME, DATA) SELECT TYPE, ?, REPLACE(DATA, ?, ?) FROM CONFIG WHERE TYPE = ? AND NAME = ?", "CHIX",
                "<string>NYSE</string>", "<string>CHIX</string>", DESTINATION, "NYSE");
        sql("DELETE FROM CONFIG WHERE TYPE = ? AND NAME = ?", DESTINATION, "TSE");
        ui.select("Destination", "LSE");
        assertEquals("IN", ui.value(DIRECTION));

        click(EmbeddedConfigGUI.showingButton(ui.frame, "Refresh"));
        assertTrue(ModalDialogs.answer("Yes", 10000).contains("Are you sure you want to refresh?"), "a removed config is asked about");
        poll("CHIX shown and TSE gone", () -> shows("Destination", "CHIX") && !shows("Destination", "TSE"));
        // Selecting another config and then LSE again makes the editor show LSE anew, after the
        // refresh has run.
        ui.select("Destination", "NYSE");
        ui.select("Destination", "LSE");
        poll("LSE shows OUT", () -> "OUT".equals(ui.value(DIRECTION)));
    }

    /**
     * bob, the approver of Traders, is its only member at first. admin is added and saved, then
     * removing bob is refused with a message and bob stays. After Cancel, a fresh dialog removes
     * admin, which restores the membership set up at the start.
     */
    @Test
    @Order(5)
    void editUsersPutsAUserIntoTheGroupAndKeepsItsApproverIn() throws Exception {
        ui.popup("Edit Users", "Groups", "Traders");
        Window edit = window("Traders : edit Users", 30000);
        assertEquals(List.of("bob"), members(edit));
        onEdt(() -> {
            find(edit, JComboBox.class, Component::isShowing).setSelectedItem("admin");
            SwingTestSupport.button(edit, "Add").doClick();
            return null;
        });
        press(edit, "Save");
        // Membership is checked on the user side: saving the group writes Traders into admin's own
        // Groups list.
        poll("admin in Traders", () -> groupsOf("admin").contains("Traders"));
        poll("the dialog closed", () -> !onEdt(edit::isShowing));

        ui.popup("Edit Users", "Groups", "Traders");
        Window again = window("Traders : edit Users", 30000);
        assertEquals(List.of("admin", "bob"), members(again));
        onEdt(() -> {
            find(again, JList.class, Component::isShowing).setSelectedValue("bob", false);
            SwingTestSupport.button(again, "Remove").doClick();
            return null;
        });
        press(again, "Save");
        assertTrue(ModalDialogs.answer("OK", 10000).contains("bob is an approver for the group : Traders"));
        assertTrue(groupsOf("bob").contains("Traders"), "the approver stays in the group");

        // Cancel drops the refused removal, and the dialog is reopened so the next edit starts
        // from the stored membership.
        press(again, "Cancel");
        poll("the dialog closed", () -> !onEdt(again::isShowing));
        ui.popup("Edit Users", "Groups", "Traders");
        Window third = window("Traders : edit Users", 30000);
        onEdt(() -> {
            find(third, JList.class, Component::isShowing).setSelectedValue("admin", false);
            SwingTestSupport.button(third, "Remove").doClick();
            return null;
        });
        press(third, "Save");
        poll("admin out of Traders", () -> !groupsOf("admin").contains("Traders"));
        assertTrue(groupsOf("bob").contains("Traders"));
    }

    /**
     * Saves a Destination built from the description's defaults, with only its name and direction
     * set.
     */
    private static void saveDestination(String name, String direction) throws Exception {
        Config config = ConfigHelper.getDefaultConfig(null, configManager.getConfigDescription(DESTINATION));
        config.setId(name);
        config.getChild(DIRECTION).setValue(direction);
        configManager.saveConfig(config);
    }

    /**
     * Reads the saved direction from the store, so edits still pending in the window don't count.
     * The named config must exist, because the loaded result is used directly.
     */
    private static String storedDirection(String name) throws Exception {
        return (String) configManager.loadConfig(new ConfigPath(DESTINATION, name)).getValue(DIRECTION);
    }

    /**
     * Returns the user's stored Groups list, read from the user config rather than from the group.
     */
    @SuppressWarnings("unchecked")
    private static List<String> groupsOf(String user) throws Exception {
        return (List<String>) configManager.loadConfig(new ConfigPath("/Users", user)).getValue("Groups");
    }

    /**
     * Reads every entry of the dialog's showing member list on the event thread and sorts them in
     * natural order, so checks don't depend on display order; admin and bob come out as [admin,
     * bob].
     */
    private static List<String> members(Window edit) throws Exception {
        return onEdt(() -> {
            JList<?> list = find(edit, JList.class, Component::isShowing);
            List<String> members = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                members.add(String.valueOf(list.getModel().getElementAt(i)));
            }
            members.sort(null);
            return members;
        });
    }

    /**
     * Runs one statement on a new connection, binding each value as a string to the placeholders
     * in order (values[0] to parameter 1). Both statement and connection are then closed.
     */
    private static void sql(String statement, String... values) throws Exception {
        try (Connection connection = TestDatabase.connect(); PreparedStatement update = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                update.setString(i + 1, values[i]);
            }
            update.executeUpdate();
        }
    }
}
