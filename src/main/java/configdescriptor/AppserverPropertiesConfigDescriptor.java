package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the properties of the application server. There is a GLOBAL instance plus one
 * override per user ("/Users/&lt;user&gt;") or group ("/Groups/&lt;group&gt;"). No property of
 * the application server is read by name here: the old "appserver" properties are migrated into
 * it as user defined fields.
 */
public class AppserverPropertiesConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Read reflectively by PropertiesMigrationManager to key the migrated group configs.
	 */
	public static final String APPSERVER_PROPERTIES_KEY = "/Properties/Appserver";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription appserverPropertiesCD = new ConfigDescription();
		appserverPropertiesCD.setKey(APPSERVER_PROPERTIES_KEY);
		appserverPropertiesCD.setDescription("Application Server Properties");
		// A global description: the GLOBAL config holds the values, users and groups override
		// them.
		appserverPropertiesCD.setGlobal(true);
		appserverPropertiesCD.setMultipleInstances(true);
		appserverPropertiesCD.setSupportUDFs(true);

		configDescriptions.add(appserverPropertiesCD);
		return configDescriptions;
	}
}
