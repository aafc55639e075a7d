package configdescriptor;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.utils.role.PluginAccess;
import com.aldavio.utils.role.PluginAccessManager;
import com.aldavio.utils.role.Role;
import com.aldavio.utils.role.RolesManager;
import com.aldavio.utils.role.ui.PluginsImportHandler;
import com.aldavio.utils.role.ui.RolesImportHandler;
import com.aldavio.utils.role.ui.RolesListEditor;
import com.aldavio.utils.role.ui.RolesPluginAccessDefaultValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
		// The list is editable, orderable and exportable (import and export as a text file).
		ConfigDescription rolesListCD = ConfigDescriptionFactory.createCustomEditorConfigDescription(ROLES_KEY,
				getRolesListEditorProperty(), List.class,
				RolesManager.getDefaultRoleNames(),
				ConfigConstants.Category.Required.name(), "The roles that can be given to users", true,
				ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG);
		// Imported role names are merged with the stored ones.
		rolesListCD.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CONFIG_IMPORT_HANDLER_IMPL.getKey(), RolesImportHandler.class);
		rolesCD.addChild(rolesListCD);

		// The plugin access table: a Config whose children are the rows. Its default (stored with the
		// first "/Roles" config) holds the default permissions of every plugin for the default roles.
		ConfigDescription pluginAccessCD = ConfigDescriptionFactory.createCustomEditorConfigDescription(PLUGIN_ACCESS_KEY,
				new EditorProperty(ConfigConstants.EditorProperties.ROLES_LIST_EDITOR.getEditorClass()), Config.class,
				getDefaultPluginAccessTable(),
				ConfigConstants.Category.Required.name(), "Access (WRITE, READ or NOACCESS) of each role to each plugin", true,
				ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG);
		// Imported rows are merged with the stored table.
		pluginAccessCD.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CONFIG_IMPORT_HANDLER_IMPL.getKey(), PluginsImportHandler.class);
		rolesCD.addChild(pluginAccessCD);

		configDescriptions.add(rolesCD);
		return configDescriptions;
	}

	/**
	 * The role list editor, built with its specification (ConfigEditorFactory passes the
	 * constructor parameters): editable, orderable, exportable, no value provider.
	 */
	private static EditorProperty getRolesListEditorProperty() {
		RolesListEditor.ListEditorSpec spec = new RolesListEditor.ListEditorSpec();
		spec.setItems(new ArrayList<String>());
		spec.setDefaultSelection(new ArrayList<String>());
		spec.setValueproviderValues(new ArrayList<String>());
		spec.setEditable(true);
		spec.setListOrderable(true);
		spec.setExportable(true);
		spec.setValueProviderValuesEditable(true);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ConfigEditorFactory.editorConstructorParamClasses, new Class[] { RolesListEditor.ListEditorSpec.class });
		properties.put(ConfigEditorFactory.editorConstructorParams, new Object[] { spec });
		return new EditorProperty(ConfigConstants.EditorProperties.ROLES_PLUGIN_ACESS.getEditorClass(), properties);
	}

	/**
	 * The plugin access table for the default roles and the plugin default role "*": one row per
	 * plugin and role, with each plugin's default permissions. Built from the class path only (no
	 * stored config is read), the same way GenericPluginUtils adds plugins that are new to a table.
	 */
	private static Config getDefaultPluginAccessTable() {
		List<Role> roles = new ArrayList<Role>();
		roles.add(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
		roles.addAll(RolesManager.getDefaultRoles());
		Config tableHolder = new Config();
		tableHolder.setKey(PLUGIN_ACCESS_KEY);
		GenericPluginUtils.updatePluginConfig(roles, new HashMap<String, PluginAccess>(), tableHolder);
		return (Config) tableHolder.getValue();
	}
}
