package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.util.ConfigHelper;

import configdescriptor.EnvironmentPropertiesConfigDescriptor;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The <tt>EnvPropertiesConfigManager</tt> handles environment specific values
 *          for <tt> Environment  Properties </tt> ConfigDescription
 *
 */

public class EnvPropertiesConfigManager {

	public static final String DEFAULT_ACTIVE_ENVIRONMENT_ID = "DEFAULT_ENV";
	public static final String PROPERTY_HAS_ABSOLUTE_VALUE = "PROPERTY_HAS_ABSOLUTE_VALUE";
	/**
	 * Used only by setActiveEnvironment; every other method reads environment data through
	 * EnvPropertiesHolder.
	 */
	private IConfigManager configManager = null;

    public EnvPropertiesConfigManager(IConfigManager configManager){
		// The manager may be stored as null, and that is only a problem if setActiveEnvironment is
		// called later.
		this.configManager = configManager;
		// touching the holder forces its initialization
		EnvPropertiesHolder envHolderInstance = EnvPropertiesHolder.INSTANCE;

    }

	/**
	 * Yields the active environment.
	 *
	 * @return active environment properties config
	 * @throws Exception
	 *             in case any problem in retrieving active environment
	 */
	public Config getActiveEnvironment() throws Exception {
		// Returns the holder's cached config, so the result follows listener updates rather than a
		// fresh database read each call.
		return EnvPropertiesHolder.INSTANCE.getActiveEnvironment();
	}

	/**
	 * Sets the provided environment as active environment.
	 * 
	 * @param envConfig
	 *            Env Properties Config to be marked as active environment
	 * @throws Exception
	 *             in case properties does not have environment support key as
	 *             child.
	 */
	public void setActiveEnvironment(Config envConfig)
			throws Exception {
		try {
			Log
					.info(
							getClass().getName(),
							"setActiveEnvironment",
							"Marking the below Environment Properties Config as active environment : "
									+ envConfig);
			// When the stored configuration node is absent, a config is built from the descriptor
			// instead, so the first activation still has a node to write to and save.
			Config envConfiguration = configManager
					.loadConfig(new ConfigPath(
							"/Environment/Configuration",
							"Configuration"));
			if (envConfiguration == null) {
				ConfigDescription envConfigurationCD = null;
				List<ConfigDescription> cds = new EnvironmentPropertiesConfigDescriptor()
						.getConfigDescriptions();
				// The loop does not break, so if several descriptions share the key, the last one
				// wins.
				for (ConfigDescription cd : cds) {
					if ("/Environment/Configuration".equals(cd.getKey())) {
						envConfigurationCD = cd;
					}
				}
				if (envConfigurationCD == null) {
					throw new Exception(
							"Could not find Environment Properties Config Description! Cannot set Active Environment");
				}
				envConfiguration = ConfigHelper.getDefaultConfig(null,
						envConfigurationCD);
			}
			Config activeEnv = envConfiguration
					.getChild("Active Environment");
			// The descriptor must define an "Active Environment" child; without it nothing can be
			// marked active.
			if (activeEnv == null) {
				throw new Exception(
						"Could not find Active Environment Configuration!");
			}

			// Stores the environment's id, not the config; EnvPropertiesHolder later matches this
			// id against getId of its cached environment configs.
			activeEnv.setValue(envConfig.getId());
			// Saving the configuration node matters because the holder listens for saves of
			// "/Environment/Configuration" and switches its cached active environment when the
			// Active Environment value changes.
			configManager.saveConfig(envConfig, envConfiguration);
			Log
					.info(
							getClass().getName(),
							"setActiveEnvironment",
							"Marked the below Environment Properties Config as Active Environment Successfully : "
									+ envConfig);

		} catch (Exception e) {
			Log.error(getClass().getName(), "setActiveEnvironment",
					"Could not set active environment : " + e.getMessage());
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		}
	}

