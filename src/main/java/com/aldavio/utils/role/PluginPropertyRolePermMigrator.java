/*
 * Copies the property-level role permissions declared in config descriptions into the "/Roles"
 * plugin access table as show/hide configs. migrateConfig reads the table rows once, collecting
 * plugin names, role names and the plugins that already own a CHILD PERMISSION row. For each other
 * plugin it calls buildChildPermission, which gathers every property key and each role's rules
 * from the plugin's descriptions and builds one config per role through buildRoleConfig. New
 * configs are appended to the table, the table id is extended with their ids, the roles config is
 * saved, and only then is success recorded.
 */
package com.aldavio.utils.role;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.migration.ConfigMigrationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves the property-level role permissions that config descriptions declare in code into the
 * roles table, as the "CHILD PERMISSION" show/hide configs the property access editor keeps there.
 * Runs once: a successful run is recorded with the config migration manager. Plugins that already
 * have a show/hide config in the table are left as they are.
 */
public class PluginPropertyRolePermMigrator {

    private static final String CLASS_NAME = PluginPropertyRolePermMigrator.class.getName();

    /**
     * Success is both checked and recorded under this key, so the two calls must keep using the
     * same value.
     */
    private static final String MIGRATION_KEY = "Plugin Property Role Permissions";

    private static final String ROLES_CONFIG_KEY = "/Roles";

    private static final String PLUGIN_TABLE_KEY = "Plugin Access Configuration";

    private static final String CHILD_PERMISSION = "CHILD PERMISSION";

    /**
     * Ids built here must use the same codes as the property access editor, so they come from the
     * shared constants.
     */
    private static final String[] ID_CONSTS = PluginAccessConstants.ID_CONSTS;

    public PluginPropertyRolePermMigrator() {
    }

    /**
     * @return false when the migration failed (it is tried again next time)
     */
    public boolean migrateConfig() {
        ConfigMigrationManager migrationManager = ConfigMigrationManager.getInstance();
        if (migrationManager.isMigrationSuccessful(MIGRATION_KEY)) {
            Log.info(CLASS_NAME, "migrateConfig", MIGRATION_KEY + " already migrated");
            return true;
        }
        try {
            IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
            Config rolesConfig = configManager.loadSingleInstanceConfig(ROLES_CONFIG_KEY);
            // A missing roles config or missing table means nothing to migrate; this returns true
            // without recording success, so the check runs again on the next call.
            Config tableChild = rolesConfig == null ? null : rolesConfig.getChild(PLUGIN_TABLE_KEY);
            if (tableChild == null || !(tableChild.getValue() instanceof Config)) {
                Log.notice(CLASS_NAME, "migrateConfig", "No plugin access table stored yet, nothing to migrate");
                return true;
            }
            Config table = (Config) tableChild.getValue();

            // Linked sets keep the table's row order and collapse the many role rows of one plugin
            // into a single entry.
            Set<String> plugins = new LinkedHashSet<String>();
            Set<String> roles = new LinkedHashSet<String>();
            Set<String> pluginsWithChildPermission = new HashSet<String>();
            for (Config row : table.getChildren()) {
                // Show/hide rows carry the plugin class name as key (see buildChildPermission); a
                // row with a null id is treated as an ordinary plugin/role row.
                if (row.getId() != null && row.getId().startsWith(CHILD_PERMISSION)) {
                    pluginsWithChildPermission.add(row.getKey());
                    continue;
                }
                // Missing or non-String values are skipped rather than failing the run.
                Object plugin = row.getValue("Plugin");
                Object role = row.getValue("Role");
                if (plugin instanceof String) {
                    plugins.add((String) plugin);
                }
                if (role instanceof String) {
                    roles.add((String) role);
                }
            }
            // The editor keeps no show/hide rules for these two.
            roles.remove(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE.getName());
            roles.remove(PluginAccessManager.PluginDefaultRoles.SUPER_ADMIN_ROLE.getName());

            List<Config> childPermissions = new ArrayList<Config>();
            // When no role is left, buildChildPermission finds no rule and returns null, so
            // nothing is added.
            for (String plugin : plugins) {
                if (!pluginsWithChildPermission.contains(plugin)) {
                    Config childPermission = buildChildPermission(configManager, plugin, roles);
                    if (childPermission != null) {
                        childPermissions.add(childPermission);
                    }
                }
            }

            // With nothing to add, the config is not saved, but success is still recorded below.
            if (!childPermissions.isEmpty()) {
                StringBuilder ids = new StringBuilder();
                for (Config childPermission : childPermissions) {
                    table.addChild(childPermission);
                    // Ids are joined with no separator; for example, new ids "A" and "B" and table
                    // id "T" give "ABT".
                    ids.append(childPermission.getId());
                }
                // Same id change as the table editor makes when a show/hide config is saved.
                table.setId(ids.toString() + table.getId());
                configManager.saveConfig(rolesConfig);
                Log.notice(CLASS_NAME, "migrateConfig", "Migrated property role permissions of " + childPermissions.size() + " plugin(s)");
            }
            // Reached only after the save, so a failure anywhere above leaves the migration
            // unrecorded and it is tried again.
            migrationManager.saveMigrationStatus(MIGRATION_KEY, true);
            return true;
        } catch (Exception e) {
            Log.error(CLASS_NAME, "migrateConfig", "Failed migrating property role permissions", e);
            return false;
        }
    }

