package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the properties of the trade monitor. There is a GLOBAL instance plus one
 * override per user ("/Users/&lt;user&gt;") or group ("/Groups/&lt;group&gt;"). No property of
 * the trade monitor is read by name here: the old "trademonitor" properties are migrated into
 * it as user defined fields.
 */
public class TradeMonitorPropertiesConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Read reflectively by PropertiesMigrationManager to key the migrated group configs.
	 */
	public static final String TM_PROPERTIES_KEY = "/Properties/Trade Monitor";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription tradeMonitorPropertiesCD = new ConfigDescription();
		tradeMonitorPropertiesCD.setKey(TM_PROPERTIES_KEY);
		tradeMonitorPropertiesCD.setDescription("Trade Monitor Properties");
		// A global description: the GLOBAL config holds the values, users and groups override
		// them.
		tradeMonitorPropertiesCD.setGlobal(true);
		tradeMonitorPropertiesCD.setMultipleInstances(true);
		tradeMonitorPropertiesCD.setSupportUDFs(true);

		configDescriptions.add(tradeMonitorPropertiesCD);
		return configDescriptions;
	}
}