	/**
	 * Checks all the children of the properties config and modifies the value
	 * based on environment support pattern if any.
	 * 
	 * @param configDescription
	 *            - configdescription of properties.
	 * @param config
	 *            - properties config.
	 * @return properties config with environment modified values
	 * @throws Exception
	 */
	public Config referEnvSupportVariables(
			ConfigDescription configDescription, Config config)
			throws Exception {

		// For example, a default of "host:$$PORT$$" with PORT=8080 in the active environment
		// resolves to "host:8080". A child holding "host:8080" is reset to "host:$$PORT$$" and
		// keeps following the environment, while a child holding "host:9090" is left as it is.
		for (Config childConfig : config.getChildren()) {
			ConfigDescription defaultChild = configDescription.getChild(childConfig
					.getKey());
			if (defaultChild != null
					&& defaultChild.hasEnvironmentSupportPattern()) {
				String[] envKeys = defaultChild.getEnvironmentSupportKeys();
				// Substitution works on the string form, while the original default object is what
				// gets restored when the values match.
				String defaultValue = defaultChild.getDefaultValue()
						.toString();

				// No environment support keys means there is nothing to resolve for this child.
				if (envKeys == null) {
					continue;
				}

				for (String key : envKeys) {

					// $$USER$$ is not resolved here, so such a default only matches a child value
					// that still contains the literal placeholder.
					if (!isIntelligentUserVariable(key)) {
						Config envConfig = EnvPropertiesHolder.INSTANCE.getActiveEnvironment();
						Config envVariable = envConfig.getChild(key);
						// A key missing from the active environment is logged and its placeholder
						// stays in the resolved text, which normally makes the comparison below
						// fail.
						if (envVariable == null) {
							Log
									.error(
											"EnvironmentPropertiesConfigManager",
											"referEnvSupportVariables",
											"Could not find following key in Active Env Properties Config : "
													+ key
													+ ", referred from  : "
													+ config);
							continue;
						}						

						Object envValue = envVariable.getValue();

						// A null environment value is substituted as an empty string.
						if (envValue == null) {
							envValue = new String("");
						}
						defaultValue = defaultValue.replace("$$" + key + "$$",
								envValue.toString());
					}
				}

				// String.equals is used, so a child whose value is not a String never matches and
				// is never reset.
				if ((defaultValue).equals(childConfig.getValue())) {
					childConfig.setValue(defaultChild.getDefaultValue());
				}
			}
		}

		return config;
	}

	/**
	 * Only direct children are processed. Each resolved child is flagged with
	 * PROPERTY_HAS_ABSOLUTE_VALUE; its value becomes null when getEnvConfiguredValue returns null
	 * (no active environment or a decrypt failure).
	 */
	public Config populateEnvironmentConfiguredProperties(Config effectiveConfig, String userorGroupName) throws Exception {
		if (effectiveConfig==null) return null;
		for(Config child : effectiveConfig.getChildren()) {
			if (child.hasEnvironmentSupportPattern()) {
				String childValue = getEnvConfiguredValue(child.getValue().toString(), userorGroupName);
				child.setValue(childValue);
				child.addAttribute(PROPERTY_HAS_ABSOLUTE_VALUE, true);
			}
		}
		return effectiveConfig;
	}

	/**
	 * Populate the environment specific value of the dynamic variable found
	 * within in value passed as argument. Value like "$$BASKET_SERVER_PORT$$"
	 * is dynamic variable and is replaced with actual value retrieved from
	 * active environment. If "$$USER$$" is found within the value, it is
	 * replaced with actual User's name if passed.
	 * 
	 * @param value
	 *            - value to be replaced
	 * @param userName
	 *            - optional parameter, may be <code>null</code>.
	 * @return environment specific value or same value if no evironment support
	 *         variable (i.e. dynamic variable) is found
	 */
	public String getEnvConfiguredValue(final String value) {
		// With no user name, any $$USER$$ placeholder is left in the result.
		return getEnvConfiguredValue(value, null);
	}

