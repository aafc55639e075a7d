/*
 * Builds the one description of the "/Destination" config: a multi-instance config whose only
 * described field is the required order direction, chosen in a combo box from a fixed IN/OUT list
 * supplied by an inline value provider. getConfigDescriptions builds a new description on each
 * call and returns it as the only entry of a new list.
 */
package configdescriptor;

import com.indigo.server.Destination;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes the "/Destination" configs: one instance per destination, assignable to users. The
 * order direction tells inbound ("IN") destinations from firms ("OUT"); DestinationsValueprovider
 * offers only the "OUT" ones to the mapping tables.
 */
public class DestinationConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	public static final String KEY = "/Destination";

	private static final String DIRECTION_IN = "IN";

	private static final String DIRECTION_OUT = "OUT";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		ConfigDescription destinationCD = new ConfigDescription();
		destinationCD.setKey(KEY);
		destinationCD.setMultipleInstances(true);
		destinationCD.setAssignability(ConfigDescription.USER_ASSINABILITY.MULTI_ASSIGNABLE);

		ValueProvider directions = new ValueProvider() {

			private static final long serialVersionUID = 1L;

			@Override
			public List<?> getValue() {
				// Arrays.asList gives a fixed-size list, built on each call, that always holds IN
				// before OUT.
				return Arrays.asList(DIRECTION_IN, DIRECTION_OUT);
			}

			@Override
			public boolean isSortable() {
				return false;
			}
		};
		// The field's key is taken from Destination's ORDER_DIRECTION attribute, so the stored
		// config and the Destination code use the same key.
		destinationCD.addChild(ConfigDescriptionFactory.createComboBoxConfigDescription(
				Destination.DestinationAttribute.ORDER_DIRECTION.getKey(), String.class, directions,
				ConfigConstants.Category.Required.name(), "IN for an inbound destination, OUT for a firm", true, false));

		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();
		configDescriptions.add(destinationCD);
		return configDescriptions;
	}
}
