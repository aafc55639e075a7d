/*
 * Migrates property sets stored as serialized preferences in the CONFIG table into Config trees: a
 * global Config for each of the client, server, trademonitor and appserver descriptions, per-user
 * client Configs, and group Configs built from property sets not linked to any non-GLOBAL user.
 * migratePropertiesToConfigParadigm drives the work. init loads the descriptions, the active
 * environment, the existing property sets and, when unassigned sets exist, the existing groups.
 * Then globals, user Configs and group Configs are built, environment variables are referred,
 * everything is saved and an XML backup is written. The steps share instance fields, so they
 * depend on this order; for example, user and group Configs are compared against the globals built
 * before them.
 */
package com.aldavio.configuration.migration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.indigo.utils.properties.IConfigUtil;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.config.ConfigInfo;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.EnvPropertiesConfigManager;
import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.importexport.ConfigImportExportUtility;
import com.aldavio.library.util.OneToManyMap;

import configdescriptor.GroupsConfigDescriptor;
import configdescriptor.UserGroupsConfigDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.StopWatch;

public class PropertiesMigrationManager implements IConfigMigrationManager
{
    /**
     * Loads and saves Configs, and is handed to the environment manager and to the import/export
     * utility used for the backup.
     */
    private IConfigManager configManager;
    /**
     * Loads preference beans by type and user, and supplies the database URL and credentials used
     * for the direct JDBC query.
     */
    private IConfigUtil configUtil;
    /**
     * User id mapped to the client properties decoded from that user's "user" bean. Its size is
     * the user count used by the frequency checks.
     */
    private Map<String, Properties> clientUserPropertiesMap = new HashMap<>();
    /**
     * CONFIG NAME mapped to the distinct property sets of rows not linked to a non-GLOBAL user.
     * The name later selects the target type ("user", "server", "appserver" or "trademonitor").
     * Because the values are HashSets of Properties, which compare by content, identical sets
     * under one name collapse into one.
     */
    private Map<String, Set<Properties>> unassignedPropertiesMap = new HashMap<>();

    /**
     * Raw property sets for the three server-side descriptions. A set stays null when its load
     * fails, and createGlobalConfig then returns the plain default global.
     */
    private Properties appserverProperties;
    private Properties trademonitorProperties;
    private Properties serverProperties;

    /**
     * Filled reflectively by loadPropertiesConfigDescriptions. Any of them can stay null, because
     * lookup failures are only logged.
     */
    private ConfigDescription appserverCD;
    private ConfigDescription trademonitorCD;
    private ConfigDescription serverCD;
    private ConfigDescription clientCD;

    /**
     * Globals built by createGlobalConfigs. User and group Configs are reduced to the values that
     * differ from them.
     */
    private Config clientGlobal;
    private Config serverGlobal;
    private Config trademonitorGlobal;
    private Config appserverGlobal;
    /**
     * Active environment. Its SERVER_ROOT value locates the backup directory, and
     * referEnvVariables runs only when it is set.
     */
    private Config environmentConfig;

    /**
     * Property name mapped to (value mapped to the users holding it). For example, u1 and u2 with
     * X=true and u3 with X=false give {X: {true: {u1,u2}, false: {u3}}}. It is built only in
     * intelligent mode and stays null otherwise.
     */
    private HashMap<String, Map<Object, FrequencyInfo>> userPropertiesFrequencyMap;

    /**
     * Output Configs per target type, filled by createUserConfigs and createGroupConfigs, then
     * saved and backed up.
     */
    private Set<Config> clientPropertiesUserConfigs;
    private Set<Config> clientPropertiesGroupConfigs;
    private Set<Config> serverPropertiesGroupConfigs;
    private Set<Config> appserverPropertiesGroupConfigs;
    private Set<Config> tmPropertiesGroupConfigs;

    /**
     * Groups read from "/Groups", loaded only when unassigned property sets exist. Names missing
     * from here get a default group Config in newGroupConfigs, built from groupsConfigDescription.
     */
    private Set<Config> existingGroupConfigs = new HashSet<>();
    private Set<Config> newGroupConfigs = new HashSet<>();
    private ConfigDescription groupsConfigDescription;
    /**
     * Created in init. Provides the active environment, type-aware value equality and the
     * referencing of environment variables.
     */
    private EnvPropertiesConfigManager envPropertiesManager;

    /**
     * Chooses between keeping only values that differ from the globals (true) and copying every
     * property (false).
     */
    private boolean intelligentMigration = false;

    /**
     * Wires the collaborators from the factory singletons.
     */
    public PropertiesMigrationManager() throws Exception
    {
        this(ConfigManagerFactory.getInstance().getConfigManager(), ConfigUtilFactory.getInstance());
    }

    /**
     * Only stores the collaborators. Nothing is loaded until migratePropertiesToConfigParadigm
     * calls init.
     */
    public PropertiesMigrationManager(IConfigManager configManager, IConfigUtil configUtil) throws Exception
    {
        this.configManager = configManager;
        this.configUtil = configUtil;
    }