    /**
     * The show/hide config of one plugin, or null when none of its properties declares a rule for
     * a known role.
     */
    private Config buildChildPermission(IConfigManager configManager, String pluginClassName, Set<String> roles) throws Exception {
        // A list kept in first-seen order; the contains check drops keys repeated across
        // descriptions.
        List<String> propertyKeys = new ArrayList<String>();
        Map<String, Map<String, Boolean>> roleRules = new LinkedHashMap<String, Map<String, Boolean>>();

        for (ConfigDescription cd : configManager.getConfigDescriptionsForDescriptor(pluginClassName).values()) {
            if (cd == null) {
                continue;
            }
            for (ConfigDescription childCd : cd.getChildren()) {
                String propertyKey = childCd.getKey();
                // Every property is listed, even without rules, so each role config covers all
                // properties in the same order.
                if (!propertyKeys.contains(propertyKey)) {
                    propertyKeys.add(propertyKey);
                }
                Permissions permissions = childCd.getPermissions();
                if (permissions == null || permissions.getRolesPermissions() == null) {
                    continue;
                }
                for (Map.Entry<String, Set<Permissions.PERMISSION>> entry : permissions.getRolesPermissions().entrySet()) {
                    Set<Permissions.PERMISSION> rolePermissions = entry.getValue();
                    // Only roles that have rows in the table get rules; empty permission sets are
                    // ignored.
                    if (!roles.contains(entry.getKey()) || rolePermissions == null || rolePermissions.isEmpty()) {
                        continue;
                    }
                    Map<String, Boolean> rules = roleRules.get(entry.getKey());
                    if (rules == null) {
                        rules = new LinkedHashMap<String, Boolean>();
                        roleRules.put(entry.getKey(), rules);
                    }
                    // True means shown unless NO_ACCESS is present: {READ} gives shown, {READ,
                    // NO_ACCESS} gives hidden. A later description overwrites an earlier rule for
                    // the same role and property.
                    rules.put(propertyKey, !rolePermissions.contains(Permissions.PERMISSION.NO_ACCESS));
                }
            }
        }
        // Plugins whose properties declare no rule for a known role get no show/hide config at
        // all.
        if (roleRules.isEmpty()) {
            return null;
        }

        Config childPermission = new Config();
        childPermission.setKey(pluginClassName);
        // For class X, role R and properties a and b with b hidden for R, this ends as "CHILD
        // PERMISSION|X|*OSS|ROSH".
        StringBuilder id = new StringBuilder(CHILD_PERMISSION).append("|").append(pluginClassName);

        // The default role shows every property; the roles with rules override it.
        Map<String, Boolean> noRules = new LinkedHashMap<String, Boolean>();
        // With empty rules, every property of the default role is shown.
        Config defaultRoleConfig = buildRoleConfig(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE.getName(), propertyKeys, noRules);
        childPermission.addChild(defaultRoleConfig);
        id.append("|").append(defaultRoleConfig.getId());
        for (Map.Entry<String, Map<String, Boolean>> entry : roleRules.entrySet()) {
            Config roleConfig = buildRoleConfig(entry.getKey(), propertyKeys, entry.getValue());
            childPermission.addChild(roleConfig);
            id.append("|").append(roleConfig.getId());
        }
        childPermission.setId(id.toString());
        return childPermission;
    }

    /**
     * role -> propertiesInfo { isOverridden = true, childProps = one entry per property }, with the
     * ids the property access editor gives such a config.
     */
    private Config buildRoleConfig(String role, List<String> propertyKeys, Map<String, Boolean> rules) {
        List<PropertyAccessTableData> properties = new ArrayList<PropertyAccessTableData>();
        StringBuilder propertyCodes = new StringBuilder();
        for (String propertyKey : propertyKeys) {
            Boolean rule = rules.get(propertyKey);
            // A missing rule means shown, so a role hides only the properties that explicitly lack
            // access.
            boolean shown = rule == null || rule.booleanValue();
            PropertyAccessTableData property = new PropertyAccessTableData();
            property.setPropertyKey(propertyKey);
            property.setPermission(shown);
            properties.add(property);
            // One code per property in propertyKeys order, for example "SH" when the first
            // property is shown and the second hidden.
            propertyCodes.append(shown ? ID_CONSTS[2] : ID_CONSTS[3]);
        }

        Config isOverridden = new Config();
        isOverridden.setKey("isOverridden");
        // Set to true for every role, the default role included.
        isOverridden.setValue(true);
        isOverridden.setId(ID_CONSTS[0]);

        Config childProps = new Config();
        childProps.setKey("childProps");
        childProps.setValue(properties);
        childProps.setId(propertyCodes.toString());

        Config propertiesInfo = new Config();
        propertiesInfo.setKey("propertiesInfo");
        propertiesInfo.setId("propertiesInfo");
        propertiesInfo.addChild(isOverridden);
        propertiesInfo.addChild(childProps);

        Config roleConfig = new Config();
        roleConfig.setKey(role);
        roleConfig.setValue(propertiesInfo);
        // The role id is the role name, the overridden code and the property codes, for example
        // "R" + "O" + "SH" = "ROSH".
        roleConfig.setId(role + ID_CONSTS[0] + propertyCodes);
        return roleConfig;
    }
}
