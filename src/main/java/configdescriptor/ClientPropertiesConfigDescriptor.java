package configdescriptor;

import com.indigo.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.audit.AuditUtils;
import com.aldavio.configuration.data.ConfigConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the client properties. There is a GLOBAL instance plus one override per user
 * ("/Users/&lt;user&gt;") or group ("/Groups/&lt;group&gt;"); the effective config of a user
 * merges them. Properties of the old "user" property files that are not described here are
 * migrated in as user defined fields.
 */
public class ClientPropertiesConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Read reflectively by PropertiesMigrationManager to key the migrated user and group configs.
	 */
	public static final String CLIENT_PROPERTIES_KEY = "/Properties/Client";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription clientPropertiesCD = new ConfigDescription();
		clientPropertiesCD.setKey(CLIENT_PROPERTIES_KEY);
		clientPropertiesCD.setDescription("Client Properties");
		// A global description: the GLOBAL config holds the values, users and groups override
		// them.
		clientPropertiesCD.setGlobal(true);
		clientPropertiesCD.setMultipleInstances(true);
		clientPropertiesCD.setSupportUDFs(true);

		// The client's install root; its changes are audited by ClientRootPropertyAuditTrailLogger.
		clientPropertiesCD.addChild(ConfigDescriptionFactory.createConfigDescription(AuditUtils.CLIENT_ROOT_PROPERTY, String.class,
				ConfigConstants.Category.Optional.name(), null, "Install root directory of the client", false, null));

		// Moved here (and to the server properties) from the system wide properties by
		// GlobalPropertiesManager.migrateFixCacheMsgConfigurations.
		clientPropertiesCD.addChild(ConfigDescriptionFactory.createBooleanConfigDescription(
				SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.FIX_MSG_CACHE.getKey(), ConfigConstants.Category.Optional.name(), false,
				"Cache the FIX messages", false));

		configDescriptions.add(clientPropertiesCD);
		return configDescriptions;
	}
}
