/*
 * Tests the "/Roles" page over a client of one server started for the class, as admin with SUPER
 * ADMIN. The role list editor and the plugin access table editor are checked both through their
 * Swing components and through the stored "/Roles" config. Permissions are read back by turning
 * the table config into a map from plugin class name to PluginAccess. This goes through holder
 * when the table is bare, because the map is built from the child config that holds the table.
 * Every Swing step runs through onEdt. Changes that land later are awaited with waitFor, and modal
 * dialogs are answered through ModalDialogs within WAIT.
 */
package com.aldavio.utils.role.ui;

import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.ui.editor.ConfigDescriptionPropertyEditor;
import com.aldavio.configuration.ui.editor.ConfigPropertyCellEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.utils.role.PluginAccess;
import com.aldavio.utils.role.PluginAccessManager.Permission;
import com.aldavio.utils.role.PropertyAccessTableData;
import com.aldavio.utils.role.Role;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.TableModelWrapperUtils;

import configdescriptor.AdminRolesConfigDescriptor;
import configdescriptor.DestinationConfigDescriptor;
import configdescriptor.RolesConfigDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J31: the "/Roles" page, its role list (RolesListEditor) and plugin access table (PluginAccessTableEditor), shown in
 * the property sheet the main window uses, over a client of the real server.
 */
class RolesEditorsTest {

    /**
     * Milliseconds to wait for dialogs and for waitFor conditions.
     */
    private static final long WAIT = 20000;
    /**
     * The four default roles in the order the stored list keeps them.
     */
    private static final List<String> DEFAULT_ROLES = List.of("SUPER ADMIN", "ADMIN", "RESTRICTED ADMIN", "TRADER");

    /**
     * Started once and closed in stopServer.
     */
    private static TestServer server;
    /**
     * The admin client's manager. Tests load and save "/Roles" through it.
     */
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        // The database is reset before the server starts, so the first-start defaults checked
        // below are written on this start.
        TestDatabase.reset();
        server = TestServer.start();
        configManager = WebstartClient.login(server, "admin", "admin");
        // ConfigHelper gets the same user and role as the login, so editors built in this JVM act
        // as SUPER ADMIN.
        ConfigHelper.setCurrentUser("admin");
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void theFirstServerStartStoresAPluginAccessTableForEveryPluginAndDefaultRole() throws Exception {
        // "/Roles" is a single-instance config, loaded by key without an id.
        Config roles = configManager.loadSingleInstanceConfig(RolesConfigDescriptor.KEY);
        Config table = roles.getChild(RolesConfigDescriptor.PLUGIN_ACCESS_KEY);
        assertNotNull(table.getValue(), "the stored plugin access table is not blank");

        // The map is keyed by plugin class name, as the permission helper assumes.
        Map<String, PluginAccess> access = GenericPluginUtils.buildPlugAccessMap(table);
        Set<String> expectedRoles = new TreeSet<>(DEFAULT_ROLES);
        // Besides the four defaults, each plugin holds a "*" row. A TreeSet gives a sorted list in
        // the failure message.
        expectedRoles.add("*");
        for (PluginAccess plugin : access.values()) {
            Set<String> roleNames = new TreeSet<>();
            plugin.getRolePermissionMap().keySet().forEach(role -> roleNames.add(role.getName()));
            assertEquals(expectedRoles, roleNames, "roles of " + plugin.getPluginName());
        }
        // TRADER may not open the roles page, ADMIN may write it, and TRADER may read
        // "/Destination".
        assertEquals(Permission.NOACCESS, permission(access, RolesConfigDescriptor.class, "TRADER"));
        assertEquals(Permission.WRITE, permission(access, RolesConfigDescriptor.class, "ADMIN"));
        assertEquals(Permission.READ, permission(access, DestinationConfigDescriptor.class, "TRADER"));
        // A plugin without its own defaults is closed to RESTRICTED ADMIN but writable by SUPER
        // ADMIN.
        assertEquals(Permission.NOACCESS, permission(access, AdminRolesConfigDescriptor.class, "RESTRICTED ADMIN"),
                "a plugin without defaults of its own is for admins only");
        assertEquals(Permission.WRITE, permission(access, AdminRolesConfigDescriptor.class, "SUPER ADMIN"));
    }