	public String getEnvConfiguredValue(String value,
			String userName) {
		// For example, "$$HOST$$:$$PORT$$" with HOST=h1 and PORT=8080 becomes "h1:8080". Keys are
		// taken from text between paired "$$" delimiters, and a null value yields null.
		String newValue=value;
		Config envConfig = null;

		try {
			envConfig = EnvPropertiesHolder.INSTANCE.getActiveEnvironment();
		} catch (Exception e1) {
			Log
					.notice(
							getClass().getName(),
							"getEnvConfiguredValue",
							"Exception while trying to retrive active enviornment config , reason : "
									+ e1.getMessage());
		}
		if (envConfig == null) {
			// Returns null whenever there is no active environment, even for text without
			// placeholders; isEqual falls back to the raw text in that case.
			return null;
		}
		String[] envKeys = StringUtils.substringsBetween(newValue, "$$", "$$");

		if (envKeys == null) {
			return newValue;
		}

		for (String key : envKeys) {
			// Replaces every $$USER$$ occurrence at once, and only when a user name was given.
			if (isIntelligentUserVariable(key)) {
				if (userName != null) {
					newValue = newValue.replace(
							"$$USER$$", userName);
				}
				continue;
			}
			Config envVariable = envConfig.getChild(key);
			// Keys unknown to the active environment stay as literal placeholders.
			if (envVariable == null) {
				continue;
			}
			Object envValue = envVariable.getValue();

			if (envValue == null) {
				envValue = new String("");
			}
			if (StringUtils.isNotEmpty(envValue.toString()) && isEnvironmentPropertyObfuscated(key)) {
				try {				
					envValue = ConfigHelper.decrypt(envValue.toString());					
				} catch (Exception e) {
					String msg = "Exception occurred while trying to decrypt " + key
					+ " property";
					// The listed process types log the failure at error level with the stack
					// trace, and other processes log a notice. Either way the method returns null,
					// discarding substitutions already made.
					if (AldavioProcess.getInstance().isAppServer() ||
							AldavioProcess.getInstance().isBasketServer() ||
							AldavioProcess.getInstance().isClient() ||
							AldavioProcess.getInstance().isTradeMonitor() ||
							AldavioProcess.getInstance().isStrategyServer() ||
							AldavioProcess.getInstance().isFaceLessClient()) {
						Log.error(getClass().getName(), "getEnvConfiguredValue", msg, e);
					} else {
						Log.notice(getClass().getName(), "getEnvConfiguredValue", "Cannot decrypt " + key + "propery");
					}
					return null;
				}
			}
			// String.replace replaces every occurrence, so a key repeated in the text is handled
			// on its first pass and later passes for it do nothing.
			newValue = newValue
					.replace("$$" + key + "$$", envValue.toString());
		}

		return newValue;
	}

	/**
	 * Two nulls are equal, and one null equals an empty string, so (null, "") is true and (null,
	 * "x") is false. Both values are otherwise compared after resolution, for example "8080"
	 * against "$$PORT$$" with PORT=8080 gives true.
	 */
	public boolean isEqual(Object value, Object defaultValue, Class<?> type) {
		if (value == null && defaultValue == null) {
			return true;
		}
		if (value == null || defaultValue == null) {
			if ((value != null && value.toString().isEmpty())
					|| (defaultValue != null && defaultValue.toString()
							.isEmpty())) {
				return true;
			}
			return false;
		}
        String value1 = value.toString();
		String value2= defaultValue.toString();
		// The pattern needs two "$$" markers anywhere in the text. Unresolvable text (null from
		// getEnvConfiguredValue) is compared as written.
		if (value1.matches(".*\\$\\$.*\\$\\$.*")) {
			value1 = StringUtils.defaultString(getEnvConfiguredValue(value1), value1);
		}
		if (value2.matches(".*\\$\\$.*\\$\\$.*")) {
			value2 = StringUtils.defaultString(getEnvConfiguredValue(value2), value2);
		}
		// primitiveToWrapper lets boolean.class as well as Boolean.class choose the
		// PropertyFile.isTrue comparison, so differing spellings that isTrue reads the same way
		// compare equal.
		if (type != null
				&& Boolean.class.isAssignableFrom(ClassUtils
						.primitiveToWrapper(type))) {
			boolean boolValue1 = PropertyFile
					.isTrue(value1);
			boolean boolValue2 = PropertyFile
					.isTrue(value2);

			return (boolValue1 == boolValue2);
		} else {
			return value1.equals(value2);
		}
	}

