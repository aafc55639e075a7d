/*
 * Keeps the roles config's "Plugin Access Configuration" table in step with the plugin classes on
 * the classpath. It holds default role permissions for a fixed set of config descriptors, parses
 * the table into PluginAccess objects keyed by class name, fills in roles and plugins missing from
 * that map, and writes the map back as a rebuilt table. Loading runs getPluginAccessMapFromConfig,
 * which loads /Roles, takes its table child and calls buildPlugAccessMap; updatePluginConfig then
 * edits such a map in place and finishes by calling updatePluginAccessTableChildConfig to replace
 * the child's value. setSuperAdminPermissions reuses the same load and rebuild, gated by an
 * attribute on the roles config, to give SUPER ADMIN WRITE on every plugin. Display names come
 * from an annotation or from splitting the class's simple name, and buildPluginDisplayPath caches
 * a class-to-path map in static state.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.socket.client.ClOrderIDFactory;
import com.aldavio.utils.IsAssignableFromUtils;
import com.aldavio.utils.AldavioAnnotation;
import com.aldavio.utils.role.IAccessControlPlugin;
import com.aldavio.utils.role.PluginAccess;
import com.aldavio.utils.role.PluginAccessManager.Permission;
import com.aldavio.utils.role.PluginAccessManager.PluginDefaultRoles;
import com.aldavio.utils.role.PluginAccessTemplateUtil;
import com.aldavio.utils.role.PropertyAccess;
import com.aldavio.utils.role.PropertyAccessTableData;
import com.aldavio.utils.role.Role;

import configdescriptor.AppserverPropertiesConfigDescriptor;
import configdescriptor.ClientPropertiesConfigDescriptor;
import configdescriptor.DestinationConfigDescriptor;
import configdescriptor.ExportImportConfigDescriptor;
import configdescriptor.FlatfileConfigDescriptor;
import configdescriptor.RolesConfigDescriptor;
import configdescriptor.ServerPropertiesConfigDescriptor;
import configdescriptor.SystemWidePropertiesConfigDescriptor;
import configdescriptor.TradeMonitorPropertiesConfigDescriptor;
import configdescriptor.UploadJarsConfigDescriptor;
import configdescriptor.UserManagementConfigDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

/**
 * Every member is static and the class keeps two static maps, so all callers share the same
 * default-permission table and the same cached display-path map.
 */
public class GenericPluginUtils {

    /**
     * Boolean attribute on the roles config; once updateConfig saves it as true,
     * isSuperAdminUpdateRequired returns false and setSuperAdminPermissions stops at its first
     * check.
     */
    public final static String SUPERADMIN_PERMISSION_ATTRIBUTE = "SWEEP_SUPERADMIN_PERMISSION";

    private static final String CLASS_NAME = GenericPluginUtils.class.getName();

    /**
     * A map from pluginClassName to permission for each DefaultRole
     */
    private static Map<String, Map<Role, Permission>> defaultPermissionConfigDescriptorMap = new HashMap<>();

    /**
     * Starts empty and is filled by buildPluginDisplayPath; it is not refreshed again while it
     * holds any entry.
     */
    private static Map<String, String> pluginClasstoDisplayPathMap = new HashMap<String, String>();


