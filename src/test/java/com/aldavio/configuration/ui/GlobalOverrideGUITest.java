/*
 * Drives the Client properties description through one embedded GUI in five ordered tests, each
 * relying on state left by the earlier ones. Setup resets the database, adds user bob with the
 * ADMIN role, and saves a system configuration that turns on the un-overridden properties pane. It
 * then opens the GUI as admin with SUPER ADMIN. Test 1 creates bob's override holding only
 * FIX_MSG_CACHE = true. Test 2 checks where each effective value comes from and the tabulated
 * view. Test 3 pushes bob's value to GLOBAL. Test 4 removes and re-adds Root and adds a
 * user-defined udf1 in GLOBAL. Test 5 un-overrides a Root override written directly to storage.
 * Helpers find tree nodes and table rows by display name and write values into column 1.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.EmbeddedConfigGUI.poll;
import static com.aldavio.configuration.testsupport.EmbeddedConfigGUI.showingButton;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.SystemConfiguration;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.jidesoft.combobox.MultiSelectListComboBox;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.swing.CheckBoxTree;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J21 on the client properties (a global description): a user override of chosen properties, its effective
 * properties, the properties view, compare and push to global, and adding/removing optional and user-defined
 * properties of the GLOBAL config.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GlobalOverrideGUITest {

    /**
     * User configs are addressed as ConfigPath(CLIENT, "/Users/<name>"), and the global one
     * through loadGlobalConfig(CLIENT).
     */
    private static final String CLIENT = "/Properties/Client";
    private static final String CACHE = "FIX_MSG_CACHE";
    private static final String ROOT = "Root";

    /**
     * Shared by all the ordered tests; running one alone or changing the order breaks the later
     * ones, because they expect bob's override and the GLOBAL values written earlier.
     */
    private static EmbeddedConfigGUI ui;
    private static IConfigManager configManager;

    @BeforeAll
    static void openWindow() throws Exception {
        TestDatabase.reset();
        EmbeddedConfigGUI.addUser("bob", "ADMIN");
        configManager = EmbeddedConfigGUI.configManager();
        // The node is saved before the GUI opens; test 1's check that Root is offered in the lower
        // pane depends on the show-unoverridden setting stored here.
        Config systemConfiguration = new Config();
        systemConfiguration.setKey(SystemConfiguration.SYSTEM_CONFIGURATION);
        systemConfiguration.setId(SystemConfiguration.SYSTEM_CONFIGURATION_NODE_NAME);
        Config showUnoverridden = new Config();
        showUnoverridden.setKey(SystemConfiguration.GLOBAL_CONFIG_GUI_PROPERTIES.SHOW_UNOVERRIDDEN_PROPERTIES_PROPERTY_PANE);
        showUnoverridden.setValue(Boolean.TRUE);
        systemConfiguration.addChild(showUnoverridden);
        configManager.saveConfig(systemConfiguration);
        ui = EmbeddedConfigGUI.open(configManager, "admin", "SUPER ADMIN");
    }

    @Test
    @Order(1)
    void overrideMakesAUserConfigOfTheChosenPropertiesOnly() throws Exception {
        // The popup action is named first, followed by the tree path of the node it is invoked on.
        ui.popup("Override", "Properties", "Client");
        Window dialog = window("User Properties", 10000);
        onEdt(() -> {
            find(dialog, MultiSelectListComboBox.class, c -> true).setSelectedObjects(new Object[] { "bob" });
            // Only FIX_MSG_CACHE is ticked, so Root stays out of the override and should appear in
            // the un-overridden pane instead.
            check(find(dialog, CheckBoxTree.class, t -> true), CACHE);
            return null;
        });
        click(button(dialog, "Override"));

        // The poll supplier returns null to mean "not yet", hence the `? true : null` form used
        // throughout.
        poll(() -> ui.shows("Properties", "Client", "Users", "bob") ? true : null, "bob's override in the tree");
        assertEquals(List.of(CACHE), names(editor()), "only the chosen property is overridden");
        assertTrue(onEdt(() -> !findAll(ui.frame, PropertyTable.class, t -> t.isShowing() && names(t).contains(ROOT)).isEmpty()),
                "the un-overridden Root is offered in the lower pane");

        // The value is only written into the editor's table; it is stored after Confirm and the
        // Yes answer.
        edit(CACHE, Boolean.TRUE);
        click(showingButton(ui.frame, "Confirm"));
        ModalDialogs.answer("Yes", 10000);
        Config override = poll(() -> configManager.loadConfig(new ConfigPath(CLIENT, "/Users/bob")), "bob's override stored");
        assertEquals(Boolean.TRUE, override.getValue(CACHE));
        // No Root child in bob's stored config shows that only the chosen property was written.
        assertNull(override.getChild(ROOT));
    }

    @Test
    @Order(2)
    void effectivePropertiesShowWhereEachValueComesFromAndTheViewTabulatesTheConfigs() throws Exception {
        ui.popup("Effective Properties", "Properties", "Client", "Users", "bob");
        Window effective = window("Properties : bob", 10000);
        PropertyTable merged = onEdt(() -> find(effective, PropertyTable.class, t -> true));
        // cells skips column 0, so it lists the value and then its source: bob's row reads "true"
        // from "/Users/bob", while Root's source (index 1 of the list) is GLOBAL.
        assertEquals(List.of("true", "/Users/bob"), onEdt(() -> cells(merged, CACHE)));
        assertEquals("GLOBAL", onEdt(() -> cells(merged, ROOT).get(1)));
        onEdt(() -> { effective.dispose(); return null; });

        ui.popup("Display Properties View", "Properties", "Client", "GLOBAL");
        Window view = window("Properties View", 10000);
        // Each cell of the first row is read as "column name=value" from the first JTable that has
        // rows.
        List<String> row = onEdt(() -> {
            JTable table = find(view, JTable.class, t -> t.getRowCount() > 0);
            List<String> cells = new ArrayList<>();
            for (int column = 0; column < table.getColumnCount(); column++) {
                cells.add(table.getColumnName(column) + "=" + table.getValueAt(0, column));
            }
            return cells;
        });
        // GLOBAL still holds FIX_MSG_CACHE=false here, because true exists only in bob's override
        // until test 3 pushes it.
        assertTrue(row.contains("Name=GLOBAL") && row.contains(CACHE + "=false"), row.toString());
        onEdt(() -> { view.dispose(); return null; });
    }

    @Test
    @Order(3)
    void compareFindsNothingEqualToGlobalAndPushToGlobalMovesTheValueUp() throws Exception {
        ui.popup("Compare Selected To Global", "Properties", "Client", "Users", "bob");
        // bob's only property is true while GLOBAL holds false, so nothing equals Global and the
        // GUI reports this in an OK dialog.
        assertEquals("There are no properties to be compared to Global", ModalDialogs.answer("OK", 10000));

        ui.popup("Push To Global", "Properties", "Client", "Users", "bob");
        // Two Yes answers follow: the first dialog's text must warn that the Global Config will be
        // modified.
        assertTrue(ModalDialogs.answer("Yes", 10000).contains("Global Config will be modified"));
        ModalDialogs.answer("Yes", 10000);
        poll(() -> Boolean.TRUE.equals(configManager.loadGlobalConfig(CLIENT).getValue(CACHE)) ? true : null, "GLOBAL takes bob's value");
        // After the push, bob's config keeps no FIX_MSG_CACHE child, so he inherits the value from
        // GLOBAL.
        assertNull(configManager.loadConfig(new ConfigPath(CLIENT, "/Users/bob")).getChild(CACHE), "bob no longer overrides it");
    }

    @Test
    @Order(4)
    void optionalAndUserDefinedPropertiesAreRemovedFromAndAddedToTheGlobalConfig() throws Exception {
        ui.popup("Remove Properties", "Properties", "Client", "GLOBAL");
        Window remove = window("Remove Optional properties", 10000);
        onEdt(() -> { check(find(remove, CheckBoxTree.class, t -> true), ROOT); return null; });
        click(button(remove, "Remove Properties"));
        // The editor drops Root at once, but GLOBAL is only stored after confirmGlobal.
        poll(() -> !names(editor()).contains(ROOT) ? true : null, "Root gone from the editor");
        confirmGlobal();
        poll(() -> configManager.loadGlobalConfig(CLIENT).getChild(ROOT) == null ? true : null, "Root removed from GLOBAL");

        ui.popup("Add Properties", "Properties", "Client", "GLOBAL");
        Window add = window("Add Optional properties", 10000);
        onEdt(() -> { check(find(add, CheckBoxTree.class, t -> true), ROOT); return null; });
        click(button(add, "Add Properties"));
        // Re-adding Root changes only the editor; it is stored together with udf1 at the next
        // Confirm.
        poll(() -> names(editor()).contains(ROOT) ? true : null, "Root back in the editor");

        click(showingButton(ui.frame, "Add Property"));
        // The new user-defined row is expected under the name udf1, in any showing PropertyTable
        // that lists it.
        PropertyTable udfs = poll(() -> onEdt(() -> {
            List<PropertyTable> tables = findAll(ui.frame, PropertyTable.class, t -> t.isShowing() && names(t).contains("udf1"));
            return tables.isEmpty() ? null : tables.get(0);
        }), "a new user-defined property row");
        onEdt(() -> { udfs.setValueAt("C:/client", row(udfs, "udf1"), 1); return null; });
        confirmGlobal();
        // Both children must be present before the stored config is returned, since one Confirm
        // saves the re-added Root and udf1 together.
        Config global = poll(() -> {
            Config stored = configManager.loadGlobalConfig(CLIENT);
            return stored.getChild(ROOT) != null && stored.getChild("udf1") != null ? stored : null;
        }, "Root and the user-defined property stored");
        assertTrue(global.getChild("udf1").isUserDefined());
        assertEquals("C:/client", global.getValue("udf1"));
    }

    @Test
    @Order(5)
    void unOverrideDropsTheChosenPropertiesFromTheUserConfig() throws Exception {
        // The Root override is written straight through configManager, not the GUI, into bob's
        // config left by tests 1 and 3.
        Config override = configManager.loadConfig(new ConfigPath(CLIENT, "/Users/bob"));
        Config root = new Config();
        root.setKey(ROOT);
        root.setValue("D:/bob");
        override.addChild(root);
        configManager.saveConfig(override);
        // Selecting bob's node loads his override into the editor, where Root must appear before
        // the un-override starts.
        ui.select("Properties", "Client", "Users", "bob");
        poll(() -> names(editor()).contains(ROOT) ? true : null, "bob's Root override in the editor");

        // The Un-Override Properties button is found by its tooltip text, not by a label.
        click(onEdt(() -> find(ui.frame, AbstractButton.class, b -> b.isShowing() && "Un-Override Properties".equals(b.getToolTipText()))));
        Window unOverride = window("Un-Override Properties", 10000);
        onEdt(() -> { check(find(unOverride, CheckBoxTree.class, t -> true), ROOT); return null; });
        click(button(unOverride, "Un-Override"));
        poll(() -> !names(editor()).contains(ROOT) ? true : null, "Root no longer overridden in the editor");
        confirmGlobal();
        // Storage is polled until bob's config loses its Root child, which it only does after the
        // Confirm in confirmGlobal.
        poll(() -> configManager.loadConfig(new ConfigPath(CLIENT, "/Users/bob")).getChild(ROOT) == null ? true : null,
                "bob's Root override removed");
    }

    private static void confirmGlobal() throws Exception {
        click(showingButton(ui.frame, "Confirm"));
        ModalDialogs.answer("Yes", 10000);
    }

    /**
     * This local helper matches the button text exactly and runs the search through onEdt.
     */
    private static AbstractButton button(Window window, String text) throws Exception {
        return onEdt(() -> find(window, AbstractButton.class, b -> text.equals(b.getText())));
    }

    /** Ticks the node with this name in the check-box tree. */
    private static void check(CheckBoxTree tree, String name) {
        // The search starts at the model root; a missing name fails the test, and a found path is
        // ticked by adding it to the check-box selection model.
        TreeModel model = tree.getModel();
        TreePath path = pathTo(model, new TreePath(model.getRoot()), name);
        assertNotNull(path, "no " + name + " in the property tree");
        tree.getCheckBoxTreeSelectionModel().addSelectionPath(path);
    }

    /**
     * Depth-first and pre-order: a node is tested by its toString before its children, so with
     * duplicate names the first one reached wins, and null means no match.
     */
    private static TreePath pathTo(TreeModel model, TreePath path, String name) {
        Object node = path.getLastPathComponent();
        if (name.equals(String.valueOf(node))) {
            return path;
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            TreePath found = pathTo(model, path.pathByAddingChild(model.getChild(node, i)), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The property table of the editor: the showing one that is not the user-defined or un-overridden pane. */
    private static PropertyTable editor() throws Exception {
        // This relies on find returning the editor's table before the user-defined and
        // un-overridden panes, which are also showing PropertyTables.
        return onEdt(() -> find(ui.frame, PropertyTable.class, Component::isShowing));
    }

    private static List<String> names(PropertyTable table) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            Property property = table.getPropertyTableModel().getPropertyAt(row);
            // Category rows and properties without a display name are skipped, so only real
            // property names are returned.
            if (property != null && !property.isCategoryRow() && property.getDisplayName() != null) {
                names.add(property.getDisplayName());
            }
        }
        return names;
    }

    /**
     * Unlike names, this does not skip category rows; the first row whose display name matches
     * wins, and a miss fails with the table's names.
     */
    private static int row(PropertyTable table, String name) {
        for (int row = 0; row < table.getRowCount(); row++) {
            Property property = table.getPropertyTableModel().getPropertyAt(row);
            if (property != null && name.equals(property.getDisplayName())) {
                return row;
            }
        }
        throw new AssertionError("no property " + name + " in " + names(table));
    }

    /** The value and source columns of the property's row. */
    private static List<String> cells(PropertyTable table, String name) {
        int row = row(table, name);
        List<String> cells = new ArrayList<>();
        // Column 0 holds the name, so collection starts at column 1.
        for (int column = 1; column < table.getColumnCount(); column++) {
            cells.add(String.valueOf(table.getValueAt(row, column)));
        }
        return cells;
    }

    private static void edit(String property, Object value) throws Exception {
        PropertyTable table = editor();
        onEdt(() -> { table.setValueAt(value, row(table, property), 1); return null; });
    }
}