    /**
     * Prepares all state for the build steps. The environment manager must exist before the active
     * environment is read, and the descriptions are loaded before anything that interprets
     * properties.
     */
    private void init() throws Exception
    {
        Log.info(getClass().getName(), "init", "Initializing Properties Config Manager");
        StopWatch sw = new StopWatch();
        sw.start();
        envPropertiesManager = new EnvPropertiesConfigManager(configManager);
        // Boolean.valueOf yields true only for "true", ignoring case. Any other value of the
        // system property, or the default when it is unset, is read through this rule.
        intelligentMigration = Boolean.valueOf(System.getProperty(ConfigConstants.SYSTEM_PROPERTY.USE_INTELLIGENT_PROPERTY_MIGRATION.getValue(),
            ConfigConstants.SYSTEM_PROPERTY.USE_INTELLIGENT_PROPERTY_MIGRATION.getDefaultValue()));
        loadPropertiesConfigDescriptions();
        loadEnvironmentPropertiesConfig();
        loadExistingProperties();
        loadUnassignedProperties();
        // When no unassigned sets exist, createGroupConfigs iterates nothing. In that case the
        // group description and the existing groups are never needed.
        if (!unassignedPropertiesMap.isEmpty())
        {
            loadExistingGroupConfigs();
        }
        sw.stop();
        Log.info(getClass().getName(), "init", "Initialized Properties Config Manager Successfully. Time taken : " + sw.getTime() + " milli secs");
    }