    static {

        //RolesConfigDescriptor
        Map<Role, Permission> rolesPermissions = new HashMap<>();
        // Roles config: only the two admin roles get WRITE, so for example TRADER_ROLE gets
        // NOACCESS and cannot see the roles plugin unless the stored table says otherwise.
        rolesPermissions.put(PluginDefaultRoles.SUPER_ADMIN_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.ADMIN_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.RESTRICTED_ADMIN_ROLE, Permission.NOACCESS);
        rolesPermissions.put(PluginDefaultRoles.TRADER_ROLE, Permission.NOACCESS);
        rolesPermissions.put(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE, Permission.NOACCESS);


        // Each put stores a fresh HashMap copy, which is why the shared rolesPermissions map can
        // be cleared and refilled for the next group without changing the entries already stored.
        defaultPermissionConfigDescriptorMap.put(RolesConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        //UploadJarsConfigDescriptor, ExportImportConfigDescriptor, UserManagementConfigDescriptor, FlatfileConfigDescriptor, AppserverPropertiesConfigDescriptor, ClientPropertiesConfigDescriptor, ServerPropertiesConfigDescriptor, SystemWidePropertiesConfigDescriptor, TradeMonitorPropertiesConfigDescriptor
        rolesPermissions.clear();
        rolesPermissions.put(PluginDefaultRoles.SUPER_ADMIN_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.ADMIN_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.RESTRICTED_ADMIN_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.TRADER_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE, Permission.WRITE);


        // All nine descriptors in this group share WRITE for all five default roles, each through
        // its own copy of the map.
        defaultPermissionConfigDescriptorMap.put(UploadJarsConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(ExportImportConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(UserManagementConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(FlatfileConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(AppserverPropertiesConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(ClientPropertiesConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(ServerPropertiesConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(SystemWidePropertiesConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

        defaultPermissionConfigDescriptorMap.put(TradeMonitorPropertiesConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));


        //DestinationConfigDescriptor
        rolesPermissions.clear();
        // Destination config: the restricted admin and trader roles are limited to READ, while the
        // default plugin role gets WRITE; for example TRADER_ROLE on DestinationConfigDescriptor
        // resolves to READ.
        rolesPermissions.put(PluginDefaultRoles.SUPER_ADMIN_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.ADMIN_ROLE, Permission.WRITE);
        rolesPermissions.put(PluginDefaultRoles.RESTRICTED_ADMIN_ROLE, Permission.READ);
        rolesPermissions.put(PluginDefaultRoles.TRADER_ROLE, Permission.READ);
        rolesPermissions.put(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE, Permission.WRITE);


        defaultPermissionConfigDescriptorMap.put(DestinationConfigDescriptor.class.getName(), new HashMap<>(rolesPermissions));

    }

    /**
     * Returns the static map itself, not a copy, so a caller that changes it changes the defaults
     * that updatePluginConfig later looks up.
     */
    public static Map<String, Map<Role, Permission>> getDefaultPermissionsMap() {
        return defaultPermissionConfigDescriptorMap;
    }

    public static Set<String> getDefaultPermissionPlugins() {
        // A live key set view of the static map; its contents are the eleven descriptor class
        // names registered in the static block.
        return defaultPermissionConfigDescriptorMap.keySet();
    }

    /**
     * Matches on the fully qualified class name, which is how updatePluginConfig calls it, using
     * getClass().getName() of an instantiated descriptor.
     */
    public static boolean isDefaultPermissionConfigDescriptor(String configDescriptorFullyQualifiedClassName) {
        return getDefaultPermissionPlugins().contains(configDescriptorFullyQualifiedClassName);
    }

    public static Set<String> getDefaultPlugins() {
        // Returns a new empty set on every call.
        return new HashSet<>();
    }

    /**
     * Second argument ; which is a child of Config(Roles) and contains the entire "Plugin Access Configuration" table data is
     * modified with updated row(s) only for the plugin design time access properties defined in code;
     * for the plugins that are getting added OR have new default roles
     *
     * @param avlRoles         represents all available roles in system(config / db)
     * @param pluginAccessMap  represents all the plugins present in the roles config table
     * @param childConfig second argument ; which is a child of Config(Roles) and contains the entire "Plugin Access Configuration" table data
     */
    public static boolean updatePluginConfig(List<Role> avlRoles, Map<String, PluginAccess> pluginAccessMap, Config childConfig) {
        //Check if the existing plugins contains any new roles and add them
        boolean updateFlag = false;
        // First pass over the plugins already stored in the table: it works out the defaults the
        // class declares, syncs the default plugin role, and adds any available role the stored
        // map lacks.
        for (PluginAccess pluginAccess : pluginAccessMap.values()) {
            Map<Role, Permission> rolePermissionMap = pluginAccess.getRolePermissionMap();
            Map<Role, Permission> pluginRolePermissionMap = null;
            ConfigDescriptor configDescriptor = null;
            try {
                // The plugin name is a class name; the class is loaded and instantiated with its
                // no-argument constructor so that its defaults can be read.
                configDescriptor = (ConfigDescriptor) Class.forName(pluginAccess.getPluginName()).newInstance();
                if (configDescriptor instanceof IAccessControlPlugin) {
                    // Defaults are chosen in a fixed order: the plugin's own access levels if it
                    // implements IAccessControlPlugin, then the static table in this class, then
                    // the admin-only template.
                    pluginRolePermissionMap = ((IAccessControlPlugin) configDescriptor).getDefaultAccessLevels();
                } else if (isDefaultPermissionConfigDescriptor(configDescriptor.getClass().getName())) {
                    pluginRolePermissionMap = defaultPermissionConfigDescriptorMap.get(configDescriptor.getClass().getName());
                } else {

                    //Admin Only Role
                    pluginRolePermissionMap = PluginAccessTemplateUtil.getAdimOnlyPluginTemplate();
                }
            } catch (Throwable e) {
                // Any failure to load, instantiate or cast leaves pluginRolePermissionMap null, so
                // this plugin skips the default-role sync below and missing roles fall back to
                // stored values or NOACCESS.
                Log.notice("PluginAccessManager", "updatePluginConfig", "Unable to initialize " + pluginAccess.getPluginName());
            }
            //flag an update if the display name from the class differs from the stored one
            if (isDisplayNameChanged(pluginAccess.getDisplayName(), pluginAccess.getPluginName())) {
                // The stored display name is not rewritten here; setting the flag only signals a
                // change, and the later table rebuild takes the display name from the class again.
                updateFlag = true;
            }
            if (pluginRolePermissionMap != null) {
                //get the db and class permission for default plugin role
                Permission perFromDB = rolePermissionMap.get(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
                // Only DEFAULT_PLUGIN_ROLE is forced to the class value; permissions stored for
                // other roles are kept even when the class declares a different default for them.
                Permission perFromClass = pluginRolePermissionMap.get(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);

                //class permission has precedence over db permission
                if (perFromClass != null && perFromClass != perFromDB) {
                    // Writes into the map returned by getRolePermissionMap, which is the map the
                    // later missing-role loop also reads.
                    rolePermissionMap.put(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE, perFromClass);
                    updateFlag = true;
                }
            }

            if (pluginRolePermissionMap == null) {
                // An empty map stands in for missing class defaults so the lookups below return
                // null instead of failing.
                pluginRolePermissionMap = new HashMap<>();
            }
            // A role missing from the stored map takes the class permission for that role first,
            // then the stored DEFAULT_PLUGIN_ROLE permission, then the class one, then NOACCESS.
            // After the sync above, both default entries usually hold the class value.
            for (Role defaultRole : avlRoles) {
                // Roles that already have a stored permission are never changed by this loop, so
                // an administrator's choice for them survives.
                if (!rolePermissionMap.containsKey(defaultRole)) {
                    //added role in db not defined by this plugin so get roles from access levels by annotation
                    Permission per = pluginRolePermissionMap.get(defaultRole);
                    if (per == null) {
                        // Example: a new role with no class entry, a stored DEFAULT_PLUGIN_ROLE of
                        // READ and a class default of WRITE gets READ.
                        per = getPermissionForNewlyAddedDefaultRole(rolePermissionMap,pluginRolePermissionMap);
                    }
                    if (per == null) {
                        // Default role permission is not defined
                        //log A NOTICE DEVS are warned SINCE THIS HAS IMPLICATION
                        per = Permission.NOACCESS;
                        Log.notice("PluginAccessManager", "updatePluginConfig", "Permission not defined by " + pluginAccess.getPluginName() + " for " + defaultRole + " role." + "Defaulting to " + per);
                    }
                    // Added through the PluginAccess object rather than by a direct put into
                    // rolePermissionMap.
                    pluginAccess.addRolePermission(defaultRole, per);
                    updateFlag = true;
                }

            }

        }

		/* get all IAccessControlPlugins and ConfigDescriptors */
        Collection<String> classCollection = IsAssignableFromUtils.getInstance().getQualifiedNamesForSubclasses(IAccessControlPlugin.class.getName());
        // Second pass: every subclass of IAccessControlPlugin or ConfigDescriptor found by
        // IsAssignableFromUtils is a candidate, and any class not yet in the table becomes a new
        // plugin entry.
        Collection<String> configDescriptorCollection = IsAssignableFromUtils.getInstance().getQualifiedNamesForSubclasses(ConfigDescriptor.class.getName());
        classCollection.addAll(configDescriptorCollection);
        for (String className : classCollection) {
            if (!pluginAccessMap.containsKey(className)) {
                ConfigDescriptor configDescriptor = null;
                try {
                    // Candidates that are not ConfigDescriptors, or that cannot be instantiated,
                    // fail here, are logged, and are left out of the map.
                    configDescriptor = (ConfigDescriptor) Class.forName(className).newInstance();
                } catch (Throwable e) {
                    Log.error("PluginAccessManager", "updatePluginConfig", "Unable to initialize " + className, e);
                }
                if (configDescriptor != null) {
                    Map<Role, Permission> pluginRolePermissionMap = null;
                    if (configDescriptor instanceof IAccessControlPlugin) {
                        // Same selection order as the first pass: the plugin's own access levels,
                        // then the static defaults, then the admin-only template.
                        pluginRolePermissionMap = ((IAccessControlPlugin) configDescriptor).getDefaultAccessLevels();
                    } else if (isDefaultPermissionConfigDescriptor(configDescriptor.getClass().getName())) {
                        pluginRolePermissionMap = defaultPermissionConfigDescriptorMap.get(configDescriptor.getClass().getName());
                    } else {
                        //Admin Only Role
                        pluginRolePermissionMap = PluginAccessTemplateUtil.getAdimOnlyPluginTemplate();
                    }
                    if (pluginRolePermissionMap == null) {
                        pluginRolePermissionMap = new HashMap<>();
                    }
                    Class pluginClass = getPluginClass(className);
                    // The display name for a new entry comes from the class annotation or its
                    // simple name, the same rule the table rebuild uses.
                    String newDisplayName = getPluginDisplayName(className, pluginClass);

                    // A new plugin gets an entry for every available role: its declared
                    // permission, else its DEFAULT_PLUGIN_ROLE permission, else NOACCESS.
                    for (Role defaultRole : avlRoles) {

                        Permission per = pluginRolePermissionMap.get(defaultRole);
                        if (per == null) {
                            // Default role permission is not defined
                            //first get it from default plugin role
                            per = pluginRolePermissionMap.get(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
                            if (per == null) {
                                per = Permission.NOACCESS;
                                Log.notice("PluginAccessManager", "updatePluginConfig", "Permission not defined by new plugin " + className + " for " + defaultRole
                                        + " role.Defaulting to " + per);
                            }
                        }
                        pluginRolePermissionMap.put(defaultRole, per);
                    }
                    // Adding to pluginAccessMap while iterating classCollection is possible
                    // because the loop runs over the class-name collection, not over the map.
                    pluginAccessMap.put(className, new PluginAccess(className, newDisplayName, pluginRolePermissionMap));
                    updateFlag = true;
                }
            }
        }

        // Because of the short-circuit, the ID format check runs only when nothing earlier has set
        // the flag; it then decides alone whether the caller sees a change.
        updateFlag = updateFlag || checkForIDCompatibility();
        // The table is rebuilt from the map whether or not updateFlag is set, so childConfig
        // always ends up holding the map's current state.
        updatePluginAccessTableChildConfig(childConfig, pluginAccessMap);
        return updateFlag;
    }

    public static Map<String, PluginAccess> getPluginAccessMapFromConfig() {

        // This empty synchronized map is what the caller gets back if loading or parsing throws.
        Map<String, PluginAccess> pluginAccessMap = Collections.synchronizedMap(new HashMap<String, PluginAccess>());

        try {

            Config tableConfig = getPluginAccessTableConfig();
            // A null table from getPluginAccessTableConfig makes buildPlugAccessMap return an
            // empty map; an exception such as an unknown permission string goes to the catch below
            // and also yields an empty map.
            pluginAccessMap = buildPlugAccessMap(tableConfig);

        } catch (Exception e) {
            Log.error("RolesManager", "getPluginAccessMapFromConfig", e);
        }
        return pluginAccessMap;
    }

    /**
     * Returns the "Plugin Access Configuration" child of the single /Roles config, or null after
     * logging when the config or that child is missing.
     */
    public static Config getPluginAccessTableConfig() throws Exception {

        /* Load the Roles config */
        Config rolesConfig = ConfigManagerFactory.getInstance().getConfigManager().loadSingleInstanceConfig("/Roles");

        if (rolesConfig == null) {
            Log.error(CLASS_NAME, "getPluginAccessTableConfig", "System error -> Failed retrieving Roles Config, " + rolesConfig);
            return null;
        }

        Config pluginTable = rolesConfig.getChild("Plugin Access Configuration");

        if (pluginTable == null) {
            Log.error(CLASS_NAME, "getPluginAccessTableConfig", "System error -> Failed retrieving plugin Config, " + pluginTable);
            return null;
        }

        return pluginTable;

    }

    /**
     * Replaces the value of the child with a table holding one row per plugin and role, plus the
     * property access rows of the table it replaces.
     * Second argument ; which is a child
     * of Config(Roles) and contains the entire "Plugin Access Configuration" table data is modified in this funstion.
     *
     * @param childConfig      second argument ; which is a child of Config(Roles) and contains the entire "Plugin Access Configuration" table data
     * @param pluginAccessMap
     */
    public static void updatePluginAccessTableChildConfig(Config childConfig, Map<String, PluginAccess> pluginAccessMap) {

        Config config = new Config();
        // The table config gets a new unique key on each rebuild.
        config.setKey(ClOrderIDFactory.getUniqueClOrderID());
        // Collects every row id so that the table's own id can list them all;
        // checkForIDCompatibility later reads the first entry of that list.
        List<String> idList = new ArrayList<>();

        for (PluginAccess pluginAccess : pluginAccessMap.values()) {

            Map<Role, Permission> rolePermissionMap = pluginAccess.getRolePermissionMap();
            String pluginName = pluginAccess.getPluginName();
            // A plugin class that no longer loads gives null here, and getPluginDisplayName then
            // falls back to the simple name taken from the class name.
            Class pluginClass = getPluginClass(pluginName);

            String displayName = getPluginDisplayName(pluginName, pluginClass);

            // One row per role stored for the plugin, so a plugin with five roles adds five rows;
            // row order follows the iteration order of the maps.
            for (Role role : rolePermissionMap.keySet()) {

                String roleName = role.getName();
                String permission = pluginAccess.getPermission(role).name();

                Config rowConfig = new Config();

                rowConfig.setKey("Plugin Access Configuration");

                // Row ids have three pipe-separated parts, for example "Destination|TRADER|READ";
                // checkForIDCompatibility tests for exactly this three-part shape.
                String rowID = displayName + "|" + roleName + "|" + permission;
                rowConfig.setId(rowID);
                idList.add(rowID);

                Config pluginColumn = new Config();
                pluginColumn.setKey("Plugin");
                // The Plugin column holds the class name, which buildPlugAccessMap uses as the map
                // key when the table is read back.
                pluginColumn.setValue(pluginName);

                Config roleColumn = new Config();
                roleColumn.setKey("Role");
                roleColumn.setValue(roleName);

                Config permissionColumn = new Config();
                permissionColumn.setKey("Permission");
                permissionColumn.setValue(permission);

                Config displayNameColumn = new Config();
                displayNameColumn.setKey("Plugin Display Name");
                displayNameColumn.setValue(displayName);

                rowConfig.addChild(pluginColumn);
                rowConfig.addChild(roleColumn);
                rowConfig.addChild(permissionColumn);
                rowConfig.addChild(displayNameColumn);

                config.addChild(rowConfig);
            }

        }

        // The property access rows (id starting "CHILD PERMISSION") of the table being replaced
        // are carried over, each with its id in the list.
        Config oldTable = (Config) childConfig.getValue();
        // When the child has no previous value, only the rebuilt plugin rows are written.
        if (oldTable != null) {
            for (Config row : oldTable.getChildren()) {
                if (row.getId() != null && row.getId().startsWith("CHILD PERMISSION")) {
                    config.addChild(row);
                    idList.add(row.getId());
                }
            }
        }

        // List.toString gives a bracketed, comma-separated form, for example "[Roles|ADMIN|WRITE,
        // Roles|TRADER|NOACCESS]", which is the format checkForIDCompatibility splits on commas
        // and pipes.
        config.setId(idList.toString());

        // The whole table value is replaced by the rebuilt rows and the carried-over property
        // access rows.
        childConfig.setValue(config);

    }

    /**
     * Returns null instead of throwing when the class cannot be loaded; callers such as
     * getPluginDisplayName handle the null.
     */
    public static Class getPluginClass(String pluginClassName) {

        Class returnValue = null;

        try {

            returnValue = Class.forName(pluginClassName);

        } catch (Throwable e) {

            Log.notice(CLASS_NAME, "getPluginClass", "Unable to initialize " + pluginClassName);
        }

        return returnValue;
    }

    public static String getPluginDisplayName(String pluginClassName, Class pluginClass) {

        // Every branch below sets the result, so the empty string is only the starting value.
        String returnValue = "";

        if (pluginClass != null) {
            if (IAccessControlPlugin.class.isAssignableFrom(pluginClass)) {
                try {

                    // getAnnotation gives null when the class lacks the annotation, so the call on
                    // the next line throws, and that case ends in the catch below with the
                    // simple-name fallback.
                    AldavioAnnotation aldavioAnnotation = (AldavioAnnotation) pluginClass.getAnnotation(AldavioAnnotation.class);
                    returnValue = aldavioAnnotation.nameToDisplay();
                    if (returnValue == null || returnValue.length() <= 0) {

                        // TODO: Fix Me - Should be implemented in a
                        // Utility Method.
                        returnValue = generateDisplayName(pluginClassName.substring(pluginClassName.lastIndexOf(".") + 1));
                    }

                } catch (Throwable e) {

                    // TODO: Fix Me - Should be implemented in a Utility
                    // Method.
                    int index = pluginClassName.lastIndexOf(".");
                    // A name with no dot starts at index 0; otherwise it starts just after the
                    // last dot, so "com.a.ServerPropertiesConfigDescriptor" yields
                    // "ServerPropertiesConfigDescriptor".
                    index = (index < 0) ? 0 : index + 1;
                    String displayName = pluginClassName.substring(index);

                    Log.notice(CLASS_NAME, "getPluginDisplayName", "Unable to get display name for " + pluginClassName + " .Using displayName as " + displayName);

                    returnValue = generateDisplayName(displayName);

                }
            } else {

                // TODO: Fix Me - Should be implemented in a Utility Method.
                int index = pluginClassName.lastIndexOf(".");
                index = (index < 0) ? 0 : index + 1;
                String displayName = pluginClassName.substring(index);
                // Classes that are not IAccessControlPlugins always take their display name from
                // the class name, for example "UploadJarsConfigDescriptor" becomes "Upload Jars".
                returnValue = generateDisplayName(displayName);
            }
        } else {

            // TODO: Fix Me - Should be implemented in a Utility Method.
            int index = pluginClassName.lastIndexOf(".");
            index = (index < 0) ? 0 : index + 1;
            String displayName = pluginClassName.substring(index);
            // An unloadable class is named the same way, from the text of its class name alone.
            returnValue = generateDisplayName(displayName);
        }

        return returnValue;
    }

    /**
     * Reads the rows of the child's table value and groups them by the Plugin column into
     * PluginAccess objects; a null child or an empty value gives an empty synchronized map.
     */
    public static Map<String, PluginAccess> buildPlugAccessMap(Config childConfig) {

        // the key is plugin class name
        Map<String, PluginAccess> pluginAccessMap = Collections.synchronizedMap(new HashMap<String, PluginAccess>());

        // Collects each plugin's role-to-permission map while rows are read, because one plugin
        // spans several rows.
        Map<String, Map<Role, Permission>> pluginMap = new HashMap<>();

        // key is plugin class and value is supposed to be Map<String, PropertyAccess props>
        Map<String, Map<String, PropertyAccess>> pluginToPropMap = new HashMap<>();
        Map<String, String> pluginClNameAndDispNameMap = new HashMap<>();
        if (childConfig == null) {
            return pluginAccessMap;
        }

        Config valueConfig = (Config) childConfig.getValue();
        if (valueConfig == null) {
            return pluginAccessMap;
        }

        List<Config> tableRowsConfig = valueConfig.getChildren();

        for (Config row : tableRowsConfig) {
            // get property details here.
            String rowId = row.getId();
            // we need to get the actual plugin class name from here
            if (rowId.startsWith("CHILD PERMISSION")) {
                // Property rows are keyed by their config key and not by a Plugin column; when
                // keys repeat, only the first such row is parsed.
                String key = row.getKey();
                if (pluginToPropMap.get(key) == null) {
                    pluginToPropMap.put(key, buildPropAccessMap(row));
                }
                continue;
            }
            String pluginName = (String) row.getValue("Plugin");
            String roleString = (String) row.getValue("Role");
            // Roles are rebuilt from their names, so matching a stored role with one from
            // elsewhere depends on Role equality.
            Role role = new Role(roleString);

            String permission = (String) row.getValue("Permission");
            // Enum.valueOf throws IllegalArgumentException for a string that names no Permission
            // constant, which ends the whole parse.
            Permission per = Permission.valueOf(Permission.class, permission);
            String dispName = (String) row.getValue("Plugin Display Name");
            Map<Role, Permission> rolePerMap = pluginMap.get(pluginName);
            if (rolePerMap == null) {
                rolePerMap = Collections.synchronizedMap(new HashMap<Role, Permission>());
                pluginMap.put(pluginName, rolePerMap);
            }

            // A later row for the same plugin and role replaces the earlier permission.
            rolePerMap.put(role, per);
            // The display name kept for a plugin is the one from its last row read.
            pluginClNameAndDispNameMap.put(pluginName,dispName);

     /*   For each Row you will have the following,
            pluginName - // the class name
            Role - // the role String, use this to construct the role object,
            // because multiple rows may have the same plugin Name
            Permission per // the permission String, use this for constructing the Permission enum
        */

        }

        for (String pluginName : pluginMap.keySet()) {
            PluginAccess pluginAccess = new PluginAccess(pluginName, pluginClNameAndDispNameMap.get(pluginName), pluginMap.get(pluginName));
            // Property access is attached only to plugins that also have plugin rows; a property
            // row whose key matches no plugin is left out of the result.
            Map<String, PropertyAccess> propAccess = pluginToPropMap.get(pluginName);
            if (propAccess != null) {
                pluginAccess.setPropAccessMap(propAccess);
            }
            pluginAccessMap.put(pluginName, pluginAccess);
        }

        return pluginAccessMap;
    }

    /**
     * Returns null for a row that is not a property row, and an empty map for a property row
     * without a "*" child.
     */
    public static Map<String, PropertyAccess> buildPropAccessMap(Config childConfig) {

        String rowId = childConfig.getId();

        if (rowId != null && rowId.startsWith("CHILD PERMISSION")) {
            Map<String, PropertyAccess> propAccessMap = new HashMap<>();
            Config defRoleConf = childConfig.getChild("*");
            if (defRoleConf == null) {
                return propAccessMap;
            }
            // set the permission permission for the default
            setPermissionForRole(defRoleConf, propAccessMap);
            List<Config> roleConfigs = childConfig.getChildren();
            for (Config roleConf : roleConfigs) {
                // we have already done the * default,
                if ("*".equalsIgnoreCase(roleConf.getKey())) {
                    continue;
                }
                setPermissionForRole(roleConf, propAccessMap);
            }
            return propAccessMap;

        }

        return null;
    }

    /**
     * Expects the role child's value to be a Config holding an optional "isOverridden" flag and a
     * "childProps" child whose value is a list of PropertyAccessTableData.
     */
    private static void setPermissionForRole(Config roleConf, Map<String, PropertyAccess> propAccessMap) {
        String roleId = roleConf.getKey();
        // A child with a null or blank key names no role and is skipped.
        if (StringUtils.isNullOrWhitespace(roleId)) {
            return;
        }

        Role role = new Role(roleConf.getKey());

        Config propInfo = (Config) roleConf.getValue();

        if (propInfo == null) {
            return;
        }

        Config override = propInfo.getChild("isOverridden");
        // A missing flag counts as not overridden, so that role takes the default path for each
        // property.
        boolean isOverridden = override != null ? override.getBooleanValue() : false;

        //there will be children which will have a value which has a list object, iterate that
        Config childConfigs = propInfo.getChild("childProps");

        if (childConfigs != null) {
            List<PropertyAccessTableData> propertyData = (List<PropertyAccessTableData>) childConfigs.getValue();
            PropertyAccess propAccess = null;

            // A property seen first under any role creates its PropertyAccess entry; later roles
            // add to the same entry.
            for (PropertyAccessTableData property : propertyData) {
                String propKey = property.getPropertyKey();
                propAccess = propAccessMap.get(propKey);

                if (propAccess == null) {
                    propAccess = new PropertyAccess(propKey);
                    propAccessMap.put(propKey, propAccess);
                }

                if (isOverridden) {
                    // An overridden property maps its boolean straight to WRITE or NOACCESS; READ
                    // is never produced here.
                    Permission per = property.isPermission() ? Permission.WRITE : Permission.NOACCESS;
                    propAccess.addRolePermission(role, per);
                } else {
                    propAccess.addDefaultToRolePermission(role);
                }
            }
        }

    }

    /**
     * Returns null for an empty array, and the first string if it has no characters.
     */
    public static String longestCommonPrefix(String[] strings) {
        if (strings.length == 0) {
            return null;
        }

        for (int prefixLen = 0; prefixLen < strings[0].length(); prefixLen++) {
            char c = strings[0].charAt(prefixLen);
            for (int i = 1; i < strings.length; i++) {
                // Example: for "/a/b/" and "/a/c" the first difference is at index 3, so the
                // result is "/a/", taken from the second string, and the trailing slash is kept on
                // this path.
                if (prefixLen >= strings[i].length() || strings[i].charAt(prefixLen) != c) {
                    return strings[i].substring(0, prefixLen);
                }
            }
        }

        // Reached only when every string starts with the whole first string; a trailing slash is
        // then dropped, so a single "/a/" gives "/a", but "/" stays "/" because of the length
        // check.
        if (strings[0].length() > 1) {
            char lastChar = strings[0].charAt(strings[0].length() - 1);
            if (lastChar == '/') {
                // This writes the trimmed value back into the caller's array as well as returning
                // it.
                strings[0] = strings[0].substring(0, strings[0].length() - 1);
            }
        }

        return strings[0];
    }

    private static String generateDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }
        // Example: "FIXSessionConfigDescriptor" becomes "FIXSession" and then "FIX Session", since
        // a space goes before an upper-case letter that starts a word.
        displayName = displayName.replaceAll("ConfigDescriptor|ConfigDescription", "");
        // The three patterns insert a space between an upper-case run and a capitalised word,
        // before an upper-case letter that follows any non-upper-case character, and between a
        // letter and a following non-letter, so "Plugin2Access" becomes "Plugin 2 Access".
        return displayName.replaceAll(String.format("%s|%s|%s",
                "(?<=[A-Z])(?=[A-Z][a-z])", "(?<=[^A-Z])(?=[A-Z])", "(?<=[A-Za-z])(?=[^A-Za-z])"), " ");
    }

    /**
     * checks weaether current id format is compatible with new introduced id format
     */
    private static boolean checkForIDCompatibility() {

        boolean updateIdInDB = false;
        try {

            // True means the stored ids need updating: when there is no roles config, when the
            // table id is null or empty, when its first entry does not split into three parts, or
            // when any exception is thrown.
            Set<Config> configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Roles");
            if (!configs.isEmpty()) {
                for (Config config : configs) {

                    Config tableConfig = config.getChild("Plugin Access Configuration");
                    String id = ((Config) tableConfig.getValue()).getId();
                    // Example: an id "[Roles|ADMIN|WRITE, ...]" splits on commas to
                    // "[Roles|ADMIN|WRITE", which has three pipe-separated parts, so no update is
                    // needed.
                    updateIdInDB = StringUtils.isNullOrEmpty(id) ? true : (id.split(",")[0].split("\\|").length != 3) ? true : false;
                    // Only the first config the set yields is examined.
                    break;
                }
            } else {
                updateIdInDB = true;
            }
        } catch (Exception e) {
            Log.error("PluginAccessManager", "checkForIDCompatibility", e);
            updateIdInDB = true;
        }

        return updateIdInDB;
    }

    /**
     * The stored DEFAULT_PLUGIN_ROLE permission takes precedence over the one the class declares;
     * null results are left for the caller to replace with NOACCESS.
     */
    private static Permission getPermissionForNewlyAddedDefaultRole(Map<Role, Permission> rolePermissionMapfromDb, Map<Role, Permission> rolePermissionMapfromClass) {
        Permission per = rolePermissionMapfromDb.get(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
        if (per == null) {
            per = rolePermissionMapfromClass.get(PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);

        }
        return per;


    }

    /**
     * Compares the stored name with the one getPluginDisplayName derives now; any difference,
     * including a change in the class's annotation, counts as changed.
     */
    private static boolean isDisplayNameChanged(String dbDisplayName, String pluginClassName) {
        boolean returnValue = false;
        Class pluginClass = GenericPluginUtils.getPluginClass(pluginClassName);

        String newDisplayName = getPluginDisplayName(pluginClassName, pluginClass);
        if (!dbDisplayName.equals(newDisplayName)) {
            returnValue = true;
        }
        return returnValue;
    }


    /**
     * Returns the highest permission present, WRITE over READ over NOACCESS, for example READ for
     * {READ, NOACCESS}; a null or empty set gives NOACCESS.
     */
    private static Permission getPermission(Set<Permission> permissions) {
        Permission permission = Permission.NOACCESS;
        if (permissions == null) {
            return permission;
        }

        if (permissions.contains(Permission.NOACCESS)) {
            permission = Permission.NOACCESS;
        }

        if (permissions.contains(Permission.READ)) {
            permission = Permission.READ;
        }

        if (permissions.contains(Permission.WRITE)) {
            permission = Permission.WRITE;
        }

        return permission;

    }


    /**
     * One-time upgrade step: the attribute check stops it once a save has marked the roles config,
     * and with no roles config it does nothing.
     */
    public static void setSuperAdminPermissions() {

        Config roleConfig = getRolesConfigFromDb();
        if (!isSuperAdminUpdateRequired(roleConfig)) {
            Log.notice(CLASS_NAME, "setSuperAdminPermissions", "Super admin permissions update is not required");
            return;
        }

        Log.notice(CLASS_NAME, "setSuperAdminPermissions", "Updating Super Admin Permission to WRITE if not WRITE already");

        // Check SWEEP_SUPERADMIN_PERMISSION attribute
        // if true then nothing to do else set SWEEP_SUPERADMIN_PERMISSION as true
        Map<String, PluginAccess> pluginAccessMap = getPluginAccessMapFromConfig();
        // Permissions are read through the loaded plugin map, changed in memory, and only then
        // written back by updateConfig.
        updateConfig(pluginAccessMap);
    }

    private static void updateConfig(Map<String, PluginAccess> pluginAccessMap) {
        Boolean isPermissionUpdated = false;
        Config childConfig = new Config();
        // The role is matched by the literal name "SUPER ADMIN" and not through
        // PluginDefaultRoles.
        Role superAdminRole = new Role("SUPER ADMIN");

        for (Map.Entry<String, PluginAccess> entry : pluginAccessMap.entrySet()) {
            PluginAccess value = entry.getValue();
            Permission per = value.getPermission(superAdminRole);

            // A missing permission also counts as not WRITE, so a plugin with no super admin entry
            // gets one.
            if (!Permission.WRITE.equals(per)) {
                isPermissionUpdated = true;
                value.getRolePermissionMap().put(superAdminRole, Permission.WRITE);
            }
        }

        // When every plugin already had WRITE, nothing is saved and the attribute stays unset, so
        // later calls check again.
        if (isPermissionUpdated) {
            try {
                // The table child is loaded afresh and rebuilt from the changed map before it is
                // attached to the roles config below.
                childConfig = getPluginAccessTableConfig();
                if (childConfig != null) {

                    Log.info(CLASS_NAME, "updateConfig", "Updating Super Admin Permissions");
                    Log.info(CLASS_NAME, "updateConfig", "Before Update Permissions are:" + childConfig.toString());
                    updatePluginAccessTableChildConfig(childConfig, pluginAccessMap);
                    Config rolesConfig = getRolesConfigFromDb();

                    if (rolesConfig != null) {
                        // The child is removed and added back because the rebuilt child and the
                        // roles config come from separate loads.
                        rolesConfig.removeChild("Plugin Access Configuration");
                        rolesConfig.addChild(childConfig);
                        // The attribute is saved together with the new permissions, so the
                        // one-time check passes only once the update has been saved.
                        rolesConfig.addAttribute(SUPERADMIN_PERMISSION_ATTRIBUTE, true);
                        ConfigManagerFactory.getInstance().getConfigManager().saveConfig(rolesConfig);
                        Log.info(CLASS_NAME, "updateConfig", "Updated Super Admin Permissions");
                        Log.info(CLASS_NAME, "updateConfig", "After Update Permissions are:" + childConfig.toString());
                    }
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, "updateConfig", "Exception while updating super admission permission with WRITE permission." + e);
            }
        }
    }

    private static Config getRolesConfigFromDb() {
        Config rolesConfig = null;
        try {

            // Takes the first config the set yields; an empty set or any exception gives null.
            Set<Config> configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Roles");
            if (configs.size() > 0) {
                Config[] config = configs.toArray(new Config[configs.size()]);
                rolesConfig = config[0];
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "getRolesConfigFromDb", "Exception while trying to get /Roles from Database");
        }

        return rolesConfig;
    }

    private static boolean isSuperAdminUpdateRequired(Config rolesConfig) {
        if (rolesConfig == null) {
            return false;
        }

        // Only an attribute value of true counts as done; a missing attribute or false means the
        // update is still required.
        Boolean isPersmissionSet = (Boolean) rolesConfig.getAttribute(SUPERADMIN_PERMISSION_ATTRIBUTE);
        Log.info(CLASS_NAME, "isSuperAdminUpdateRequired", "isPersmissionSet value : " + isPersmissionSet);
        if (isPersmissionSet != null && isPersmissionSet) {
            return false;
        }

        return true;
    }

    public static void buildPluginDisplayPath() {
        // Get all the configured plugins
        Map<String, PluginAccess> pluginAccessMap = getPluginAccessMapFromConfig();
        Set<String> pluginNames = pluginAccessMap.keySet();
        try {
            // The cache is built only while the map is empty, so once it holds entries, plugins
            // added later do not reach it; if the lookup throws, the map keeps its previous value.
            if (MapUtils.isEmpty(pluginClasstoDisplayPathMap)) {
                IConfigManager configmanager = ConfigManagerFactory.getInstance().getConfigManager();
                // Works on the class names of the plugins currently in the table, taken from the
                // freshly loaded map.
                pluginClasstoDisplayPathMap = ConfigDescriptorUtil.getCommonDisplayNameForConfigDescriptor(configmanager, new ArrayList<String>(pluginNames));
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "setPluginDisplayPath", "Exception while trying to fetch display name", e);
        }
    }

    public static Map<String, String> getPluginClassToDsiplayPathMap() {
        // Returns the cached static map itself, which is replaced as a whole when
        // buildPluginDisplayPath fills it.
        return pluginClasstoDisplayPathMap;
    }
}
