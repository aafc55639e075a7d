package configdescriptor;

import com.indigo.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.data.ConfigConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the (basket) server properties. There is a GLOBAL instance plus one override per user
 * ("/Users/&lt;user&gt;") or group ("/Groups/&lt;group&gt;"). Properties of the old "server"
 * property files that are not described here are migrated in as user defined fields; the system
 * wide ones among them are later moved to "/Properties/System Wide".
 */
public class ServerPropertiesConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Read reflectively by PropertiesMigrationManager to key the migrated group configs.
	 */
	public static final String SERVER_PROPERTIES_KEY = "/Properties/Server";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription serverPropertiesCD = new ConfigDescription();
		serverPropertiesCD.setKey(SERVER_PROPERTIES_KEY);
		serverPropertiesCD.setDescription("Server Properties");
		// A global description: the GLOBAL config holds the values, users and groups override
		// them.
		serverPropertiesCD.setGlobal(true);
		serverPropertiesCD.setMultipleInstances(true);
		serverPropertiesCD.setSupportUDFs(true);
		// The default GLOBAL config holds only the required properties: the migration from the old
		// property files (PropertiesMigrationManager) adds an optional one to it only when its value
		// differs from the default.
		serverPropertiesCD.setAddOnlyRequiredPropertiesInDefaultConfig(true);

		// Moved here (and to the client properties) from the system wide properties by
		// GlobalPropertiesManager.migrateFixCacheMsgConfigurations.
		serverPropertiesCD.addChild(ConfigDescriptionFactory.createBooleanConfigDescription(
				SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.FIX_MSG_CACHE.getKey(), ConfigConstants.Category.Optional.name(), false,
				"Cache the FIX messages", false));

		configDescriptions.add(serverPropertiesCD);
		return configDescriptions;
	}
}
