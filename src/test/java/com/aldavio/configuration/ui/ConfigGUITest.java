/*
 * Exercises the embedded configuration window, opened once for a super-admin: browsing and
 * filtering, editing and confirming, adding and removing instances, and user assignments. Setup
 * saves NYSE (OUT) and LSE (IN) and assigns LSE to bob, with bob an admin and carol a trader. The
 * ordered tests share the window and the store. Order 2 saves NYSE as IN, order 3 adds BATS and
 * keeps it, and order 5 adds configs only in the client. Helpers look up components under the
 * frame or in dialogs on the event thread, and polls wait for saves and table updates that land
 * after a click.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.EmbeddedConfigGUI.poll;
import static com.aldavio.configuration.testsupport.EmbeddedConfigGUI.showingButton;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.ui.table.ConfigNavigationTable;
import com.aldavio.configuration.ui.table.CustomTableFilterField;
import com.aldavio.configuration.util.ConfigHelper;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.tree.QuickTreeFilterField;

import java.awt.Component;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J17–J20 in the Configuration Management window (opened as J5 embeds it, for an administrator): browsing and
 * filtering, editing a config, creating/duplicating/renaming/deleting instances, and user assignments.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigGUITest {

    /**
     * Type path of the Destination configs loaded and saved through the manager.
     */
    private static final String DESTINATION = "/Destination";
    private static final String DIRECTION = "Order Direction";

    private static EmbeddedConfigGUI ui;
    private static IConfigManager configManager;

    @BeforeAll
    static void openWindow() throws Exception {
        TestDatabase.reset();
        EmbeddedConfigGUI.addUser("bob", "ADMIN");
        EmbeddedConfigGUI.addUser("carol", "TRADER");
        configManager = EmbeddedConfigGUI.configManager();
        saveDestination("NYSE", "OUT");
        saveDestination("LSE", "IN");
        // This assignment of LSE to bob is what the assignee combo in the first test narrows to.
        configManager.assignConfigs(Set.of(new ConfigPath(DESTINATION, "LSE")), Set.of("bob"));
        ui = EmbeddedConfigGUI.open(configManager, "admin", "SUPER ADMIN");
    }

    /**
     * Typing NYS into the tree filter keeps only matching nodes, so NYSE shows while LSE and even
     * the Roles node do not; clearing the filter brings the whole tree back. The table filter LS
     * leaves only LSE. Choosing bob in the assignee combo leaves LSE, his assignment from setup,
     * and the empty item lists both again.
     */
    @Test
    @Order(1)
    void theTreeFilterTheTableFilterAndTheAssigneeComboNarrowWhatIsShown() throws Exception {
        JTextField treeFilter = textFieldIn(QuickTreeFilterField.class);
        onEdt(() -> { treeFilter.setText("NYS"); return null; });
        // Each supplier yields true once its condition holds and null otherwise, which is the form
        // the poll waits on.
        poll(() -> ui.shows("Destination", "NYSE") && !ui.shows("Destination", "LSE") && !ui.shows("Roles") ? true : null,
                "tree filtered to NYSE");
        onEdt(() -> { treeFilter.setText(""); return null; });
        poll(() -> ui.shows("Roles") && ui.shows("Destination", "LSE") ? true : null, "whole tree back");

        ui.select("Destination");
        assertEquals(List.of("LSE", "NYSE"), names());

        JTextField tableFilter = textFieldIn(CustomTableFilterField.class);
        onEdt(() -> { tableFilter.setText("LS"); return null; });
        poll(() -> names().equals(List.of("LSE")) ? true : null, "table filtered to LSE");
        onEdt(() -> { tableFilter.setText(""); return null; });

        // The assignee combo is the first combo found inside the showing config table component.
        JComboBox<?> assignee = onEdt(() -> find(find(ui.frame, ConfigNavigationTable.class, Component::isShowing), JComboBox.class,
                c -> true));
        onEdt(() -> { assignee.setSelectedItem("bob"); return null; });
        poll(() -> names().equals(List.of("LSE")) ? true : null, "configs assigned to bob");
        onEdt(() -> { assignee.setSelectedItem(""); return null; });
        poll(() -> names().equals(List.of("LSE", "NYSE")) ? true : null, "all configs again");
    }

    /**
     * NYSE is edited to IN and confirmed. The confirm dialog's diff table has one row holding the
     * property, the new value and the stored value: [Order Direction, IN, OUT]. The defaults
     * dialog lists a blank (null) direction. Restore Defaults puts that blank into the editor
     * without saving, and Refresh, once confirmed, replaces it with the stored IN.
     */
    @Test
    @Order(2)
    void confirmShowsTheChangeAndSavesItRestoreDefaultsAndRefreshReplaceTheEditedValue() throws Exception {
        ui.select("Destination", "NYSE");
        ui.edit(DIRECTION, "IN");

        click(showingButton(ui.frame, "Confirm"));
        Dialog confirm = ModalDialogs.optionDialog(10000);
        List<String> change = onEdt(() -> {
            JTable diff = find(confirm, JTable.class, t -> t.getRowCount() > 0);
            List<String> cells = new ArrayList<>();
            for (int column = 0; column < diff.getColumnCount(); column++) {
                cells.add(String.valueOf(diff.getValueAt(0, column)));
            }
            return cells;
        });
        assertEquals(List.of(DIRECTION, "IN", "OUT"), change);
        click(onEdt(() -> find(confirm, javax.swing.AbstractButton.class, b -> "Yes".equals(b.getText()))));
        poll(() -> "IN".equals(storedDirection("NYSE")) ? true : null, "NYSE saved with IN");

        click(onEdt(() -> find(ui.frame, javax.swing.AbstractButton.class, b -> b.isShowing() && "Show Defaults".equals(b.getToolTipText()))));
        Dialog defaults = (Dialog) com.aldavio.configuration.testsupport.SwingTestSupport.window("Default Values : /Destination", 10000);
        // True when at least one property table in the dialog has a row named Order Direction
        // whose value is null.
        assertTrue(onEdt(() -> !findAll(defaults, PropertyTable.class, t -> {
            for (int r = 0; r < t.getRowCount(); r++) {
                Property p = t.getPropertyTableModel().getPropertyAt(r);
                if (p != null && DIRECTION.equals(p.getDisplayName()) && p.getValue() == null) {
                    return true;
                }
            }
            return false;
        }).isEmpty()), "the defaults list the blank direction");
        onEdt(() -> { defaults.dispose(); return null; });

        click(showingButton(ui.frame, "Restore Defaults"));
        poll(() -> ui.value(DIRECTION) == null ? true : null, "default (blank) direction in the editor");

        click(showingButton(ui.frame, "Refresh"));
        assertTrue(ModalDialogs.answer("Yes", 10000).contains("Are you sure you want to refresh"));
        poll(() -> "IN".equals(ui.value(DIRECTION)) ? true : null, "stored direction back in the editor");
        // The restored default was never saved, so the store still holds IN.
        assertEquals("IN", storedDirection("NYSE"));
    }

    /**
     * Add with the required direction blank is held back by a validation error and adds nothing.
     * With OUT set, Add creates BATS. A second BATS is refused with a message, and the name prompt
     * that follows is cancelled, so BATS keeps OUT. BATS is then duplicated to BATS2, which copies
     * OUT; BATS2 is renamed to CHIX, and CHIX is deleted, leaving BATS.
     */
    @Test
    @Order(3)
    void anInstanceIsAddedDuplicatedRenamedAndDeleted() throws Exception {
        ui.select("Destination");
        click(showingButton(ui.frame, "Add"));
        click(onEdt(() -> find(ui.frame, javax.swing.AbstractButton.class,
                b -> b.isShowing() && "Configs Validation Error Reasons".equals(b.getToolTipText()))));
        Dialog errors = (Dialog) com.aldavio.configuration.testsupport.SwingTestSupport.window("Validation Errors", 10000);
        assertTrue(onEdt(() -> !findAll(errors, javax.swing.JLabel.class,
                l -> String.valueOf(l.getText()).startsWith("There are 1 Validation Errors")).isEmpty()), "the blank required direction is reported");
        click(onEdt(() -> find(errors, javax.swing.AbstractButton.class, b -> "OK".equals(b.getText()))));
        assertEquals(List.of("LSE", "NYSE"), names(), "nothing added while the required value is blank");

        ui.edit(DIRECTION, "OUT");
        click(showingButton(ui.frame, "Add"));
        enter("BATS", "OK");
        poll(() -> configManager.loadConfig(new ConfigPath(DESTINATION, "BATS")), "BATS stored");
        ui.path("Destination", "BATS");

        // After the type is selected, the editor holds a new instance with a blank direction, as
        // the first Add showed. Setting it to IN means a second BATS saved over the first would
        // show up as IN.
        ui.select("Destination");
        ui.edit(DIRECTION, "IN");
        click(showingButton(ui.frame, "Add"));
        enter("BATS", "OK");
        assertTrue(ModalDialogs.answer("OK", 10000).contains("already exists"));
        Dialog askedAgain = ModalDialogs.optionDialog(10000);
        click(onEdt(() -> find(askedAgain, javax.swing.AbstractButton.class, b -> "Cancel".equals(b.getText()))));
        assertEquals("OUT", storedDirection("BATS"), "a second BATS is refused, and the name is asked again");

        ui.popup("Duplicate", "Destination", "BATS");
        enter("BATS2", "OK");
        Config copy = poll(() -> configManager.loadConfig(new ConfigPath(DESTINATION, "BATS2")), "BATS2 stored");
        assertEquals("OUT", copy.getValue(DIRECTION));

        ui.popup("Rename", "Destination", "BATS2");
        enter("CHIX", "OK");
        poll(() -> configManager.loadConfig(new ConfigPath(DESTINATION, "CHIX")), "renamed to CHIX");
        // loadConfig gives null for a name no longer stored, so this checks that the rename left
        // no BATS2 behind.
        assertNull(configManager.loadConfig(new ConfigPath(DESTINATION, "BATS2")));
        ui.path("Destination", "CHIX");

        ui.popup("Delete", "Destination", "CHIX");
        Dialog delete = (Dialog) com.aldavio.configuration.testsupport.SwingTestSupport.window("Delete Configs?", 10000);
        click(onEdt(() -> find(delete, javax.swing.AbstractButton.class, b -> "Yes".equals(b.getText()))));
        // Deletion is checked in both the store and the tree.
        poll(() -> configManager.loadConfig(new ConfigPath(DESTINATION, "CHIX")) == null && !ui.shows("Destination", "CHIX") ? true : null,
                "CHIX deleted");
        assertTrue(ui.shows("Destination", "BATS"));
    }

    /**
     * NYSE is assigned to carol through the Assignments menu and its user dialog, and this is
     * checked in the store and then in the editor's Assign To pane. Unassigning leaves NYSE with
     * no users.
     */
    @Test
    @Order(4)
    void aConfigIsAssignedToAUserAndUnassignedAgain() throws Exception {
        ConfigPath nyse = new ConfigPath(DESTINATION, "NYSE");
        ui.select("Destination", "NYSE");
        menu("Assignments", "Assign");
        pickUser("User Assignment", "carol", "Assign");
        poll(() -> configManager.getAssignedUsers(nyse).contains("carol") ? true : null, "NYSE assigned to carol");
        // Selecting the type and then NYSE again loads NYSE into the editor anew before the Assign
        // To pane is read.
        ui.select("Destination");
        ui.select("Destination", "NYSE");
        poll(() -> assigneesShown().contains("carol") ? true : null, "carol in the Assign To list");

        menu("Assignments", "Unassign");
        pickUser("User Unassignment", "carol", "Unassign");
        poll(() -> configManager.getAssignedUsers(nyse).isEmpty() ? true : null, "NYSE unassigned");
    }

    /**
     * Configs added through ConfigEventController on the event thread, with no dialog, must appear
     * in the table and become its selected row. The duplicate copies NYSE as held in the client's
     * config collection.
     */
    @Test
    @Order(5)
    void aConfigAddedOrDuplicatedInTheClientIsShownAndSelectedInTheTable() throws Exception {
        ui.select("Destination");
        ConfigDescription cd = configManager.getConfigDescription(DESTINATION);
        onEdt(() -> { ConfigEventController.getInstance().addConfig("ARCA", cd, false); return null; });
        poll(() -> names().contains("ARCA") && "ARCA".equals(selectedName()) ? true : null, "ARCA shown and selected");

        Config nyse = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigPath(new ConfigPath(DESTINATION, "NYSE"));
        onEdt(() -> { ConfigEventController.getInstance().duplicateConfig("NYSE2", null, nyse, false, ui.frame); return null; });
        poll(() -> names().contains("NYSE2") && "NYSE2".equals(selectedName()) ? true : null, "NYSE2 shown and selected");
    }

    private static void saveDestination(String name, String direction) throws Exception {
        Config config = ConfigHelper.getDefaultConfig(null, configManager.getConfigDescription(DESTINATION));
        config.setId(name);
        config.getChild(DIRECTION).setValue(direction);
        configManager.saveConfig(config);
    }

    /**
     * Reads the saved direction from the store, so edits pending in the editor don't count. The
     * named config must exist.
     */
    private static String storedDirection(String name) throws Exception {
        return (String) configManager.loadConfig(new ConfigPath(DESTINATION, name)).getValue(DIRECTION);
    }

    /**
     * Finds the showing filter component of the given class and returns the first text field
     * inside it.
     */
    private static JTextField textFieldIn(Class<? extends java.awt.Container> field) throws Exception {
        return onEdt(() -> find((java.awt.Container) find(ui.frame, field, java.awt.Container::isShowing), JTextField.class, f -> true));
    }

    /** The instance names in the config table, sorted. */
    private static List<String> names() throws Exception {
        // The Name column is located by its header, so its position in the table doesn't matter,
        // and sorting makes the result independent of row order, e.g. [LSE, NYSE].
        return onEdt(() -> {
            JTable table = find(find(ui.frame, ConfigNavigationTable.class, Component::isShowing), JTable.class, Component::isShowing);
            int nameColumn = table.getColumnModel().getColumnIndex("Name");
            List<String> names = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                names.add(String.valueOf(table.getValueAt(row, nameColumn)));
            }
            names.sort(null);
            return names;
        });
    }


    /** The instance name in the config table's selected row, or null. */
    private static String selectedName() throws Exception {
        return onEdt(() -> {
            JTable table = find(find(ui.frame, ConfigNavigationTable.class, Component::isShowing), JTable.class, Component::isShowing);
            // getSelectedRow returns -1 when nothing is selected, which maps to null.
            int row = table.getSelectedRow();
            return row < 0 ? null : String.valueOf(table.getValueAt(row, table.getColumnModel().getColumnIndex("Name")));
        });
    }

    /** Types into the text field of the option dialog that opens and closes it with the button. */
    private static void enter(String text, String button) throws Exception {
        // Waits up to ten seconds for the option dialog before typing into it.
        Dialog dialog = ModalDialogs.optionDialog(10000);
        onEdt(() -> {
            find(dialog, JTextField.class, Component::isShowing).setText(text);
            return null;
        });
        click(onEdt(() -> find(dialog, javax.swing.AbstractButton.class, b -> button.equals(b.getText()))));
    }

    /**
     * Finds the menu by its text, polling with null until the menu bar holds a menu of that name,
     * then finds the item inside it and fails if there is none.
     */
    private static void menu(String menu, String item) throws Exception {
        javax.swing.JMenu bar = poll(() -> onEdt(() -> {
            for (int i = 0; i < ui.frame.getJMenuBar().getMenuCount(); i++) {
                if (menu.equals(ui.frame.getJMenuBar().getMenu(i).getText())) {
                    return ui.frame.getJMenuBar().getMenu(i);
                }
            }
            return null;
        }), "menu " + menu);
        click(onEdt(() -> {
            for (int i = 0; i < bar.getItemCount(); i++) {
                // JMenu.getItem returns null for entries that are not menu items, such as
                // separators, so those are skipped.
                if (bar.getItem(i) != null && item.equals(bar.getItem(i).getText())) {
                    return bar.getItem(i);
                }
            }
            throw new AssertionError("no item " + item + " in " + menu);
        }));
    }

    /** Selects the user's row in the user dialog and presses its button. */
    private static void pickUser(String title, String user, String button) throws Exception {
        Dialog dialog = (Dialog) com.aldavio.configuration.testsupport.SwingTestSupport.window(title, 10000);
        onEdt(() -> {
            // Scans every cell of the first non-empty table and selects the first row holding the
            // user's name in any column; fails if no row does.
            JTable users = find(dialog, JTable.class, t -> t.getRowCount() > 0);
            for (int row = 0; row < users.getRowCount(); row++) {
                for (int column = 0; column < users.getColumnCount(); column++) {
                    if (user.equals(String.valueOf(users.getValueAt(row, column)))) {
                        users.setRowSelectionInterval(row, row);
                        return null;
                    }
                }
            }
            throw new AssertionError("no row for " + user);
        });
        click(onEdt(() -> find(dialog, javax.swing.AbstractButton.class, b -> button.equals(b.getText()))));
    }

    /** The users listed in the Assign To pane of the editor. */
    private static String assigneesShown() throws Exception {
        // Joins the entries of every showing list in the frame, each followed by a space. Callers
        // test the result with contains, so a name is found in whichever list holds it.
        return onEdt(() -> {
            StringBuilder shown = new StringBuilder();
            for (javax.swing.JList<?> list : findAll(ui.frame, javax.swing.JList.class, Component::isShowing)) {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    shown.append(list.getModel().getElementAt(i)).append(' ');
                }
            }
            return shown.toString();
        });
    }
}
