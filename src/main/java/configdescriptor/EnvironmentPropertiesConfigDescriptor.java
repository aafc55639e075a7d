package configdescriptor;

import com.indigo.utils.Log;
import com.indigo.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.aldavio.admin.ui.editors.propertyvalidators.MemoryPropertyValidator;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Describes the environments. "/Environment" has one instance per environment, whose children are
 * the environment variables that properties refer to as "$$NAME$$" and the settings handed to the
 * install scripts (EnvironMentConfigListener). The single "/Environment/Configuration" config names
 * the active environment in "Active Environment".
 */
public class EnvironmentPropertiesConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	public static final String ENVIRONMENT_KEY = "/Environment";

	public static final String CONFIGURATION_KEY = "/Environment/Configuration";

	public static final String ACTIVE_ENVIRONMENT = "Active Environment";

	private static final String DB_HOST = "DB_HOST";
	private static final String FIX_HOST = "FIX_HOST";
	private static final String WEB_HOST = "WEB_HOST";
	private static final String SERVER_ROOT = "SERVER_ROOT";
	private static final String DAYS_TO_RETAIN_ARCHIVE = "days.to.retain.archive";

	/**
	 * Memory settings, written as a whole number with the unit "M" or "G" (e.g. "512M"); the two
	 * Metaspace settings also take "NONE".
	 */
	private static final String[] MEMORY_KEYS = { "basketserver.maxmemory", "basketserver.maxMetaspaceMemory", "client.maxmemory",
			"client.maxMetaspaceMemory", "trademonitor.maxmemory", "jboss.maxmemory" };

	/**
	 * The environment variables whose values are stored encrypted; EnvPropertiesConfigManager
	 * decrypts them when it puts them into a property value.
	 */
	public enum OBFUSCATED_PROPERTIES {
		TradeDBPwd(SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.TradeDBPwd.getKey());

		private final String key;

		private OBFUSCATED_PROPERTIES(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();
		configDescriptions.add(createEnvironmentCD());
		configDescriptions.add(createConfigurationCD());
		return configDescriptions;
	}

	private ConfigDescription createEnvironmentCD() {
		ConfigDescription environmentCD = new ConfigDescription();
		environmentCD.setKey(ENVIRONMENT_KEY);
		environmentCD.setDescription("Environment variables and install settings, one instance per environment");
		environmentCD.setMultipleInstances(true);
		// Further variables referred to by properties are added as user defined fields.
		environmentCD.setSupportUDFs(true);

		String optional = ConfigConstants.Category.Optional.name();
		environmentCD.addChild(ConfigDescriptionFactory.createConfigDescription(DB_HOST, String.class, optional, null, "Host of the database",
				false, null));
		environmentCD.addChild(ConfigDescriptionFactory.createConfigDescription(FIX_HOST, String.class, optional, null, "Host of the FIX engine",
				false, null));
		environmentCD.addChild(ConfigDescriptionFactory.createConfigDescription(WEB_HOST, String.class, optional, null, "Host of the web server",
				false, null));
		environmentCD.addChild(ConfigDescriptionFactory.createConfigDescription(SERVER_ROOT, String.class, optional, null,
				"Install root directory of the server", false, null));

		// MemoryPropertyValidator refuses a blank value, so the memory settings are required.
		for (String memoryKey : MEMORY_KEYS) {
			ConfigDescription memoryCD = ConfigDescriptionFactory.createCustomEditorConfigDescription(memoryKey,
					new EditorProperty(DualComboEditor.class.getName()), String.class, null, ConfigConstants.Category.Required.name(),
					"Maximum memory, e.g. 512M or 2G", true);
			memoryCD.setPropertyValidator(new MemoryPropertyValidator());
			environmentCD.addChild(memoryCD);
		}

		environmentCD.addChild(ConfigDescriptionFactory.createConfigDescription(DAYS_TO_RETAIN_ARCHIVE, String.class, optional, null,
				"Number of days the archives are kept", false, null));

		for (OBFUSCATED_PROPERTIES obfuscated : OBFUSCATED_PROPERTIES.values()) {
			environmentCD.addChild(ConfigDescriptionFactory.createPassWordFieldConfigDescription(obfuscated.getKey(), String.class, optional,
					null, obfuscated.getKey(), false));
		}
		return environmentCD;
	}

	private ConfigDescription createConfigurationCD() {
		ConfigDescription configurationCD = new ConfigDescription();
		configurationCD.setKey(CONFIGURATION_KEY);
		configurationCD.setDescription("Selects the active environment");
		configurationCD.setMultipleInstances(false);

		// Offers the ids of the stored environments; a failed lookup is only logged.
		ValueProvider environments = new ValueProvider() {

			private static final long serialVersionUID = 1L;

			@Override
			public List<?> getValue() {
				List<String> ids = new ArrayList<String>();
				try {
					Set<Config> configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs(ENVIRONMENT_KEY);
					for (Config config : configs) {
						ids.add(config.getId());
					}
				} catch (Exception e) {
					Log.error(EnvironmentPropertiesConfigDescriptor.class.getName(), "getValue", "Failed fetching the environments, Reason : "
							+ e.getMessage());
				}
				return ids;
			}

			@Override
			public boolean isSortable() {
				return true;
			}
		};
		configurationCD.addChild(ConfigDescriptionFactory.createComboBoxConfigDescription(ACTIVE_ENVIRONMENT, String.class, environments,
				ConfigConstants.Category.Required.name(), "The environment in use", true, false));
		return configurationCD;
	}

	/**
	 * Editor of a memory setting: an editable combo for the amount and a combo for the unit. The
	 * value is the amount followed by the unit's letter ("512M"); an amount that is not a number
	 * (such as "NONE") is the value by itself.
	 */
	public static class DualComboEditor extends AbstractPropertyEditor {

		/**
		 * The units of a memory setting, shown as "MB"/"GB" and stored as "M"/"G".
		 */
		public enum MEMORY_UNIT {
			MEGA("MB", "M"), GIGA("GB", "G");

			private final String displayName;
			private final String memoryDatabaseName;

			private MEMORY_UNIT(String displayName, String memoryDatabaseName) {
				this.displayName = displayName;
				this.memoryDatabaseName = memoryDatabaseName;
			}

			public String getMemoryDatabaseName() {
				return memoryDatabaseName;
			}

			@Override
			public String toString() {
				return displayName;
			}
		}

		private static final String[] AMOUNTS = { "NONE", "128", "256", "512", "1024", "1", "2", "4", "8", "16" };

		private final JComboBox<String> amountCombo = new JComboBox<String>(AMOUNTS);

		private final JComboBox<MEMORY_UNIT> unitCombo = new JComboBox<MEMORY_UNIT>(MEMORY_UNIT.values());

		private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

		public DualComboEditor() {
			amountCombo.setEditable(true);
			panel.add(amountCombo);
			panel.add(unitCombo);
			clear();
		}

		@Override
		public void set(Object value) {
			if (value == null) {
				clear();
				return;
			}
			String text = value.toString().trim();
			for (MEMORY_UNIT unit : MEMORY_UNIT.values()) {
				String suffix = unit.getMemoryDatabaseName();
				if (text.endsWith(suffix) && text.length() > suffix.length() && isNumber(text.substring(0, text.length() - suffix.length()))) {
					amountCombo.setSelectedItem(text.substring(0, text.length() - suffix.length()));
					unitCombo.setSelectedItem(unit);
					return;
				}
			}
			amountCombo.setSelectedItem(text);
		}

		@Override
		public Object get() throws Exception {
			Object editing = amountCombo.isEditable() ? amountCombo.getEditor().getItem() : amountCombo.getSelectedItem();
			String amount = editing == null ? "" : editing.toString().trim();
			if (amount.isEmpty()) {
				return null;
			}
			if (isNumber(amount)) {
				return amount + ((MEMORY_UNIT) unitCombo.getSelectedItem()).getMemoryDatabaseName();
			}
			return amount.toUpperCase();
		}

		@Override
		public void clear() {
			amountCombo.setSelectedItem("");
			unitCombo.setSelectedItem(MEMORY_UNIT.MEGA);
		}

		@Override
		public JComponent getEditorComponent() {
			return panel;
		}

		@Override
		public void setEditable(boolean editable) {
			amountCombo.setEnabled(editable);
			unitCombo.setEnabled(editable);
		}

		@Override
		public boolean isEditable() {
			return amountCombo.isEnabled();
		}

		private static boolean isNumber(String text) {
			return text.matches("\\d+");
		}
	}
}
