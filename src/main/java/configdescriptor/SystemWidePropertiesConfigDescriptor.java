package configdescriptor;

import com.indigo.utils.properties.configuration.PropertyConfiguration;
import com.indigo.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.data.ConfigConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the single "/Properties/System Wide" config: the properties that hold for the whole
 * installation. Its children are the entries of the system wide property catalogue; obfuscated
 * entries become password fields, whose values are stored encrypted.
 */
public class SystemWidePropertiesConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	public static final String KEY = "/Properties/System Wide";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription systemWideCD = new ConfigDescription();
		systemWideCD.setKey(KEY);
		systemWideCD.setDescription("System Wide Properties");
		systemWideCD.setMultipleInstances(false);

		for (PropertyConfiguration property : SystemWidePropertyConfigurations.getInstance().getPropertyConfigurations()) {
			ConfigDescription child;
			if (property.isObfuscate()) {
				child = ConfigDescriptionFactory.createPassWordFieldConfigDescription(property.getKey(), property.getType(),
						ConfigConstants.Category.Optional.name(), null, property.getKey(), false);
			} else {
				// A flag starts unset (false); any other type starts without a value.
				Object defaultValue = Boolean.class.equals(property.getType()) ? Boolean.FALSE : null;
				child = ConfigDescriptionFactory.createConfigDescription(property.getKey(), property.getType(),
						ConfigConstants.Category.Optional.name(), defaultValue, property.getKey(), false, null);
			}
			systemWideCD.addChild(child);
		}

		configDescriptions.add(systemWideCD);
		return configDescriptions;
	}
}
