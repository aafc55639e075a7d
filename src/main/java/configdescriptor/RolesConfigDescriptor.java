package configdescriptor;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.utils.role.RolesManager;
import com.aldavio.utils.role.ui.PluginsImportHandler;
import com.aldavio.utils.role.ui.RolesImportHandler;
import com.aldavio.utils.role.ui.RolesPluginAccessDefaultValueProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the single "/Roles" config: the role names ("Roles") and the "Plugin Access
 * Configuration" table, which holds one row per plugin and role plus the property access rows of
 * each plugin. The default config (all known roles and plugins) comes from
 * RolesPluginAccessDefaultValueProvider; GenericPluginUtils keeps the table in step and marks the
 * config with {@link GenericPluginUtils#SUPERADMIN_PERMISSION_ATTRIBUTE}.
 */
public class RolesConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	public static final String KEY = "/Roles";

	public static final String ROLES_KEY = "Roles";

	public static final String PLUGIN_ACCESS_KEY = "Plugin Access Configuration";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription rolesCD = new ConfigDescription();
		rolesCD.setKey(KEY);
		rolesCD.setMultipleInstances(false);
		rolesCD.setDescription("Roles and the access of each role to the plugins");
		rolesCD.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DEFAULT_CONFIG_PROVIDER_IMPL.getKey(),
				RolesPluginAccessDefaultValueProvider.class);

		// The role names; the plugin access editor follows their changes (onConfigChange "Roles").
		ConfigDescription rolesListCD = ConfigDescriptionFactory.createCustomEditorConfigDescription(ROLES_KEY,
				new EditorProperty(ConfigConstants.EditorProperties.ROLES_PLUGIN_ACESS.getEditorClass()), List.class,
				RolesManager.getDefaultRoleNames(),
				ConfigConstants.Category.Required.name(), "The roles that can be given to users", true,
				ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG);
		// Imported role names are merged with the stored ones.
		rolesListCD.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CONFIG_IMPORT_HANDLER_IMPL.getKey(), RolesImportHandler.class);
		rolesCD.addChild(rolesListCD);

		// The plugin access table: a Config whose children are the rows.
		ConfigDescription pluginAccessCD = ConfigDescriptionFactory.createCustomEditorConfigDescription(PLUGIN_ACCESS_KEY,
				new EditorProperty(ConfigConstants.EditorProperties.ROLES_LIST_EDITOR.getEditorClass()), Config.class, null,
				ConfigConstants.Category.Required.name(), "Access (WRITE, READ or NOACCESS) of each role to each plugin", true,
				ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG);
		// Imported rows are merged with the stored table.
		pluginAccessCD.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CONFIG_IMPORT_HANDLER_IMPL.getKey(), PluginsImportHandler.class);
		rolesCD.addChild(pluginAccessCD);

		configDescriptions.add(rolesCD);
		return configDescriptions;
	}
}