    @Test
    void aRoleAddedOnTheRolesPageGetsPluginRowsAndIsSavedWhileDefaultRolesCannotBeRemoved() throws Exception {
        Config roles = configManager.loadSingleInstanceConfig(RolesConfigDescriptor.KEY);
        // The sheet is built on the loaded config. Its property changes go into that config's
        // children, which the save below stores.
        ConfigDescriptionPropertyEditor sheet = sheet(roles);
        // The editors are looked up by property key and value type, the same way the property
        // sheet finds them.
        RolesListEditor rolesEditor = (RolesListEditor) editor(RolesConfigDescriptor.ROLES_KEY, List.class);
        PluginAccessTableEditor tableEditor = (PluginAccessTableEditor) editor(RolesConfigDescriptor.PLUGIN_ACCESS_KEY, Config.class);

        onEdt(() -> {
            // The name is typed in lower case. The editor stores it in upper case and appends it,
            // as the next assertion shows.
            find(rolesEditor.getEditorComponent(), JTextField.class, f -> true).setText("auditor");
            return null;
        });
        click(rolesButton(rolesEditor, "Add the item"));
        // The list updates on the EDT after the click, so the test polls rather than reading it
        // once.
        waitFor(() -> rolesEditor.get().toString().contains("AUDITOR"));
        assertEquals(List.of("SUPER ADMIN", "ADMIN", "RESTRICTED ADMIN", "TRADER", "AUDITOR"), rolesEditor.get(),
                "role names are typed in upper case and added last");

        // ADMIN is one of the default roles. Removing it brings up a message dialog, answered with
        // OK, and the list keeps ADMIN.
        select(rolesEditor, "ADMIN");
        click(rolesButton(rolesEditor, "Remove the currently selected"));
        assertEquals("Cannot delete default role ADMIN", ModalDialogs.answer("OK", WAIT));
        assertTrue(onEdt(() -> (List<?>) rolesEditor.get()).contains("ADMIN"));

        select(rolesEditor, "AUDITOR");
        // Moving AUDITOR to the top puts it at index 0. The saved order below shows this.
        click(rolesButton(rolesEditor, "to the top"));
        waitFor(() -> "AUDITOR".equals(((List<?>) rolesEditor.get()).get(0)));

        // the role list dialog's OK puts the list into the sheet's property
        onEdt(() -> {
            property(sheet, RolesConfigDescriptor.ROLES_KEY).setValue(rolesEditor.get());
            return null;
        });
        // Setting the sheet's roles property updates the table editor's value, so it now holds
        // AUDITOR rows.
        Config table = onEdt(() -> (Config) tableEditor.get());
        Map<String, PluginAccess> access = GenericPluginUtils.buildPlugAccessMap(holder(table));
        for (PluginAccess plugin : access.values()) {
            // Each plugin gives the new role the same permission as its "*" row.
            Permission star = plugin.getPermission(new Role("*"));
            assertEquals(star, plugin.getPermission(new Role("AUDITOR")), "a new role starts with the default permission of "
                    + plugin.getPluginName());
        }

        // The table is put back into the loaded config before saving. Otherwise the stored config
        // would keep the table without the AUDITOR rows.
        roles.getChild(RolesConfigDescriptor.PLUGIN_ACCESS_KEY).setValue(table);
        configManager.saveConfig(roles);
        Config stored = configManager.loadSingleInstanceConfig(RolesConfigDescriptor.KEY);
        // The stored list keeps AUDITOR first, as moved above, followed by the four defaults.
        assertEquals(List.of("AUDITOR", "SUPER ADMIN", "ADMIN", "RESTRICTED ADMIN", "TRADER"),
                stored.getChild(RolesConfigDescriptor.ROLES_KEY).getValue());
        // On the roles plugin AUDITOR has NOACCESS, the same as that plugin's "*" row.
        assertEquals(Permission.NOACCESS, permission(GenericPluginUtils.buildPlugAccessMap(
                stored.getChild(RolesConfigDescriptor.PLUGIN_ACCESS_KEY)), RolesConfigDescriptor.class, "AUDITOR"));
        onEdt(() -> {
            // The sheet is closed on the EDT once the save is checked.
            sheet.close();
            return null;
        });
    }