	/**
	 * Yields the active environment.
	 * 
	 * @return active environment properties config, or <code>null</code> if it
	 *         cannot be retrieved
	 */
	public static Config getActiveEnvironmentFromConfigCollection() {
		// Two lookups in the in-memory config collection: the configuration node, then the
		// "/Environment" instance named by its Active Environment value. Any failure is logged and
		// turned into null, so this method never throws.
		try {
			Log
					.info("EnvPropertiesConfigManager",
							"getActiveEnvironmentFromConfigCollection",
							"Retrieving Active Environment properties Config");
			Config envConfiguration = ConfigCollectionManager.getInstance()
					.getConfigCollection().lookupByConfigPath(
							new ConfigPath(
									"/Environment/Configuration",
									"Configuration"));
			if (envConfiguration == null) {
				Log.info("EnvPropertiesConfigManager", "getActiveEnvironment",
						"Active Environment Configuration not found!");

				return null;
			}

			Object activeEnvValue = envConfiguration
					.getValue("Active Environment");
			if (activeEnvValue == null) {
				return null;
			}
			Config activeEnvironmentConfig = ConfigCollectionManager
					.getInstance()
					.getConfigCollection()
					.lookupByConfigPath(
							new ConfigPath("/Environment", activeEnvValue
									.toString()));
			Log
					.info("EnvPropertiesConfigManager", "getActiveEnvironment",
							"Retrieved Active Environment properties Config : "
									+ activeEnvironmentConfig);
			return activeEnvironmentConfig;
		} catch (Exception e) {
			Log.error("EnvPropertiesConfigManager", "getActiveEnvironment",
					"Cannot retrieve Active Environment : " + e);
		}

		return null;
	}

	/**
	 * Equivalent to key.equals("USER"); a null key becomes "$$null$$" and gives false.
	 */
	public static boolean isIntelligentUserVariable(String key) {
		return "$$USER$$".equals("$$" + key + "$$");
	}

	
	private boolean isEnvironmentPropertyObfuscated(String property)
	{
			
		if (StringUtils.isEmpty(property)) {
			return false;
		}

		EnvironmentPropertiesConfigDescriptor.OBFUSCATED_PROPERTIES[] obfusProperties = EnvironmentPropertiesConfigDescriptor.OBFUSCATED_PROPERTIES
				.values();
		for (EnvironmentPropertiesConfigDescriptor.OBFUSCATED_PROPERTIES obfusProperty : obfusProperties) {
			if (property.equals(obfusProperty.getKey())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Expects the database user in args[0] and the password in args[1]. It sets up PropertyFile in
	 * server mode, builds a manager through the factory and prints one isEqual result.
	 */
	public static void main(String[] args) {
		try {
			PropertyFile.getInstance().init(new Properties());
			PropertyFile.getInstance().setIsServer(true);
			System.setProperty("DB_URL", "jdbc:oracle:thin:@localhost:1521:PTS");
			System.setProperty("DB_User", args[0]);
			System.setProperty("DB_Password", args[1]);
			IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
			IConfigManager configmanager = factory.getConfigManager("jdbc:oracle:thin:@localhost:1521:PTS", args[0], args[1]);
			EnvPropertiesConfigManager manager = new EnvPropertiesConfigManager(configmanager);
			boolean val = manager.isEqual("2150","$$BASKET_SERVER_PORT$$",String.class);
			System.out.println(val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