    @Override
    public void migratePropertiesToConfigParadigm() throws Exception
    {
        try
        {
            init();
            Log.info(getClass().getName(), "performMigration", "Starting Properties Migration to Config Paradigm");
            StopWatch sw = new StopWatch();
            sw.start();
            // Globals come first, because createUserConfig and createGroupConfig compare against
            // them. The client global also builds the frequency map that createUserConfig reads.
            createGlobalConfigs();
            createUserConfigs();
            createGroupConfigs();
            referEnvVariables();
            // Saving precedes the backup, so the XML file holds the same Configs that were
            // persisted.
            savePropertiesConfigsObjects();
            backUpPropertiesConfigs();
            sw.stop();
            Log.info(getClass().getName(), "performMigration", "Properties Migration to Config Paradigm completed successfully. Time taken : " + sw.getTime() + " milli secs");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "performMigration", "Could not perform migration : " + e.getMessage());
            Log.logException(5, e);
            throw e;
        }
    }

    /**
     * Lookup failures do not stop init. They are logged, and the affected description stays null;
     * later steps check clientCD, serverCD, appserverCD and trademonitorCD for null before filing
     * configs under them.
     */
    private void loadPropertiesConfigDescriptions()
    {
        Log.info(getClass().getName(), "loadPropertiesConfigDescriptions", "Loading properties Config Descriptions");
        try
        {
            appserverCD = getConfigDescriptionByName("configdescriptor.AppserverPropertiesConfigDescriptor");
            trademonitorCD = getConfigDescriptionByName("configdescriptor.TradeMonitorPropertiesConfigDescriptor");
            serverCD = getConfigDescriptionByName("configdescriptor.ServerPropertiesConfigDescriptor");
            clientCD = getConfigDescriptionByName("configdescriptor.ClientPropertiesConfigDescriptor");
        } catch (Throwable e)
        {
            Log.error(getClass().getName(), "loadPropertiesConfigDescriptions", "Could not find Properties Config Descriptions. Please make sure all the Config Descriptions are loaded reflectively");
        }
        // This check also runs after the catch, so a failed lookup is logged twice. The success
        // message appears only when all four descriptions were found.
        if (appserverCD == null || trademonitorCD == null || serverCD == null || clientCD == null)
            Log.error(getClass().getName(), "loadPropertiesConfigDescriptions", "Could not find Properties Config Descriptions. Please make sure all the Config Descriptions are loaded reflectively");
        else
            Log.info(getClass().getName(), "loadPropertiesConfigDescriptions", "Loaded properties Config Descriptions successfully");
    }

    /**
     * Loads the descriptor class by name, instantiates it through its no-argument constructor,
     * calls its getConfigDescriptions reflectively and returns the first element. An empty list
     * throws IndexOutOfBoundsException, which the caller catches as a Throwable.
     */
    private ConfigDescription getConfigDescriptionByName(String loadedClassPath) throws Exception
    {
        Class propertiesClass = getClassByClassPath(loadedClassPath);
        Object propertiesClassInstance = propertiesClass.newInstance();
        Method propertiesClassMethod = propertiesClass.getMethod("getConfigDescriptions", null);
        @SuppressWarnings("unchecked")
        List<ConfigDescription> configDescriptionList = (List<ConfigDescription>) propertiesClassMethod.invoke(propertiesClassInstance, null);
        return configDescriptionList.get(0);
    }

    private Class getClassByClassPath(String loadedClassPath) throws Exception
    {
        return Class.forName(loadedClassPath);
    }

    /**
     * A missing active environment is fatal and is rethrown to abort the migration, because the
     * backup path and the environment references depend on it.
     */
    private void loadEnvironmentPropertiesConfig() throws Exception
    {
        try
        {
            Log.info(getClass().getName(), "loadEnvironmentPropertiesConfig", "Loading Active environment Properties config");
            environmentConfig = envPropertiesManager.getActiveEnvironment();
            if (environmentConfig == null)
                throw new Exception("Active Environment not found.\n Please configure Environment & mark it as active to proceed with the migration");
            Log.info(getClass().getName(), "loadEnvironmentPropertiesConfig", "Loaded Active environment Properties config succesfully");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "loadEnvironmentPropertiesConfig", "Could not load environment Config : " + e);
            throw e;
        }
    }

    /**
     * The four loads are independent. A failure only logs, leaving that Properties field null, or
     * leaving the user map with whatever was added before the failure.
     */
    private void loadExistingProperties() throws Exception
    {
        try
        {
            Log.info(getClass().getName(), "loadExistingProperties", "Loading existing Properties for appserver from Config Table");
            // Expects exactly one "properties" bean owned by the "appserver" user; zero or several
            // throw.
            ConfigUtil.UserConfigBean appserverPropertiesBean = getUserConfigBean("properties", "appserver");
            appserverProperties = getProperties(appserverPropertiesBean.getData());
            Log.info(getClass().getName(), "loadExistingProperties", "Loaded existing Properties for appserver from Config Table successfully");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "retrieveExistingProperties", "Could not retreive appserver Properties from Config Table : " + e);
        }
        try
        {
            Log.info(getClass().getName(), "loadExistingProperties", "Loading existing Properties for trademonitor from Config Table");
            ConfigUtil.UserConfigBean tradeMonitorPropertiesBean = getUserConfigBean("properties", "trademonitor");
            trademonitorProperties = getProperties(tradeMonitorPropertiesBean.getData());
            Log.info(getClass().getName(), "loadExistingProperties", "Loaded existing Properties for trademonitor from Config Table successfully");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "retrieveExistingProperties", "Could not retreive trade monitor Properties from Config Table : " + e);
        }
        try
        {
            Log.info(getClass().getName(), "loadExistingProperties", "Loading existing Properties for server from Config Table");
            ConfigUtil.UserConfigBean serverPropertiesBean = getUserConfigBean("properties", "server");
            serverProperties = getProperties(serverPropertiesBean.getData());
            Log.info(getClass().getName(), "loadExistingProperties", "Loaded existing Properties for server from Config Table successfully");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "retrieveExistingProperties", "Could not retreive basket server Properties from Config Table : " + e);
        }
        try
        {
            Log.info(getClass().getName(), "loadExistingProperties", "Loading existing user Properties from Config Table");
            List<ConfigInfo> configInfoList = new ArrayList<>();
            configInfoList.add(new ConfigInfo("properties", new String[] { "user" }));
            // The null user loads the "user" beans of every owner. Each is keyed by its owning
            // user id, so a second bean for the same user replaces the first.
            List<ConfigUtil.UserConfigBean> assignedClientPropertiesConfigBeans = configUtil.loadObjects(configInfoList, null);
            for (ConfigUtil.UserConfigBean bean : assignedClientPropertiesConfigBeans)
            {
                Properties properties = getProperties(bean.getData());
                clientUserPropertiesMap.put(bean.getUserId(), properties);
            }
            Log.info(getClass().getName(), "loadExistingProperties", "Loaded existing user Properties from Config Table successfully");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "retrieveExistingProperties", "Could not retreive user(Client) Properties from Config Table : " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private ConfigUtil.UserConfigBean getUserConfigBean(String type, String user) throws Exception
    {
        List<ConfigInfo> configInfoList = new ArrayList<>();
        configInfoList.add(new ConfigInfo(type, new String[] { user }));
        List<ConfigUtil.UserConfigBean> configBeans = configUtil.loadObjects(configInfoList, user);
        if (configBeans.isEmpty())
            throw new Exception("Could not find Properties for " + user + " user.");
        if (configBeans.size() > 1)
            throw new Exception("Found more than one set of Properties for " + user + " user.");
        return configBeans.get(0);
    }

    /**
     * Unlike loadExistingProperties, a failure here is fatal: it is wrapped in a RuntimeException
     * and aborts init.
     */
    private void loadUnassignedProperties()
    {
        Log.info(getClass().getName(), "loadUnassignedProperties", "Loading unassigned Properties from Config Table");
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = getConnection();
            stmt = conn.createStatement();
            // LIKE without wildcards acts as an equality match. Rows linked only to GLOBAL, or to
            // no user at all, are treated as unassigned.
            String query = "SELECT NAME, DATA FROM CONFIG WHERE TYPE LIKE 'properties' AND ID NOT IN (SELECT CONFIGID FROM USERXCONFIGTBL WHERE USERID NOT LIKE 'GLOBAL')";
            rs = stmt.executeQuery(query);
            while (rs.next())
            {
                String name = rs.getString("NAME");
                Clob clob = rs.getClob("DATA");
                Properties properties = getProperties(getClobAsString(clob));
                // Groups rows by NAME. The set removes rows whose decoded properties are
                // identical.
                Set<Properties> unassignedPropertiesSet = unassignedPropertiesMap.get(name);
                if (unassignedPropertiesSet == null)
                {
                    unassignedPropertiesSet = new HashSet<>();
                    unassignedPropertiesMap.put(name, unassignedPropertiesSet);
                }
                unassignedPropertiesSet.add(properties);
            }
            Log.info(getClass().getName(), "loadUnassignedProperties", "Loaded unassigned Properties from Config Table successfully");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "loadUnassignedProperties", "Could not load unassigned Properties from Config Table : " + e);
            Log.logException(5, e);
            throw new RuntimeException(e);
        } finally
        {
            try
            {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e)
            {
                Log.logException(5, e);
            }
            try
            {
                if (rs != null)
                    rs.close();
            } catch (Exception e)
            {
                Log.logException(5, e);
            }
            try
            {
                if (conn != null)
                    conn.close();
            } catch (Exception e)
            {
                Log.logException(5, e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Properties getProperties(String data) throws SQLException, BackingStoreException, IOException, InvalidPreferencesFormatException
    {
        Properties props = new Properties();
        if (data != null && data.length() > 0)
        {
            // Import data into preferences

            // Clear all contents in preference
            IConfigUtil.CONFIG_PREFERENCES.clear();
            IConfigUtil.CONFIG_PREFERENCES.flush();

            // import settings
            Preferences.importPreferences(new ByteArrayInputStream(data.getBytes()));
            String[] keys = IConfigUtil.CONFIG_PREFERENCES.keys();
            for (int i = 0; i < keys.length; i++)
            {
                // The empty-string default only applies if a key vanishes between keys() and
                // get().
                props.put(keys[i], IConfigUtil.CONFIG_PREFERENCES.get(keys[i], ""));
            }
        }
        return props;
    }

    /**
     * Reads the character stream in 32768-character chunks until read returns -1. Each chunk is
     * appended by its actual length, so a partly filled last buffer adds no stale characters.
     */
    private String getClobAsString(Clob clob) throws SQLException, IOException
    {
        StringBuffer clobStringBuffer = new StringBuffer();

        Reader reader = clob.getCharacterStream();
        char[] buffer = new char[32768];
        int length = 0;
        while ((length = reader.read(buffer)) >= 0)
            clobStringBuffer.append(buffer, 0, length);

        reader.close();

        return clobStringBuffer.toString();
    }

    /**
     * Builds an Oracle data source from the URL, user and password held by configUtil. Errors are
     * logged and null is returned, so the caller fails when it first uses the connection.
     */
    private Connection getConnection()
    {
        Connection con = null;
        try
        {
            OracleDataSource dataSource = new OracleDataSource();
            dataSource.setURL(configUtil.getUserDB());
            dataSource.setUser(configUtil.getUserDBUsr());
            dataSource.setPassword(configUtil.getUserDBPwd());
            con = dataSource.getConnection();
        } catch (Exception e)
        {
            Log.error(this.getClass().getName(), "getConnection", "Failed retrieving dataSource connection : " + e.getMessage());
        }

        return con;
    }

    /**
     * Rebuilds the map from scratch, one pass over every user's properties. Null values are
     * skipped, and keys are stored by their string form.
     */
    private void populateUserPropertiesFrequencyMap()
    {
        userPropertiesFrequencyMap = new HashMap<>();
        for (Entry<String, Properties> entry : clientUserPropertiesMap.entrySet())
        {
            String userName = entry.getKey();
            Properties userProperties = entry.getValue();
            for (Entry<Object, Object> property : userProperties.entrySet())
            {
                String propertyName = property.getKey().toString();
                Object value = property.getValue();
                if (value == null)
                    continue; // end of current iteration
                Map<Object, FrequencyInfo> valueOccurancesMap = userPropertiesFrequencyMap.get(propertyName); // <true, {user, m, p}>
                if (valueOccurancesMap == null)
                    valueOccurancesMap = new HashMap<>();
                FrequencyInfo info = valueOccurancesMap.get(value); // {user, m, p}
                if (info == null)
                    info = new FrequencyInfo();
                info.addUser(userName);
                valueOccurancesMap.put(value, info); // <true, {user}>
                userPropertiesFrequencyMap.put(propertyName, valueOccurancesMap); // <DOCAS_SSL_CERT_SETTINGS, <true, {user}...>>
            }
        }
    }

    /**
     * Only the client step is guarded. Its failure is logged, and clientGlobal keeps whatever was
     * assigned before the failure. The server, trademonitor and appserver steps run regardless and
     * are not caught here.
     */
    private void createGlobalConfigs()
    {
        Log.info(getClass().getName(), "performMigration", "Creating Global Configs for all Properties Config Descriptions");
        // client
        try
        {
            createClientGlobalProperties();
        } catch (Throwable t)
        {
            Log.error(getClass().getName(), "createGlobalConfigs", "Could not create Config Object for Client : " + t);
        }

        // server
        serverGlobal = createGlobalConfig(serverCD, serverProperties);

        // TM
        trademonitorGlobal = createGlobalConfig(trademonitorCD, trademonitorProperties);

        // appserver
        appserverGlobal = createGlobalConfig(appserverCD, appserverProperties);
    }

    /**
     * Starts from the default client global. In intelligent mode the frequency map is built once,
     * and values shared by the users are lifted into the global. Passing false means a required
     * property takes the most frequent value even when the users disagree.
     */
    private void createClientGlobalProperties() throws Exception
    {
        clientGlobal = GlobalPropertiesManager.getDefaultGlobalConfig(clientCD);
        if (intelligentMigration && userPropertiesFrequencyMap == null)
        {
            populateUserPropertiesFrequencyMap();
            updateGlobalProperties(clientGlobal, clientCD, userPropertiesFrequencyMap, envPropertiesManager, clientUserPropertiesMap.size(), false);
        }
    }

    public static void updateGlobalProperties(Config clientGlobal, ConfigDescription clientCD, Map<String, Map<Object, FrequencyInfo>> userPropertiesFrequencyMap, EnvPropertiesConfigManager envPropertiesManager,
        int numberOfUsers, boolean updateGlobalOnlyForCommonalities)
    {
        Config defaultClientConfig = ConfigHelper.getDefaultConfig(null, clientCD);
        for (Entry<String, Map<Object, FrequencyInfo>> entry : userPropertiesFrequencyMap.entrySet())
        {
            String key = entry.getKey();
            Map<Object, FrequencyInfo> valueOccurancesMap = entry.getValue(); // {{true>{user, m, p}}}
            ConfigDescription childDescription = clientCD.getChild(key);
            // With the commonalities flag, a property is only considered when all users hold the
            // same single value.
            if (updateGlobalOnlyForCommonalities && !isCommonAcrossAllUsers(valueOccurancesMap, numberOfUsers))
                continue;
            if (childDescription != null)
            {
                if (childDescription.isRequired())
                {
                    Object globalValue = getGlobalValue(valueOccurancesMap); // {true, {user, m, p}}
                    if (globalValue == null)
                        continue; // end of current iteration
                    // Assumes the default global already holds a child for each required key, and
                    // writes into it.
                    Config childConfig = clientGlobal.getChild(key);
                    setConfigValue(childDescription, childConfig, globalValue);
                } else
                {
                    if (!isAvailableInAllUsers(valueOccurancesMap, numberOfUsers))
                        continue;
                    Object globalValue = getGlobalValue(valueOccurancesMap); // {true, {user, m, p}}
                    if (globalValue == null)
                        continue; // end of current iteration

                    // The child comes from a fresh default config, so it carries the description's
                    // metadata before the value is set into it.
                    Config childConfig = defaultClientConfig.getChild(key);
                    if (envPropertiesManager.isEqual(globalValue, childConfig.getValue(), childDescription.getType()))
                        // If the global value is the same as default value , no need to move global. Ignore
                        continue; // end of current iteration

                    // Removes any existing entry first, so the global holds exactly one child for
                    // this key.
                    if (clientGlobal.getChild(key) != null)
                        clientGlobal.removeChild(key);
                    setConfigValue(childDescription, childConfig, globalValue);
                    clientGlobal.addChild(childConfig);
                }
            } else
            {
                Config udf = getUserDefinedFieldConfig(numberOfUsers, valueOccurancesMap);
                if (udf == null)
                    continue; // end of current iteration
                udf.setKey(key);
                // Removes before adding, so the user-defined entry replaces any child with the
                // same key.
                clientGlobal.removeChild(key);
                clientGlobal.addChild(udf);
            }
        }
    }

    private Config createGlobalConfig(ConfigDescription configDescription, Properties properties)
    {
        Config defaultConfig = ConfigHelper.getDefaultConfig(null, configDescription);
        Config globalConfig = GlobalPropertiesManager.getDefaultGlobalConfig(configDescription);
        if (properties == null)
            return globalConfig;
        for (Entry<Object, Object> entry : properties.entrySet())
        { // branch_cancel_order, true/false
            Object value = entry.getValue();
            String key = entry.getKey().toString();
            ConfigDescription childConfigDescription = configDescription.getChild(key.toString());
            if (childConfigDescription != null)
            { // described property
                if (childConfigDescription.isRequired())
                    setConfigValue(childConfigDescription, globalConfig.getChild(key.toString()), value);
                else
                {
                    Object defaultValue = childConfigDescription.getDefaultValue();
                    if (!envPropertiesManager.isEqual(value, defaultValue, childConfigDescription.getType()))
                    {
                        Config defaultChildConfig = defaultConfig.getChild(key.toString());
                        setConfigValue(childConfigDescription, defaultChildConfig, value);
                        globalConfig.addChild(defaultChildConfig);
                    }
                }
            } else
            { // udf
                Config udf = new Config();
                udf.setKey(key.toString());
                udf.setValue(value);
                udf.setUserDefined(true);
                globalConfig.addChild(udf);
            }
        }
        return globalConfig;
    }

    private void createUserConfigs() throws Exception
    {
        List<ConfigDescription> userConfigDescription = new UserGroupsConfigDescriptor().getConfigDescriptions();
        if (userConfigDescription != null && !userConfigDescription.isEmpty())
            GlobalPropertiesManager.verifyUserConfigs(configManager, userConfigDescription.get(0));
        clientPropertiesUserConfigs = new HashSet<>();
        for (Entry<String, Properties> entry : clientUserPropertiesMap.entrySet())
        {
            String user = entry.getKey().toString();
            Config userConfig = null;
            if (intelligentMigration)
                userConfig = createUserConfig(user);
            else
                userConfig = createConfigWithAllProperties("user", entry.getValue());
            if (userConfig.hasChildren() && clientCD != null)
            {
                // The key is a static field of the client descriptor class, read with get(null).
                Field clientPropertyKeyField = getClassByClassPath("configdescriptor.ClientPropertiesConfigDescriptor").getDeclaredField("CLIENT_PROPERTIES_KEY");
                userConfig.setKey((String) clientPropertyKeyField.get(null));
                userConfig.setId("/Users/" + user);
                clientPropertiesUserConfigs.add(userConfig);
            }
        }
    }

    private void createGroupConfigs() throws Exception
    {
        clientPropertiesGroupConfigs = new HashSet<>();
        serverPropertiesGroupConfigs = new HashSet<>();
        appserverPropertiesGroupConfigs = new HashSet<>();
        tmPropertiesGroupConfigs = new HashSet<>();

        for (Entry<String, Set<Properties>> entry : unassignedPropertiesMap.entrySet())
        {
            for (Properties properties : entry.getValue())
            { // for each unassigned properties
                Config groupConfig = null;
                String key = properties.getProperty("DESCRIPTION");
                if (key != null && !key.isEmpty())
                {
                    String type = entry.getKey();
                    if (intelligentMigration)
                        groupConfig = createGroupConfig(key, type, properties);
                    else
                        groupConfig = createConfigWithAllProperties(type, properties);

                    // An empty config is skipped before its group is registered, so it creates no
                    // new group either.
                    if (!groupConfig.hasChildren())
                        continue;
                    groupConfig.setId("/Groups/" + key);
                    // The CONFIG NAME selects the target bucket and key. With an unknown name or a
                    // null description the config is dropped, but the group name is still
                    // registered below.
                    if (type.equals("user") && clientCD != null)
                    {
                        Field clientPropertyKeyField = getClassByClassPath("configdescriptor.ClientPropertiesConfigDescriptor").getDeclaredField("CLIENT_PROPERTIES_KEY");
                        groupConfig.setKey((String) clientPropertyKeyField.get(null));
                        clientPropertiesGroupConfigs.add(groupConfig);
                    } else if (type.equals("server") && serverCD != null)
                    {
                        Field serverPropertyKeyField = getClassByClassPath("configdescriptor.ServerPropertiesConfigDescriptor").getDeclaredField("SERVER_PROPERTIES_KEY");
                        groupConfig.setKey((String) serverPropertyKeyField.get(null));
                        serverPropertiesGroupConfigs.add(groupConfig);
                    } else if (type.equals("appserver") && appserverCD != null)
                    {
                        Field appserverPropertyKeyField = getClassByClassPath("configdescriptor.AppserverPropertiesConfigDescriptor").getDeclaredField("APPSERVER_PROPERTIES_KEY");
                        groupConfig.setKey((String) appserverPropertyKeyField.get(null));
                        appserverPropertiesGroupConfigs.add(groupConfig);
                    } else if (type.equals("trademonitor") && trademonitorCD != null)
                    {
                        Field tmPropertyKeyField = getClassByClassPath("configdescriptor.TradeMonitorPropertiesConfigDescriptor").getDeclaredField("TM_PROPERTIES_KEY");
                        groupConfig.setKey((String) tmPropertyKeyField.get(null));
                        tmPropertiesGroupConfigs.add(groupConfig);
                    }
                    // Registers the group name, so that a Groups entry is created for it when it
                    // is not among the existing groups.
                    checkAndCreateNewGroupConfig(key);
                } else
                    throw new Exception("'DESCRIPTION' tag not found in one of the Unassigned Client Property. Cannot proceed with migration.");
            }
        }
    }

    private Config createConfigWithAllProperties(String type, Properties properties)
    {
        Config userConfig = new Config();
        if (properties == null)
            return userConfig;
        for (Entry<Object, Object> entry : properties.entrySet())
        {
            Object value = entry.getValue();
            String key = entry.getKey().toString();
            if (value == null)
                continue; // end of current iteration
            ConfigDescription childDescription = null;
            if (type.equals("appserver"))
                childDescription = appserverCD.getChild(key);
            else if (type.equals("server"))
                childDescription = serverCD.getChild(key);
            else if (type.equals("trademonitor"))
                childDescription = trademonitorCD.getChild(key);
            else if (type.equals("user"))
                childDescription = clientCD.getChild(key);
            Config child = new Config();
            child.setKey(key);
            if (childDescription != null)
                setConfigValue(childDescription, child, value);
            else
            {
                child.setValue(value);
                child.setUserDefined(true);
            }
            userConfig.addChild(child);
        }
        return userConfig;
    }

    private Config createUserConfig(String user)
    {
        Config userConfig = new Config();
        for (Entry<String, Map<Object, FrequencyInfo>> entry : userPropertiesFrequencyMap.entrySet())
        { // propertie, {{true, [user, m, p]}, {false, [u2]}};
            Object value = getUserPropertyValue(user, entry.getValue());
            String key = entry.getKey();
            if (value == null)
            {
                Log.error(getClass().getName(), "createUserConfig", "Could not find value for the following key : " + key + ", for the following user : " + user);
                continue;
            }
            ConfigDescription childDescription = clientCD.getChild(key);
            Object globalValue = clientGlobal.getValue(key);
            if (globalValue == null)
            {
                if (childDescription != null)
                    globalValue = childDescription.getDefaultValue();
            }
            if (childDescription != null && envPropertiesManager.isEqual(value, globalValue, childDescription.getType()))
                continue; // If the user value is the same as global value, ignore
            Config child = new Config();
            child.setKey(key);
            if (childDescription != null) // For described property
                setConfigValue(childDescription, child, value);
            else
            { // For udf
                child.setValue(value);
                child.setUserDefined(true);
            }
            userConfig.addChild(child);
        }
        return userConfig;
    }

    private Object getUserPropertyValue(String user, Map<Object, FrequencyInfo> valueMap)
    { // {true ,[user]}
        for (Entry<Object, FrequencyInfo> entry : valueMap.entrySet())
        {
            if (entry.getValue().getUsers().contains(user))
                return entry.getKey();
        }
        return null;
    }

    private Config createGroupConfig(String group, String type, Properties properties)
    {
        Config groupConfig = new Config();

        for (Entry<Object, Object> entry : properties.entrySet())
        {
            Object value = entry.getValue();
            String key = entry.getKey().toString();
            if (value == null)
                continue; // end of current iteration
            ConfigDescription childDescription = null;
            Object globalValue = null;
            if (type.equals("appserver"))
            {
                childDescription = appserverCD.getChild(key);
                globalValue = appserverGlobal.getValue(key);
            } else if (type.equals("server"))
            {
                childDescription = serverCD.getChild(key);
                globalValue = serverGlobal.getValue(key);
            } else if (type.equals("trademonitor"))
            {
                childDescription = trademonitorCD.getChild(key);
                globalValue = trademonitorGlobal.getValue(key);
            } else if (type.equals("user"))
            {
                childDescription = clientCD.getChild(key);
                globalValue = clientGlobal.getValue(key);
            }
            if (globalValue == null)
            {
                if (childDescription != null)
                    globalValue = childDescription.getDefaultValue();
            }
            if (childDescription != null)
            {
                if (envPropertiesManager.isEqual(value, globalValue, childDescription.getType()))
                    continue; // If the user group value is the same as global value, ignore
            }
            Config child = new Config();
            child.setKey(key);
            if (childDescription != null)
                setConfigValue(childDescription, child, value);
            else
            {
                child.setValue(value);
                child.setUserDefined(true);
            }
            groupConfig.addChild(child);
        }
        return groupConfig;
    }

    public static Object getGlobalValue(Map<Object, FrequencyInfo> valueOccurancesMap)
    {
        Object globalValue = null;
        int i = 0;
        for (Entry<Object, FrequencyInfo> entry : valueOccurancesMap.entrySet())
        { // {true>{[user], [user1]}, {false>[user2]}}
            if (i < entry.getValue().getNumberOfUsers())
            {
                i = entry.getValue().getNumberOfUsers();
                globalValue = entry.getKey();
            }
        }
        return globalValue;
    }

    public static void setConfigValue(ConfigDescription childDescription, Config childConfig, Object value)
    {
        Class<?> type = childDescription.getType();
        if (type == null)
        {
            Log.error("PropertiesMigrationManager", "setConfigValue", "Could not find type for the following key : " + childDescription.getKey() + ", for the following Config description : " + childDescription.getParent().getKey());
            childConfig.setValue(value);
        } else
            setConfigValue(type, childConfig, value);
    }

    @SuppressWarnings("rawtypes")
    public static void setConfigValue(Class<?> type, Config childConfig, Object value)
    {
        if (type == null)
            return;
        String strValue = value != null ? value.toString() : "";
        if (value != null && type.equals(value.getClass()))
        {
            childConfig.setValue(value);
            return;
        }
        // Boxing the primitive lets int.class and Integer.class take the same branch.
        Class<?> wrappedType = ClassUtils.primitiveToWrapper(type);
        if (Number.class.isAssignableFrom(wrappedType))
        {
            try
            {
                Number numValue = NumberUtils.createNumber(strValue);
                if (Integer.class.equals(wrappedType))
                    childConfig.setValue(numValue.intValue());
                else if (Double.class.equals(wrappedType))
                    childConfig.setValue(numValue.doubleValue());
                else if (Float.class.equals(wrappedType))
                    childConfig.setValue(numValue.floatValue());
                else if (Long.class.equals(wrappedType))
                    childConfig.setValue(numValue.longValue());
                else
                    childConfig.setValue(numValue);
                return;
            } catch (NumberFormatException e)
            {
                // Ignore .. trying next
            }
        }
        if (Boolean.class.isAssignableFrom(ClassUtils.primitiveToWrapper(type)))
        {
            boolean booleanValue = PropertyFile.isTrue(strValue);
            childConfig.setValue(booleanValue);
            return;
        }
        childConfig.setValue(value);
    }

    public static Config getUserDefinedFieldConfig(int numberOfUsers, Map<Object, FrequencyInfo> valueOccurancesMap)
    {
        if (!isAvailableInAllUsers(valueOccurancesMap, numberOfUsers))
            return null;
        Object value = getGlobalValue(valueOccurancesMap); // {true, {user, m, p}}
        if (value == null)
            return null;
        Config udf = new Config();
        udf.setValue(value);
        udf.setUserDefined(true);
        return udf;
    }

    private void referEnvVariables() throws Exception
    {
        if (environmentConfig == null)
            return;
        for (Config userConfig : clientPropertiesUserConfigs)
        {
            envPropertiesManager.referEnvSupportVariables(clientCD, userConfig);
        }
        envPropertiesManager.referEnvSupportVariables(clientCD, clientGlobal);
        envPropertiesManager.referEnvSupportVariables(serverCD, serverGlobal);
        envPropertiesManager.referEnvSupportVariables(trademonitorCD, trademonitorGlobal);
        envPropertiesManager.referEnvSupportVariables(appserverCD, appserverGlobal);
    }

    private void savePropertiesConfigsObjects() throws Exception
    {
        try
        {
            if (!newGroupConfigs.isEmpty())
                configManager.saveConfig(newGroupConfigs);
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "savePropertiesConfigsObjects", "Could not save Group Config Objects : " + e);
            throw e;
        }
        Set<Config> clientConfigs = new HashSet<>();
        clientConfigs.add(clientGlobal);
        clientConfigs.addAll(clientPropertiesUserConfigs);
        clientConfigs.addAll(clientPropertiesGroupConfigs);
        try
        {
            configManager.saveConfig(clientConfigs);
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "savePropertiesConfigsObjects", "Could not save Client Properties Config Objects  : " + e);
            throw e;
        }
        try
        {
            Set<Config> serverTmAppConfigs = new HashSet<>();
            serverTmAppConfigs.add(serverGlobal);
            serverTmAppConfigs.addAll(serverPropertiesGroupConfigs);
            serverTmAppConfigs.add(appserverGlobal);
            serverTmAppConfigs.addAll(appserverPropertiesGroupConfigs);
            serverTmAppConfigs.add(trademonitorGlobal);
            serverTmAppConfigs.addAll(tmPropertiesGroupConfigs);
            configManager.saveConfig(serverTmAppConfigs);
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "savePropertiesConfigsObjects", "Could not save Properties Config Objects for Server, TradeMonitor, Appserver : " + e);
            throw e;
        }
    }

    private void loadExistingGroupConfigs() throws Exception
    {
        try
        {
            groupsConfigDescription = new GroupsConfigDescriptor().getConfigDescriptions().get(0);
            existingGroupConfigs = configManager.loadConfigs("/Groups");
        } catch (Exception e)
        {
            Log.error(getClass().getName(), "retrieveExistingGroups", "Could not retrieve existing Groups : " + e);
            throw e;
        }
    }

    private void checkAndCreateNewGroupConfig(String id)
    {
        boolean existingGroup = false;
        for (Config existingGroupConfig : existingGroupConfigs)
        {
            if (id.equals(existingGroupConfig.getId()))
                existingGroup = true;
        }
        if (!existingGroup)
        {
            Config newGroup = ConfigHelper.getDefaultConfig(null, groupsConfigDescription);
            newGroup.setId(id);
            newGroupConfigs.add(newGroup);
        }
    }

    private void backUpPropertiesConfigs() throws Exception
    {
        String filePath = getFilePath();
        Log.info(getClass().getName(), "backUpPropertiesConfigs", "Saving back up of Properties Configs to the below location : " + filePath);
        StopWatch sw = new StopWatch();
        sw.start();
        OneToManyMap<String, ExtendedConfig> allConfigsMap = new OneToManyMap<String, ExtendedConfig>();

        // global
        allConfigsMap.put(clientGlobal.getKey(), new ExtendedConfig(clientGlobal, null));
        for (Config userConfig : clientPropertiesUserConfigs)
        {
            // user
            allConfigsMap.put(clientCD.getKey(), new ExtendedConfig(userConfig, null));
        }
        for (Config groupConfig : clientPropertiesGroupConfigs)
        {
            // group
            allConfigsMap.put(clientCD.getKey(), new ExtendedConfig(groupConfig, null));
        }
        for (Config group : newGroupConfigs)
        {
            // new groups
            allConfigsMap.put(group.getKey(), new ExtendedConfig(group, null));
        }

        // server
        allConfigsMap.put(serverGlobal.getKey(), new ExtendedConfig(serverGlobal, null));
        for (Config groupConfig : serverPropertiesGroupConfigs)
        {
            allConfigsMap.put(serverCD.getKey(), new ExtendedConfig(groupConfig, null));
        }

        // trademonitor
        allConfigsMap.put(trademonitorGlobal.getKey(), new ExtendedConfig(trademonitorGlobal, null));
        for (Config groupConfig : tmPropertiesGroupConfigs)
        {
            allConfigsMap.put(trademonitorCD.getKey(), new ExtendedConfig(groupConfig, null));
        }

        // appserver
        allConfigsMap.put(appserverGlobal.getKey(), new ExtendedConfig(appserverGlobal, null));
        for (Config groupConfig : appserverPropertiesGroupConfigs)
        {
            allConfigsMap.put(appserverCD.getKey(), new ExtendedConfig(groupConfig, null));
        }
        ConfigImportExportUtility.getInstance(configManager).writeConfigsToXML(allConfigsMap, filePath, false);
        sw.stop();
        Log.info(getClass().getName(), "backUpPropertiesConfigs", "Saved back up of Properties Configs successfully. Time taken : " + sw.getTime() + " milli secs");
    }

    private String getFilePath()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMMdd_HHmm");
        String targetDir = environmentConfig.getValue("SERVER_ROOT").toString() + "/data/backup/configdescription";
        String filePath = targetDir + "/allPropertiesConfigs" + format.format(calendar.getTime()) + ".xml";

        File targetDirectory = new File(targetDir);
        if (!targetDirectory.exists())
            targetDirectory.mkdirs();
        return filePath;
    }

    private static boolean isAvailableInAllUsers(Map<Object, FrequencyInfo> valueOccurancesMap, int numberOfUsers)
    {
        int usersCount = 0;
        for (FrequencyInfo info : valueOccurancesMap.values())
        { // {true > [user, m, p], false > [ user2]}
            usersCount += info.getNumberOfUsers();
        }
        return usersCount == numberOfUsers;
    }

    private static boolean isCommonAcrossAllUsers(Map<Object, FrequencyInfo> valueOccurancesMap, int numberOfUsers)
    {
        return isAvailableInAllUsers(valueOccurancesMap, numberOfUsers) && valueOccurancesMap.size() == 1;
    }

    public static class FrequencyInfo
    {
        private Set<String> users;

        public FrequencyInfo()
        {
        }

        public void addUser(String user)
        {
            if (users == null)
                users = new HashSet<>();
            users.add(user);
        }

        public Set<String> getUsers()
        {
            return users;
        }

        public int getNumberOfUsers()
        {
            if (users == null)
                return 0;
            return users.size();
        }
    }
}