    @Test
    void theRoleListIsExportedToAFileAndMergedBackOnImport(@TempDir Path dir) throws Exception {
        // A sheet is opened on the stored config before the editor is looked up, as in the test
        // above.
        sheet(configManager.loadSingleInstanceConfig(RolesConfigDescriptor.KEY));
        RolesListEditor rolesEditor = (RolesListEditor) editor(RolesConfigDescriptor.ROLES_KEY, List.class);
        onEdt(() -> {
            // The list is reset to the defaults, so the export's content does not depend on what
            // other tests left in the editor.
            rolesEditor.set(new ArrayList<>(DEFAULT_ROLES));
            return null;
        });

        File exported = dir.resolve("roles.txt").toFile();
        // The export button opens a file chooser, which is answered with the file. A dialog then
        // confirms the export.
        click(rolesButton(rolesEditor, "Export list items"));
        ModalDialogs.chooseFile(exported, WAIT);
        assertTrue(ModalDialogs.answer("OK", WAIT).startsWith("File Exported to"));
        // The file holds one role per line in list order.
        assertEquals(DEFAULT_ROLES, Files.readAllLines(exported.toPath()));

        File imported = dir.resolve("more.txt").toFile();
        // TRADER is in both the file and the list. The import must not duplicate it.
        Files.write(imported.toPath(), Arrays.asList("DESK HEAD", "TRADER"));
        click(rolesButton(rolesEditor, "Import list items"));
        ModalDialogs.chooseFile(imported, WAIT);
        // Answering No keeps the existing items. For example, [DESK HEAD, TRADER] imported over
        // [SUPER ADMIN, ADMIN, RESTRICTED ADMIN, TRADER] gives [DESK HEAD, TRADER, SUPER ADMIN,
        // ADMIN, RESTRICTED ADMIN].
        assertEquals("Do you want to clear existing items from the List?", ModalDialogs.answer("No", WAIT));
        waitFor(() -> ((List<?>) rolesEditor.get()).contains("DESK HEAD"));
        assertEquals(List.of("DESK HEAD", "TRADER", "SUPER ADMIN", "ADMIN", "RESTRICTED ADMIN"), rolesEditor.get(),
                "imported names first, then the existing ones not imported");
    }

    @Test
    void permissionEditsInThePluginAccessTableSurviveAChangeOfTheRoleList() throws Exception {
        Config roles = configManager.loadSingleInstanceConfig(RolesConfigDescriptor.KEY);
        // A mutable copy of the stored roles with DESK HEAD added. It is passed below as the new
        // role list.
        List<String> roleNames = new ArrayList<>((List<String>) roles.getChild(RolesConfigDescriptor.ROLES_KEY).getValue());
        roleNames.add("DESK HEAD");
        Config table = onEdt(() -> {
            // A stand-alone editor set to the stored table, outside any sheet.
            PluginAccessTableEditor tableEditor = new PluginAccessTableEditor();
            tableEditor.set(roles.getChild(RolesConfigDescriptor.PLUGIN_ACCESS_KEY).getValue());
            // The JTable's model may wrap the table model. This unwraps it to the
            // PluginAccessTableModel so rows can be read and set.
            PluginAccessTableModel model = (PluginAccessTableModel) TableModelWrapperUtils.getActualTableModel(
                    find(tableEditor.getEditorComponent(), JTable.class, t -> true).getModel(), PluginAccessTableModel.class);
            // Only the roles plugin's TRADER row is changed. Its column 2 is set to WRITE, given
            // as the enum's name.
            for (int row = 0; row < model.getRowCount(); row++) {
                if (RolesConfigDescriptor.class.getName().equals(model.getData(row).getPluginClassName())
                        && "TRADER".equals(model.getData(row).getRole())) {
                    model.setValueAt(Permission.WRITE.name(), row, 2);
                }
            }
            // The role list changes after the edit. The table gains rows for DESK HEAD and must
            // keep the TRADER edit.
            tableEditor.onConfigChange("Roles", roleNames);
            return (Config) tableEditor.get();
        });
        Map<String, PluginAccess> access = GenericPluginUtils.buildPlugAccessMap(holder(table));
        assertEquals(Permission.WRITE, permission(access, RolesConfigDescriptor.class, "TRADER"), "the edit made before the role change");
        // The added role gets NOACCESS on the roles plugin.
        assertEquals(Permission.NOACCESS, permission(access, RolesConfigDescriptor.class, "DESK HEAD"));
    }

    @Test
    void rebuildingThePluginAccessTableKeepsItsPropertyAccessRows() throws Exception {
        // The child of the stored "/Roles" config that holds the table, i.e. the shape that holder
        // builds.
        Config holder = configManager.loadSingleInstanceConfig(RolesConfigDescriptor.KEY).getChild(RolesConfigDescriptor.PLUGIN_ACCESS_KEY);
        // A property access row for Order Direction with permission false.
        PropertyAccessTableData direction = new PropertyAccessTableData();
        direction.setPropertyKey("Order Direction");
        direction.setPermission(false);
        // Under the "*" role, propInfo marks the plugin's properties as overridden and lists the
        // property rows.
        Config propInfo = new Config();
        propInfo.addChild(child("isOverridden", true));
        propInfo.addChild(child("childProps", new ArrayList<>(List.of(direction))));
        // The entry is keyed by the "/Destination" plugin's class name and has the id "CHILD
        // PERMISSION". It is added to the table next to the plugin rows.
        Config propertyAccess = child(DestinationConfigDescriptor.class.getName(), null);
        propertyAccess.setId("CHILD PERMISSION");
        propertyAccess.addChild(child("*", propInfo));
        ((Config) holder.getValue()).addChild(propertyAccess);

        // The table is rebuilt from the map read out of it, then read again. The property row must
        // come through with permission false, which reads as NOACCESS for "*".
        GenericPluginUtils.updatePluginAccessTableChildConfig(holder, GenericPluginUtils.buildPlugAccessMap(holder));
        PluginAccess destination = GenericPluginUtils.buildPlugAccessMap(holder).get(DestinationConfigDescriptor.class.getName());
        assertEquals(Permission.NOACCESS, destination.getPropAccessMap().get("Order Direction").getPermission(new Role("*")));
    }

    /**
     * Builds a bare config with only a key and a value, as the table's entries are built above.
     */
    private static Config child(String key, Object value) {
        Config child = new Config();
        child.setKey(key);
        child.setValue(value);
        return child;
    }

    /**
     * Looks up a plugin's entry by class name and returns the permission for the named role.
     */
    private static Permission permission(Map<String, PluginAccess> access, Class<?> plugin, String role) {
        return access.get(plugin.getName()).getPermission(new Role(role));
    }

    /** The table value as the child config the stored "/Roles" config holds it in. */
    private static Config holder(Config table) {
        Config holder = new Config();
        holder.setKey(RolesConfigDescriptor.PLUGIN_ACCESS_KEY);
        holder.setValue(table);
        return holder;
    }

    /**
     * The editor sheet is built on the EDT from the manager's "/Roles" description and the given
     * config.
     */
    private static ConfigDescriptionPropertyEditor sheet(Config roles) throws Exception {
        ConfigDescription cd = configManager.getConfigDescription(RolesConfigDescriptor.KEY);
        return onEdt(() -> new ConfigDescriptionPropertyEditor(cd, roles));
    }

    /**
     * CellEditorManager is asked for the editor registered for this value type and context key.
     * The test then takes the Editor that the cell editor wraps.
     */
    private static Editor editor(String key, Class<?> type) throws Exception {
        return onEdt(() -> ((ConfigPropertyCellEditor) CellEditorManager.getEditor(type, new EditorContext(key))).getEditor());
    }

    /**
     * Finds the sheet's PropertyTable and returns its original property with this name, or null if
     * none has it.
     */
    private static Property property(ConfigDescriptionPropertyEditor sheet, String name) {
        PropertyTable table = find(sheet.getEditorComponent(), PropertyTable.class, t -> true);
        Map<String, Property> byName = new HashMap<>();
        for (Object each : table.getPropertyTableModel().getOriginalProperties()) {
            byName.put(((Property) each).getName(), (Property) each);
        }
        return byName.get(name);
    }

    /**
     * Returns the first button in the editor whose tooltip contains the text. Buttons without a
     * tooltip are skipped.
     */
    private static AbstractButton rolesButton(RolesListEditor rolesEditor, String toolTipStart) throws Exception {
        return onEdt(() -> find(rolesEditor.getEditorComponent(), AbstractButton.class,
                b -> b.getToolTipText() != null && b.getToolTipText().contains(toolTipStart)));
    }

    /**
     * The role is selected by value in the editor's JList, so the next button acts on it.
     */
    private static void select(RolesListEditor rolesEditor, String role) throws Exception {
        onEdt(() -> {
            find(rolesEditor.getEditorComponent(), JList.class, l -> true).setSelectedValue(role, true);
            return null;
        });
    }

    /**
     * Lets waitFor poll conditions that throw checked exceptions.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Runs the check on the EDT every 50 ms. It fails with an AssertionError once WAIT has passed.
     * The check always runs before the deadline is compared.
     */
    private static void waitFor(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT;
        while (!onEdt(check::holds)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + WAIT + " ms");
            }
            Thread.sleep(50);
        }
    }
}
