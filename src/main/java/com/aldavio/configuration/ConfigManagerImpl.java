/*
 * Stores, loads and assigns configuration objects (Config) held as XML in the CONFIG table of an
 * Oracle database. Loads, saves and deletes go through ConfigUtil or direct JDBC, and user
 * assignment goes through stored procedures in config_description_pkg. Each change (save, delete,
 * rename, assign, unassign) is written to the database first and only then announced. The
 * announcement is a ConfigEvent sent through the shared ConfigNotifier, grouped by description
 * path so listeners get one event per path. Connections come from a DirectDBConnection built in
 * the constructor and are opened and closed per call, while two Oracle ArrayDescriptors are
 * created on first use and cached. At startup populateConfigDescriptions instantiates descriptor
 * classes, fills the inherited description maps, runs optional migrations on a small pool and
 * saves defaults for single-instance descriptions that have nothing stored.
 */
package com.aldavio.configuration;

import com.indigo.events.SystemEventManager;
import com.indigo.neuron.client.StatusInfo;
import com.indigo.sahara.communicator.ZConnection;
import com.indigo.utils.DBEngineEvent;
import com.indigo.utils.DBEngineListener;
import com.indigo.utils.DynamicCompiler;
import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.PropertyFile;
import com.indigo.zclasses.UserProfile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigNotifier;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.providers.displaypath.DisplayPathProviderFactory;
import com.aldavio.configuration.util.ConfigConfigurableProperties;
import com.aldavio.configuration.util.ConfigDescriptorUtil;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.io.ReaderInputStream;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ExceptionCollection;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StringUtils;
import com.aldavio.utils.db.connection.ConnectionDetails;
import com.aldavio.utils.db.connection.DirectDBConnectionUtil;
import com.aldavio.utils.db.connection.IDirectDBConnection;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;

import org.apache.commons.lang.time.StopWatch;
import org.jfree.io.IOUtils;

/**
 * Implements DBEngineListener so that, once registerDBListener has registered it, DB engine status
 * changes reach onDBEngineStatusEvent. The description maps filled in populateConfigDescriptions
 * (descriptorNametoCDMap, keyToCDMap, allConfigDescriptions, descriptorNametoCDList) are inherited
 * from AbstractConfigManager.
 */
public class ConfigManagerImpl extends AbstractConfigManager implements DBEngineListener {
// ---------------------- Constants ----------------------//

	public static final String CONFIG_DESCRIPTOR_PACKAGE = "configdescriptor";

// ------------------------- Variables -------------------------//

	private static final long serialVersionUID = 1L;

	/**
	 * Source of JDBC connections, set once in connect(); getConnection and reconnect both go
	 * through it.
	 */
	private IDirectDBConnection directDBConnection;
	/**
	 * The three connection values are kept so connect() can build ConnectionDetails from them
	 * after the constructor stores them.
	 */
	private String dbURL;
	private String dbUser;
	private String dbPassword;
	/**
	 * Handles load, save and delete of serialized objects in the config store; every load, save
	 * and delete call in this class passes the owner GLOBAL.
	 */
	private ConfigUtil configUtil;

	/**
	 * ArrayDescriptor used while making stored procedure calls
	 */
	private ArrayDescriptor configPathArrayDescriptor;
	/**
	 * Created by the first assignConfigs or unassignConfigs call from that call's connection and
	 * reused afterwards. The config path descriptor above is likewise created by whichever of
	 * getAssignedUsers, assignConfigs or unassignConfigs runs first.
	 */
	private ArrayDescriptor userIDarrayDescriptor;

	/**
	 * Splits the ROLES column in getUsers; for example ADMIN,TRADER becomes a two-element list.
	 */
	public static final String USERINFO_ROLES_VALUE_SEPARATOR = ",";

	/**
	 * Used for event processing
	 */
	private ConfigNotifier configNotifier = new ConfigNotifier();

// ---------------------- Constructors -----------------------//

	/**
	 * Creates a config manager using the trade DB connection properties.
	 *
	 * @throws java.lang.Exception
	 */
	public ConfigManagerImpl() throws Exception {
		// Reads URL, user and password from PropertyFile under TradeDB, TradeDBUsr and TradeDBPwd
		// and delegates to the three-argument constructor.
		this(
				PropertyFile.getInstance().getProperty("TradeDB"),
				PropertyFile.getInstance().getProperty("TradeDBUsr"),
				PropertyFile.getInstance().getProperty("TradeDBPwd"));
	}

	/**
	 * Creates a config manager connected to the given database.
	 */
	public ConfigManagerImpl(String dbURL, String dbUser, String dbPassword) throws Exception {
		this.dbURL = dbURL;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;

		// configUtil gets the same credentials as the direct connection. connect() then opens and
		// closes one connection, so an unreachable database makes the constructor throw.
		configUtil = ConfigUtil.getInstance(dbURL, dbUser, dbPassword);
		connect();
	}

// ---------------------- Public Methods ----------------------//

	/**
	 * Register the configmanager impl with the system event manager
	 * Only the servers (i.e, processcode - basket, strategy & app)
	 * needs to register a DBEngineListener.
	 */
	public void registerDBListener() {
		// Only basket, strategy and app server processes register. On any other process code the
		// call does nothing, so DB status events never reach this instance there.
		AldavioProcess.ProcessCode processCode = AldavioProcess.getInstance().getProcessCode();

		if (processCode == AldavioProcess.ProcessCode.BASKET_SERVER
				|| processCode == AldavioProcess.ProcessCode.STRATEGY_SERVER
				|| processCode == AldavioProcess.ProcessCode.APP_SERVER) {
			Log.info(getClass().getName(), "registerDBListener", "Registering DB listener on server");
			SystemEventManager.getInstance().registerDBEngineListener(this);
		}
	}

	public void unregisterDBListener() {
		// Uses the same process check as registerDBListener, so close() on a non-server process
		// does not touch the SystemEventManager.
		AldavioProcess.ProcessCode processCode = AldavioProcess.getInstance().getProcessCode();

		if (processCode == AldavioProcess.ProcessCode.BASKET_SERVER
				|| processCode == AldavioProcess.ProcessCode.STRATEGY_SERVER
				|| processCode == AldavioProcess.ProcessCode.APP_SERVER) {
			Log.info(getClass().getName(), "unregisterDBListener", "Unregistering DB listener on server");
			SystemEventManager.getInstance().unregisterDBEngineListener(this);
		}
	}

	/**
	 * @see ConfigManager#loadSingleInstanceConfig(String)
	 */
	@Override
	public Config loadSingleInstanceConfig(String configDescriptionKey) throws Exception {
		// The instance name is whatever ConfigHelper.getConfigDescriptionLastPath returns for the
		// key. saveConfig assigns the same name to a single-instance config with a null id, so
		// both address the same stored object.
		return loadConfig(new ConfigPath(configDescriptionKey, ConfigHelper.getConfigDescriptionLastPath(configDescriptionKey)));
	}

	/**
	 * @see ConfigManager#loadConfig(ConfigManager.ConfigPath)
	 */
	@Override
	public Config loadConfig(ConfigPath path) throws Exception {
		// Objects are stored under the owner GLOBAL. A result that is not a Config, including
		// null, makes this method return null rather than throw.
		Object obj = configUtil.loadObject("GLOBAL", path.getConfigDescriptionPath(), path.getInstanceName());
		if (obj instanceof Config) {
			Log.info( this.getClass().getName(), "loadConfig", "Loading Config for the configPath : " + path + ", value : " + obj);
			return (Config) obj;
		}

		return null;
	}

	/**
	 * @see ConfigManager#saveConfig(Config)
	 */
	@Override
	public void saveConfig(Config config) throws Exception {
		assert (config != null);
		// Wraps the single config in a set so every save goes through saveConfig(Set) and shares
		// its error collection and event publishing.
		saveConfig(new HashSet<Config>(Arrays.asList(new Config[] { config })));
	}

	@Override
	public void saveConfig(Config... configs) throws Exception {
		assert (configs != null);
		// Duplicate arguments collapse in the HashSet according to Config's equals and hashCode
		// before saving.
		saveConfig(new HashSet<Config>(Arrays.asList(configs)));
	}

	/**
	 * @see ConfigManager#saveConfig(java.util.Set)
	 */
	@Override
	public void saveConfig(Set<Config> configs) throws Exception {
		// An empty set is rejected before any database work or event publishing.
		if (configs.isEmpty()) {
			throw new Exception("Failed Saving Congifs, no input configs provided");
		}
		Log.info(this.getClass().getName(), "saveConfig", "Attempting to Save Config : " + configs);

		// Failures are collected per config so one bad config does not stop the others from being
		// saved. The collection is thrown only after events for the successful configs are
		// published.
		ExceptionCollection exceptions = new ExceptionCollection();
		Set<Config> savedConfigs = new HashSet<Config>();
		for (Config config : configs) {

			try {
				String key = config.getKey();

				String name = config.getId();
				// A null id is filled in only for single-instance descriptions; a multi-instance
				// description throws, and the exception is caught below and recorded. If no
				// description exists for the key, the derived name is still used for the save but
				// the config's id stays null.
				if (name == null) {
					name = ConfigHelper.getConfigDescriptionLastPath(key);

					ConfigDescription cd = getConfigDescription(key);

					if (cd != null) {
						if (cd.hasMultipleInstances()) {
							Log.error( this.getClass().getName(), "saveConfig", "Config id cannot be null.");
							throw new Exception("Failed Saving Configs, config id cannot be null");
						}
						config.setId(name);
					}
				}

				// DONT save the parent
				if (config.getParent() != null) {
					Log.info( this.getClass().getName(), "saveConfig",
							"Following Config : key : " + key
									+ ", ID : " + name
									+ " has parent. Setting its parent to null");
					// This changes the caller's Config object, so after the call it no longer has
					// a parent.
					config.setParent(null);
				}

				// Always saves the config without any parent
				configUtil.saveObject("GLOBAL", config.getKey(), name, config);

				Log.info(this.getClass().getName(), "saveConfig", "Config Saved: " + config);
				// Only configs that reached this point are included in the save events published
				// after the loop.
				savedConfigs.add(config);

			} catch (Exception e) {
				Log.logException(5,e);
				exceptions.addException(new ErrorObject(e.getMessage(), e));

			}
		}

		/*
		** publish the event
		*/
		publishSaveConfigEventsForEachDescriptionPath(savedConfigs);

		if (exceptions.hasException()) {
			throw exceptions;
		}
	}

	/**
	 * Groups configs by key and publishes one SaveConfigEvent per key. For configs with keys /A,
	 * /A and /B it publishes two events, one holding both /A configs and one holding the /B
	 * config. A publish failure for one key is logged and the remaining keys are still published.
	 */
	private void publishSaveConfigEventsForEachDescriptionPath(Set<Config> savedConfigs) {

		if (savedConfigs.isEmpty()) {
			return;
		}

		//segregate the configs for sending saveconfig event for individual description path
		OneToManyMap<String, Config> keyToConfigMap = new OneToManyMap<>();
		for (Config config : savedConfigs) {
			keyToConfigMap.put(config.getKey(), config);
		}

		Log.info(this.getClass().getName(), "publishSaveConfigEventsForEachDescriptionPath",
				"Publishing Save Config events for individual Description paths : " + keyToConfigMap.keySet());

		for (String key : keyToConfigMap.keySet()) {
			Set<Config> configs = keyToConfigMap.get(key);
			try {
				publishEvent(new SaveConfigEvent(getCurrentUser(), configs, key));
			} catch (Exception e) {
				Log.error( this.getClass().getName(), "saveConfig", "Error while publishing event");
				Log.logException(5,e);
			}
		}
		Log.info(this.getClass().getName(), "publishSaveConfigEventsForEachDescriptionPath",
				"Published Save Config events for individual Description paths succesfully");
	}

	/**
	 * Publishes one AssignConfigEvent per description path, in which every valid user maps to the
	 * paths grouped under that description path. For paths (/A,x), (/A,y), (/B,z) and users u1,
	 * u2, the /A event maps u1 and u2 to x and y, and the /B event maps both to z.
	 */
	private void publishAssignConfigEventsForEachDescriptionPath(Set<ConfigPath> paths, Set<String> validUserIds) {

		if (paths.isEmpty())
			return;
		//segregate the paths for sending observable raising event for individual description path
		OneToManyMap<String, ConfigPath> keyVsConfigPathsMap = new OneToManyMap<>();
		for (ConfigPath path : paths) {
			keyVsConfigPathsMap.put(path.getConfigDescriptionPath(), path);
		}

		Log.notice(this.getClass().getName(), "publishAssignConfigEventsForEachDescriptionPath",
				"Publishing Assign Config events for individual Description paths " + keyVsConfigPathsMap.keySet());

		OneToManyMap<String, ConfigPath> userToConfigPathMap = null;
		for (String key : keyVsConfigPathsMap.keySet()) {

			// A fresh map per key keeps each event limited to that key's paths. An empty
			// validUserIds set still publishes an event, with an empty map.
			userToConfigPathMap = new OneToManyMap<>();
			for (String userId : validUserIds) {
				userToConfigPathMap.put(userId, keyVsConfigPathsMap.get(key));
			}

			try {
				publishEvent(new AssignConfigEvent(getCurrentUser(), userToConfigPathMap, key));
			} catch (Exception e) {
				Log.error( this.getClass().getName(), "assignConfigs", "Error while publishing event for key: " + key);
				Log.logException(5,e);
			}
		}

		Log.info(this.getClass().getName(), "publishAssignConfigEventsForEachDescriptionPath",
				"Published Assign Config events for individual Description paths succesfully");

	}

	/**
	 * Same grouping as the assign variant, but publishes UnassignConfigEvent. Publish failures for
	 * one key are logged and do not stop the others.
	 */
	private void publishUnAssignConfigEventsForEachDescriptionPath(Set<ConfigPath> paths, Set<String> validUserIds) {

		if (paths.isEmpty())
			return;
		//segregate the paths for sending observable raising event for individual description path
		OneToManyMap<String, ConfigPath> keyVsConfigPathsMap = new OneToManyMap<>();
		for (ConfigPath path : paths) {
			keyVsConfigPathsMap.put(path.getConfigDescriptionPath(), path);
		}

		Log.info(this.getClass().getName(), "publishUnassignConfigEventsForEachDescriptionPath",
				"Publishing Unassign Config events for individual Description paths  " + keyVsConfigPathsMap.keySet());

		OneToManyMap<String, ConfigPath> userToConfigPathMap = null;
		for (String key : keyVsConfigPathsMap.keySet()) {

			userToConfigPathMap = new OneToManyMap<>();
			for (String userId : validUserIds) {
				userToConfigPathMap.put(userId, keyVsConfigPathsMap.get(key));
			}


			try {
				publishEvent(new UnassignConfigEvent(getCurrentUser(), userToConfigPathMap, key));
			} catch (Exception e) {
				Log.error( this.getClass().getName(), "unAssignConfigs", "Error while publishing event for key: " + key);
				Log.logException(5,e);
			}
		}

		Log.info(this.getClass().getName(), "publishUnassignConfigEventsForEachDescriptionPath",
				"Published Unassign Config events for individual Description paths succesfully");
	}

	/**
	 * @see ConfigManager#assignConfig(com.aldavio.configuration.ConfigManager.ConfigPath, String)
	 */
	@Override
	public synchronized void assignConfig(ConfigPath path, String userID) throws Exception {
		// Wraps the single path and user in sets and delegates. The user is therefore checked
		// against the database and events are published exactly as for bulk assignment.
		Set<ConfigPath> paths = new HashSet<>();
		Set<String> userIDs = new HashSet<>();

		paths.add(path);
		userIDs.add(userID);

		assignConfigs(paths, userIDs);
	}


	/**
	 * @see ConfigManager#unassignConfig(com.aldavio.configuration.ConfigManager.ConfigPath, String)
	 */
	@Override
	public void unassignConfig(ConfigPath path, String userID) throws Exception {
		// Single-path form of unassignConfigs. deleteConfig calls it once per assigned user, so
		// each user's removal commits and publishes separately.
		Set<ConfigPath> paths = new HashSet<>();
		Set<String> userIDs = new HashSet<>();

		paths.add(path);
		userIDs.add(userID);

		unassignConfigs(paths, userIDs);
	}

	/**
	 * Returns all the assigned config paths for the given user and descriptionPath
	 *
	 * @param userID
	 * @param descriptionPath
	 * @return Set<ConfigPath>
	 * @throws Exception
	 */
	@Override
	public Set<ConfigPath> getAssignedConfigPaths(String userID, String descriptionPath) throws Exception {
		// Returns an empty set when the user has no USERXCONFIGTBL rows for configs of this
		// description path.
		Set<ConfigPath> configPaths = new HashSet<>();

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			connection = getConnection();

			StringBuffer query = new StringBuffer();
			// The subquery collects config ids linked to the user. The outer query keeps only rows
			// of the given TYPE and returns TYPE and NAME to rebuild each ConfigPath.
			query.append("SELECT TYPE,NAME FROM CONFIG WHERE TYPE = ?");
			query.append(" AND ID IN (SELECT CONFIGID FROM USERXCONFIGTBL WHERE USERID = ?)");

			Log.debug(this.getClass().getName(), "getAssignedConfigPaths", "Retrieving AssignedConfigPaths, Executing Query  : " + query.toString());

			stmt = connection.prepareStatement(query.toString());
			stmt.setString(1, descriptionPath);
			stmt.setString(2, userID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				String configDescriptionPath = rs.getString("TYPE");
				String instanceName = rs.getString("NAME");
				configPaths.add(new ConfigPath(configDescriptionPath, instanceName));
			}

		} finally {
			// Resources are closed in reverse order of opening; a failing close is logged and
			// rethrown.
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
			try {
				if (connection != null) connection.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
		}

		return configPaths;
	}

	/**
	 * @see ConfigManager#getAssignedUsers(com.aldavio.configuration.ConfigManager.ConfigPath)
	 */
	@Override
	public Set<String> getAssignedUsers(ConfigPath path) throws Exception {
		Set<String> assignedUsers = new HashSet<>();
		// The single path is wrapped in a set so it can be packed into an Oracle ARRAY the same
		// way assignConfigs does.
		Set<ConfigPath> paths = new HashSet<>();
		paths.add(path);

		Connection connection = null;
		CallableStatement stmt = null;
		ResultSet rs = null;

		try {
			connection = getConnection();
			for (ConfigPath p : paths) {
				// Each path receives the live connection before being packed into the ARRAY of
				// type CONFIG_INFO_ARRAY.
				p.setConnection(connection);
			}

			// Created from this call's connection on first use and kept in the field for later
			// calls.
			if (configPathArrayDescriptor == null) {
				configPathArrayDescriptor = ArrayDescriptor.createDescriptor("CONFIG_INFO_ARRAY",connection);
			}

			ARRAY configPatharray = new ARRAY(configPathArrayDescriptor, connection, paths.toArray());

			stmt = connection.prepareCall("{?= call config_description_pkg.getAssignedUsers(?)}");
			stmt.registerOutParameter(1, -10); // CURSOR
			stmt.setArray(2, configPatharray);
			stmt.executeQuery();
			// The function's return value is a cursor, read back as a ResultSet through
			// getObject(1).
			rs = (ResultSet) stmt.getObject(1);

			while (rs.next()) {
				String userId = rs.getString("USERID");

				// GLOBAL appears among the returned user ids and is skipped, ignoring case, so
				// only real users are returned; deleteConfig relies on this when it unassigns each
				// user.
				if (userId.equalsIgnoreCase("GLOBAL"))
					continue;

				assignedUsers.add(userId);
			}

		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}

			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}

			try {
				if (connection != null) connection.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
		}

		Log.info(this.getClass().getName(), "getAssignedUsers", "Assigned users, configPath " + path + ", users : " + assignedUsers);

		return assignedUsers;
	}

	/**
	 * Returns all the valid users in the system
	 * Always excludes the predetermined users.
	 *
	 * @return {Set<String>}
	 */
	@Override
	public Set<String> getAllUsers() throws Exception {
		Set<String> users = new HashSet<>();
		// Every USERS row is read, but only the USERID column is used.
		String query = "SELECT * from USERS";

		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			connection = getConnection();
			stmt = connection.createStatement();

			Log.debug(this.getClass().getName(), "getAllUsers", "Retrieving All Users, Executing Query  : " + query);

			rs = stmt.executeQuery(query);

			while (rs.next()) {
				// get the user id
				String userId = rs.getString("USERID");

				// Three service accounts, matched ignoring case, are left out of the result and
				// therefore also out of getUsers().
				if ("config".equalsIgnoreCase(userId) ||
						"trademonitor".equalsIgnoreCase(userId) ||
						"appserver".equalsIgnoreCase(userId))
					continue;

				users.add(userId);
			}
		} finally {

			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}

			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}

			try {
				if (connection != null) connection.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
		}

		return users;
	}

	/**
	 * @see ConfigManager#getUsers()
	 */
	@Override
	public Set<Config> getUsers() throws Exception {
		Set<Config> userConfigs = new HashSet<>();

		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();

			// getAllUsers opens its own connection, so two connections are held at once while this
			// runs.
			Set<String> allUsers = getAllUsers();

			StringBuffer userList = new StringBuffer();

			// Joins the ids with commas, so u1 and u2 become u1,u2, in HashSet iteration order.
			for (String sharedUser : allUsers) {
				if (StringUtils.notNullOrEmpty(userList.toString())) {
					userList.append(",");
				}
				userList.append(sharedUser);
			}

			// With no users the stored function is never called and an empty set is returned; the
			// finally block still closes the connection opened above.
			if (StringUtils.nullOrEmpty(userList.toString())) {
				return userConfigs;
			}

			// This string is only written to the debug log; the call below binds the list as a
			// parameter instead.
			String query = "{call config_description_pkg.GET_USERS_FN ('" + userList.toString() + "')}";
			Log.debug(this.getClass().getName(), "getUsers", "Retrieving Users, Executing Query  : " + query);

			stmt = conn.prepareCall("{? = call config_description_pkg.GET_USERS_FN (?)}");
			stmt.registerOutParameter(1, -10);
			stmt.setString(2, userList.toString());
			stmt.execute();
			rs = (ResultSet) stmt.getObject(1);

			while (rs.next()) {
				String userId = rs.getString("USERID");
				String firstName = rs.getString("FIRSTNAME");
				String lastName = rs.getString("LASTNAME");
				String subId = rs.getString("SUBID");
				String compId = rs.getString("COMPID");
				String userLevel = rs.getString("USRLEVEL");

				String loginId = null;

				List<String> roles = new ArrayList<>();

				String email = null;


				try {
					loginId = rs.getString("LOGINID");
				} catch (Exception e) {
					Log.debug(this.getClass().getName(), "getUsers", "Problem while retrieving login id from userinfo table...");
					throw e;
				}

				try {
					String rolesStr = rs.getString("ROLES");
					if (rolesStr != null) {
						// A null ROLES column leaves roles as the empty list created above.
						roles = Arrays.asList(rolesStr.split(USERINFO_ROLES_VALUE_SEPARATOR));
					}
				} catch (Exception e) {
					Log.debug(this.getClass().getName(), "getUsers", "Problem while retrieving roles from userinfo table...");
					throw e;
				}

				try {
					email = rs.getString("EMAIL");
				} catch (Exception e) {
					Log.debug(this.getClass().getName(), "getUsers", "Problem while retrieving email from userinfo table...");
					throw e;
				}


				/*
				**  get the properties stored in db; check to which category of user (system/client) does it belong to
				*/
				ConfigUtil.PropertiesBean[] beans = null;

				// The user id server is looked up under the server category; every other id is
				// looked up under the user category.
				if ("server".equalsIgnoreCase(userId)) {
					beans = configUtil.getPropertiesBeans("server", userId);
				} else {
					beans = configUtil.getPropertiesBeans("user", userId);
				}


				String propertyDescription = "";


				// Only the first bean's DESCRIPTION property is used. A user with no stored
				// property beans is labelled (Client).
				if (beans.length > 0) {

					ConfigUtil.PropertiesBean userBean = beans[0];
					propertyDescription = userBean.getProperties().getProperty("DESCRIPTION");

				} else {
					propertyDescription = "(Client)";
				}

				// connectToBasketServer is always passed as true from here.
				userConfigs.add(createUserConfig(userId, firstName, lastName, subId, compId, propertyDescription, userLevel, true, loginId, roles, email));
			}

		} catch (Throwable e) {
			Log.logException(5, e);
			throw e;
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					Log.logException(5, e);
					throw e;
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					Log.logException(5, e);
					throw e;
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					Log.logException(5, e);
					throw e;
				}
			}
		}

		return userConfigs;
	}

	/**
	 * @see ConfigManager#deleteConfig(com.aldavio.configuration.ConfigManager.ConfigPath)
	 */
	@Override
	public synchronized void deleteConfig(ConfigPath path) throws Exception {
		// Delegates to the set form; both forms are synchronized on this instance.
		Set<ConfigPath> configPaths = new HashSet<>();
		configPaths.add(path);
		deleteConfig(configPaths);
	}

	/**
	 * @see ConfigManager#deleteConfig(java.util.Set)
	 */
	@Override
	public synchronized void deleteConfig(Set<ConfigPath> configPaths) throws Exception {
		Log.info(this.getClass().getName(), "deleteConfig", "Attempt to Deleting paths : " + configPaths);

		Map<ConfigPath, Set<String>> unassignedUsersMap = new HashMap<>();
		ExceptionCollection exceptions = new ExceptionCollection();

		// Each path is handled on its own: every assigned user is unassigned one at a time, then
		// the stored object is deleted. If any step fails, the path is recorded as an error and
		// left out of the delete events. Unassignments already committed for that path stay
		// committed.
		for (ConfigPath configPath : configPaths) {
			try {
				Set<String> users = getAssignedUsers(configPath);

				Set<String> unassignedUsers = new HashSet<>();
				for (String user : users) {
					// getAssignedUsers already drops GLOBAL ignoring case; this check repeats it
					// for the exact-case value.
					if (user.equals("GLOBAL")) continue;
					unassignConfig(configPath, user);

					unassignedUsers.add(user);
				}
				Log.info(this.getClass().getName(), "deleteConfig",
						"Unassigned Config : Path -> " + configPath + " for users -> " + unassignedUsers);

				configUtil.deleteObject("GLOBAL", configPath.getConfigDescriptionPath(), configPath.getInstanceName());
				// Recorded only after the delete succeeds, so delete events cover only paths that
				// were actually removed.
				unassignedUsersMap.put(configPath, unassignedUsers);

				Log.info(this.getClass().getName(), "deleteConfig", "Deleted Config : path, " + configPath);
			} catch (Exception e) {
				Log.logException(5,e);
				exceptions.addException(new ErrorObject(e.getMessage(), e));
			}
		}

		//publish the event
		publishDeleteConfigEventsForEachDescriptionPath(unassignedUsersMap);

		// As in saveConfig, events go out before the collected failures are thrown.
		if (exceptions.hasException()) {
			throw exceptions;
		}
	}

	/**
	 * Regroups deleted paths by description path and publishes one DeleteConfigEvent per
	 * description path, each carrying the deleted paths with the users removed from them. For
	 * deleted (/A,x), (/A,y), (/B,z) it publishes two events: /A with x and y, and /B with z. An
	 * empty input publishes nothing.
	 */
	private void publishDeleteConfigEventsForEachDescriptionPath(Map<ConfigPath, Set<String>> unassignedUsersMap) {
		//segregate the paths  for sending raise event for each descriptor path

		Map<String, Map<ConfigPath, Set<String>>> pathToUnassignedUsersMap = new HashMap<>();
		for (Map.Entry<ConfigPath, Set<String>> entry : unassignedUsersMap.entrySet()) {

			ConfigPath key = entry.getKey();
			Map<ConfigPath, Set<String>> configpathTousersMap = pathToUnassignedUsersMap.get(key.getConfigDescriptionPath());
			// Get-or-create for the inner map; the put below is redundant but harmless when the
			// map already existed.
			if (configpathTousersMap == null) {
				configpathTousersMap = new HashMap<>();
			}
			configpathTousersMap.put(key, entry.getValue());
			pathToUnassignedUsersMap.put(key.getConfigDescriptionPath(), configpathTousersMap);
		}

		Log.info(this.getClass().getName(), "publishDeleteConfigEventsForEachDescriptionPath",
				"Publishing Delete Config events for individual Description paths. No of paths found : " + pathToUnassignedUsersMap.size());

		for (Map.Entry<String, Map<ConfigPath, Set<String>>> entry : pathToUnassignedUsersMap.entrySet()) {
			try {

				publishEvent(new DeleteConfigEvent(getCurrentUser(), entry.getValue(), entry.getKey()));
			} catch (Exception e) {
				Log.error(this.getClass().getName(), "deleteConfig", "Error while publishing event");
				Log.logException(5,e);
			}
		}

		Log.info(this.getClass().getName(), "publishDeleteConfigEventsForEachDescriptionPath",
				"Published Delete Config events for individual Description paths succesfully ");

	}

	/**
	 * @see ConfigManager#copyConfig(com.aldavio.configuration.ConfigManager.ConfigPath, com.aldavio.configuration.ConfigManager.ConfigPath)
	 */
	@Override
	public void copyConfig(ConfigPath sourcePath, ConfigPath destinationPath) throws Exception {
		Log.info(this.getClass().getName(), "copyConfig", "SourcePath : " + sourcePath + ", destinationPath : " + destinationPath);
		// The source is loaded before the path-type check, so a missing source is reported even
		// when the destination type also differs.
		Config config = loadConfig(sourcePath);
		if (config == null) {
			throw new Exception("No config found for " + sourcePath);
		}
		// Only the copy is modified and saved, leaving the source untouched; saveConfig publishes
		// the SaveConfigEvent for it.
		Config destinationConfig = config.copy();
		destinationConfig.setReadOnly(false);   //Set the access control for destination config defaulted to false

		if (sourcePath.getConfigDescriptionPath().equals(destinationPath.getConfigDescriptionPath())) {
			destinationConfig.setId(destinationPath.getInstanceName());
			saveConfig(destinationConfig);
		} else {
			throw new IllegalArgumentException("Invalid path type");
		}
	}

	/**
	 * @see ConfigManager#renameConfig(com.aldavio.configuration.ConfigManager.ConfigPath, com.aldavio.configuration.ConfigManager.ConfigPath)
	 */
	@Override
	public void renameConfig(ConfigPath sourcePath, ConfigPath destinationPath) throws Exception {
		// Renaming only works within one description path; this check runs before anything is
		// loaded.
		if (sourcePath.getConfigDescriptionPath().equals(destinationPath.getConfigDescriptionPath()) == false) {
			throw new IllegalArgumentException("Invalid path type");
		}

		Log.info(this.getClass().getName(), "renameConfig", "Renaming Config, sourcePath : " + sourcePath + ", destinationPath : " + destinationPath);

		Config config = null;

		try {
			config = loadConfig(sourcePath);
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "renameConfig", "Error while retrieving config : " + sourcePath);
			throw e;
		}

		if (config == null) {
			throw new Exception("No config found for " + sourcePath);
		}

		// The id is changed on the loaded object so the XML written to DATA carries the new name,
		// matching the row's new NAME column.
		config.setId(destinationPath.getInstanceName());

		Connection connection = null;
		PreparedStatement ps = null;
		CLOB clob = null;


		// The context class loader is switched to this class's loader during encoding and restored
		// in finally, but only if one was set before.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		ClassLoader curr = this.getClass().getClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(curr);

			connection = getConnection();
			// Manual commit, so the NAME and DATA update is committed as one unit before the event
			// is published.
			connection.setAutoCommit(false);

			InputStream inputStream = getInputStream(config);
			clob = getClob(connection, inputStream);

			StringBuffer query = new StringBuffer();
			// Unlike saveConfig, this writes the row directly through JDBC, matching on the old
			// TYPE and NAME. If no row matches, the update changes nothing and the rename event is
			// still published.
			query.append("UPDATE CONFIG SET NAME = ?, DATA = ? WHERE TYPE = ? AND NAME = ?");

			Log.debug(this.getClass().getName(), "renameConfig", "Renaming Config , Executing Query  : " + query.toString());

			ps = connection.prepareStatement(query.toString());

			ps.setString(1, destinationPath.getInstanceName());
			ps.setClob(2, clob);
			ps.setString(3, sourcePath.getConfigDescriptionPath());
			ps.setString(4, sourcePath.getInstanceName());
			ps.executeUpdate();

			connection.commit();


			try {
				// Publish failures are only logged; the rename stays committed.
				publishEvent(new RenameConfigEvent(getCurrentUser(), sourcePath, destinationPath));
			} catch (Exception e) {
				Log.error(this.getClass().getName(), "assignConfigs", "Error while publishing event");
				Log.logException(5,e);
			}

		} finally {
			if (cl != null) {
				Thread.currentThread().setContextClassLoader(cl);
			}

			try {
				if (ps != null) ps.close();
			} catch (SQLException se) {
				Log.logException(5,se);
			}

			try {
				// The temporary CLOB is closed and then freed before the connection is closed;
				// each step logs its own failure and carries on.
				if (clob != null) clob.close();
			} catch (Exception e) {
				Log.logException(5,e);
			}

			try {
				if (clob != null) clob.freeTemporary();
			} catch (Exception e) {
				Log.logException(5,e);
			}

			try {
				if (connection != null) connection.close();
			} catch (Exception e) {
				Log.logException(5,e);
			}

		}

	}

	/**
	 * These overrides only delegate to AbstractConfigManager.
	 */
	@Override
	public Map<String,List<ConfigDescription>> loadConfigDescriptionMap() throws Exception {
		return super.loadConfigDescriptionMap();
	}

	@Override
	public List<ConfigDescription> loadConfigDescriptions() throws Exception {
		return super.loadConfigDescriptions();
	}

	@Override
	public ConfigDescription getConfigDescription(String key) throws Exception {
		return super.getConfigDescription(key);
	}

	@Override
	public Map<String,ConfigDescription> getConfigDescriptionsForDescriptor(String descriptorSimpleClassName) throws Exception {
		return super.getConfigDescriptionsForDescriptor(descriptorSimpleClassName);
	}

	@Override
	public Map<String,Map<String,ConfigDescription>> getAllAvailableConfigDescriptions() throws Exception {
		return super.getAllAvailableConfigDescriptions();
	}

	@Override
	public boolean isAccessControllabeConfigDescriptor(String configDescriptionKey) throws Exception {
		return super.isAccessControllabeConfigDescriptor(configDescriptionKey);
	}

	@Override
	public Class getConfigDescriptorClass(String configDescriptionKey) throws Exception {
		return super.getConfigDescriptorClass(configDescriptionKey);
	}

	/**
	 * @see ConfigManager#loadConfigs(String)
	 */
	@Override
	public Set<Config> loadConfigs(String key) throws Exception {
		Log.info(this.getClass().getName(), "loadConfigs", "Loading Configs for Key : " + key);
		StringBuffer query = new StringBuffer();
		// quotes in the key are doubled so it stays a single SQL string literal
		query.append("SELECT DATA FROM CONFIG WHERE TYPE='" + String.valueOf(key).replace("'", "''") + "'");

		Log.debug(this.getClass().getName(), "loadConfigs", "Loading Configs for key  : " + key + ", Executing Query  : " + query.toString());
		// For key /O'Brien the condition becomes TYPE='/O''Brien'; a null key becomes the literal
		// text null.
		return loadAllConfigs(query.toString());
	}

	/**
	 * @see ConfigManager#loadConfigs()
	 */
	@Override
	public Set<Config> loadConfigs() throws Exception {
		StringBuffer query = new StringBuffer();
		// The LIKE pattern matches every TYPE containing a slash, so rows whose type has no slash
		// are not loaded.
		query.append("SELECT DATA FROM CONFIG where TYPE like '%/%'");
		Log.debug(this.getClass().getName(), "loadConfigs", "Loading all Configs , Executing Query  : " + query.toString());

		return loadAllConfigs(query.toString());
	}

	/**
	 * @see ConfigManager#assignConfigs(java.util.Set, java.util.Set)
	 */
	@Override
	public void assignConfigs(Set<ConfigPath> paths, Set<String> userIDs) throws Exception {
		CallableStatement cs = null;

		// A null or empty user set fails before any connection is opened. An empty paths set is
		// still sent to the procedure but publishes no events.
		if ((userIDs == null) || (userIDs.isEmpty())) {
			throw new Exception("Please select users");
		}

		Connection connection = null;

		try {
			connection = getConnection();
			connection.setAutoCommit(false);

			for (ConfigPath path : paths) {
				// Paths get the connection before ARRAY packing, as in getAssignedUsers.
				path.setConnection(connection);
			}

			if (configPathArrayDescriptor == null) {
				configPathArrayDescriptor = ArrayDescriptor.createDescriptor("CONFIG_INFO_ARRAY",connection);
			}

			ARRAY configPatharray = new ARRAY(configPathArrayDescriptor, connection, paths.toArray());


			if (userIDarrayDescriptor == null) {
				userIDarrayDescriptor = ArrayDescriptor.createDescriptor("USERID_ARRAY",connection);
			}

			//filter the invalid users
			Set<String> validUserIds = getValidUserIds(connection, userIDs);

			// Only ids returned by get_validuserids_fn reach the procedure and the events; unknown
			// ids are dropped without an error.
			ARRAY validUserIdArray = new ARRAY(userIDarrayDescriptor, connection, validUserIds.toArray());


			cs = connection.prepareCall("{call config_description_pkg.assignConfigs(?,?)}");
			cs.setArray(1, configPatharray);
			cs.setArray(2, validUserIdArray);
			cs.execute();

			// Committed before publishing, so listeners only hear about assignments that are
			// stored.
			connection.commit();

			//publish the events
			publishAssignConfigEventsForEachDescriptionPath(paths, validUserIds);

		} catch (Exception e) {
			// Any failure, including a failed commit, is logged and rethrown, and no events are
			// published in that case.
			Log.error(this.getClass().getName(), "assignConfigs", "Error while assigning configs to users");
			Log.logException(5, e);
			throw e;
		} finally {

			if (cs != null) {
				try {
					cs.close();
				} catch (Exception e) {
					Log.logException(5, e);
					throw e;
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					Log.logException(5, e);
					throw e;
				}
			}
		}
	}

	private StringBuffer initInsertQuery() {
		StringBuffer insertQuery = new StringBuffer();
		insertQuery.append("INSERT INTO USERXCONFIGTBL (USERID, CONFIGID) ");

		return insertQuery;
	}

	/**
	 * @see ConfigManager#unassignConfigs(java.util.Set, java.util.Set)
	 */
	@Override
	public void unassignConfigs(Set<ConfigPath> paths, Set<String> userIDs) throws Exception {
		CallableStatement cs = null;

		// Same structure as assignConfigs: it calls unAssignConfigs and publishes unassign events
		// after the commit.
		if ((userIDs == null) || (userIDs.isEmpty())) {
			throw new Exception("Please select users");
		}


		Connection connection = null;

		try {
			connection = getConnection();
			connection.setAutoCommit(false);


			for (ConfigPath path : paths) {
				path.setConnection(connection);
			}

			if (configPathArrayDescriptor == null) {
				configPathArrayDescriptor = ArrayDescriptor.createDescriptor("CONFIG_INFO_ARRAY",connection);
			}

			ARRAY configPatharray = new ARRAY(configPathArrayDescriptor, connection, paths.toArray());

			if (userIDarrayDescriptor == null) {
				userIDarrayDescriptor = ArrayDescriptor.createDescriptor("USERID_ARRAY",connection);
			}

			//filter the invalid users
			Set<String> validUserIds = getValidUserIds(connection, userIDs);

			ARRAY validUserIdArray = new ARRAY(userIDarrayDescriptor, connection, validUserIds.toArray());


			cs = connection.prepareCall("{call config_description_pkg.unAssignConfigs(?,?)}");
			cs.setArray(1, configPatharray);
			cs.setArray(2, validUserIdArray);
			cs.execute();

			connection.commit();

			publishUnAssignConfigEventsForEachDescriptionPath(paths, validUserIds);

		} catch (Exception e) {
			Log.error(this.getClass().getName(), "unassignConfigs", "Error while unassigning configs to users");
			Log.logException(5, e);
			throw e;
		} finally {
			if (cs != null) {
				try {
					cs.close();
				} catch (Exception e) {
					Log.logException(5, e);
					throw e;
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					Log.logException(5, e);
					throw e;
				}
			}
		}
	}

	/**
	 * @see com.aldavio.configuration.ConfigManager#getAssignedConfigPathToUsers(String)
	 */
	@Override
	public OneToManyMap<ConfigPath, String> getAssignedConfigPathToUsers(String key) throws Exception {
		// Passes checkConfig false, so no DATA is decoded.
		return getAssignedConfigPathToUsers(key, false);
	}

	@Override
	public OneToManyMap<ConfigPath, String> getAllAssignedConfigPathToUsers() throws Exception {
		// /% is passed to the same stored function in place of a description path and passes the
		// leading-slash check.
		return getAssignedConfigPathToUsers("/%", false);
	}

	private OneToManyMap<ConfigPath, String> getAssignedConfigPathToUsers(String key, boolean checkConfig) throws Exception {

		// Keys must start with a slash; anything else is rejected before a connection is opened.
		if (key.startsWith("/") == false) {
			throw new Exception("Invalid Config Descriptor: " + key);
		}

		ResultSet rs = null;
		OneToManyMap<ConfigPath, String> configPathToUsers = new OneToManyMap<>();
		Connection connection = null;

		CallableStatement stmt = null;

		try {
			connection = getConnection();

			stmt = connection.prepareCall("{?=call config_description_pkg.getAssignedConfigPathToUsers(?)}");
			stmt.registerOutParameter(1, -10);
			stmt.setString(2, key);
			stmt.execute();
			rs = (ResultSet) stmt.getObject(1);
			ConfigPath path = null;

			// Used only when checkConfig is true, to resolve classes while decoding DATA.
			ClassLoader curr = this.getClass().getClassLoader();

			while (rs.next()) {
				String type = rs.getString("TYPE");
				String name = rs.getString("NAME");

				path = new ConfigPath(type, name);

				String userId = rs.getString("USERID");

				// With checkConfig, DATA is decoded only for a path not yet in the map; later rows
				// for a path already present are added without decoding. A path whose DATA is not
				// a Config is never added, so it is decoded again on its next row.
				if (checkConfig && (configPathToUsers.keySet().contains(path) == false)) {
					Clob clob = rs.getClob("DATA");
					ReaderInputStream inputStream = new ReaderInputStream(clob.getCharacterStream(), "UTF-8");
					XMLDecoder decoder = new XMLDecoder(inputStream, clob, null, curr);

					Object object = decoder.readObject();
					decoder.close();

					if (object instanceof Config) {
						configPathToUsers.put(path, userId);
					}
				} else {
					configPathToUsers.put(path, userId);
				}
			}
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}

			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}

			try {
				if (connection != null) connection.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
		}

		Log.info(this.getClass().getName(), "getAssignedConfigPathToUsers", "Assigned configPath to users for configDescriptor: " + key + " with Values: " + configPathToUsers);

		return configPathToUsers;
	}

	private Set<String> getConfigIDs(Connection connection, Set<ConfigPath> paths) throws Exception {
		StringBuffer selectQuery = new StringBuffer();
		List<String> parameters = new ArrayList<>();

		selectQuery.append("SELECT ID FROM CONFIG WHERE ");

		OneToManyMap<String, String> descriptionPathToInstanceName = new OneToManyMap<String, String>();
		for (ConfigPath path : paths) {
			descriptionPathToInstanceName.put(path.getConfigDescriptionPath(), path.getInstanceName());
		}

		Iterator<String> descriptionIterator = descriptionPathToInstanceName.keySet().iterator();

		while (descriptionIterator.hasNext()) {
			String descriptionPath = descriptionIterator.next();

			selectQuery.append("TYPE=? AND NAME IN (");
			parameters.add(descriptionPath);

			Iterator<String> instanceNamesIterator = descriptionPathToInstanceName.get(descriptionPath).iterator();

			while (instanceNamesIterator.hasNext()) {
				selectQuery.append("?");
				parameters.add(instanceNamesIterator.next());

				if (instanceNamesIterator.hasNext()) {
					selectQuery.append(", ");
				}
			}

			selectQuery.append(")");

			if (descriptionIterator.hasNext()) {
				selectQuery.append(" OR ");
			}
		}

		Log.debug(this.getClass().getName(), "getConfigIDs", "Retrieving Config Ids for paths : " + paths + ", Executing Query  : " + selectQuery.toString());

		Set<String> configIds = new HashSet<>();
		ResultSet rs = null;
		PreparedStatement stmt = connection.prepareStatement(selectQuery.toString());

		try {
			for (int i = 0; i < parameters.size(); i++) {
				stmt.setString(i + 1, parameters.get(i));
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				String configId = rs.getString("ID");
				configIds.add(configId);
			}

		} catch (Exception e) {
			Log.error(this.getClass().getName(), "getConfigIDs", "Error while fetching config ids");
			Log.logException(5, e);
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				Log.logException(5, e);
			}
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				Log.logException(5, e);
			}
		}

		return configIds;
	}

	/**
	 * Joins the ids with commas, so u1 and u2 become u1,u2, and asks get_validuserids_fn which of
	 * them exist. It uses the caller's connection and leaves it open.
	 */
	private Set<String> getValidUserIds(Connection connection, Set<String> userIds) throws Exception {
		Set<String> validUserIds = new HashSet<>();

		CallableStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer userIdsString = new StringBuffer();

			for (String user : userIds) {
				if (userIdsString.length() != 0) {
					userIdsString.append(",");
				}

				userIdsString.append(user);
			}

			// This string is only built for the debug log.
			String query = "{call config_description_pkg.GET_USERS_FN ('" + userIdsString.toString() + "')}";

			Log.debug(this.getClass().getName(), "getValidUserIds", "Retrieving Valid User Ids from userIds : " + userIds + ", Executing Query  : " + query);

			stmt = connection.prepareCall("{? = call config_description_pkg.get_validuserids_fn(?)}");
			stmt.registerOutParameter(1, -10);
			stmt.setString(2, userIdsString.toString());
			stmt.execute();
			rs = (ResultSet) stmt.getObject(1);


			while (rs.next()) {
				String userId = rs.getString("USERID");
				validUserIds.add(userId);
			}
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "getValidUserIds", "Error while fetching the valid users");
			Log.logException(5, e);
			// Lookup failures are rethrown, so assign and unassign abort before their procedures
			// are called.
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				Log.logException(5, e);
			}
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				Log.logException(5, e);
			}
		}

		return validUserIds;
	}

	/**
	 * @see ConfigManager#addConfigListener(com.aldavio.configuration.event.ConfigListener)
	 */
	@Override
	public void addConfigListener(ConfigListener configListener) throws Exception {
		// Listeners added here go to the shared notifier that every publish in this class uses.
		configNotifier.addConfigListener(configListener);
	}

	/**
	 * @see ConfigManager#removeConfigListener(com.aldavio.configuration.event.ConfigListener)
	 */
	@Override
	public void removeConfigListener(ConfigListener configListener) throws Exception {
		configNotifier.removeConfigListener(configListener);
	}

	/**
	 * @see ConfigManager#addConfigListener(String,com.aldavio.configuration.event.ConfigListener)
	 */
	@Override
	public void addConfigListener(String configPath, ConfigListener configListener) throws Exception {
		// Delegates to the notifier with the path string exactly as given.
		configNotifier.addConfigListener(configPath, configListener);
	}

	/**
	 * @see ConfigManager#removeConfigListener(String,com.aldavio.configuration.event.ConfigListener)
	 */
	@Override
	public void removeConfigListener(String configPath, ConfigListener configListener) throws Exception {
		configNotifier.removeConfigListener(configPath, configListener);
	}

	/**
	 * @see ConfigManager#publishEvent(ConfigEvent)
	 */
	@Override
	public void publishEvent(ConfigEvent configEvent) throws Exception {

		//if the DB-only system property is set,
		//the ConfigEvents are not raised for the observers.
		if (System.getProperty(ConfigConstants.SYSTEM_PROPERTY.CONFIG_DB_ONLY.getValue()) != null) {
			return;
		}
		// Any non-null value of that property stops delivery. The publish helpers return normally
		// either way, so callers cannot tell the difference.
		configNotifier.publishEvent(configEvent);
	}

	/**
	 * @see com.aldavio.configuration.ConfigManager#close()
	 */
	@Override
	public void close() throws Exception {
		// Unregisters the DB listener, which only has an effect on server processes, and then
		// closes the shared notifier.
		unregisterDBListener();
		configNotifier.close();
	}

// -------------------------- Private Methods --------------------------//

	private void connect() throws SQLException {

		// Builds the connection source, then opens and closes one connection as a reachability
		// check; a failure leaves the constructor as SQLException.
		ConnectionDetails connectionDetails = new ConnectionDetails(dbURL, dbUser, dbPassword);

		directDBConnection = DirectDBConnectionUtil.getDBConnection(connectionDetails);

		Log.info(this.getClass().getName(), "connect", dbURL + ", dbUser :  " + dbUser);

		Connection connection = directDBConnection.getConnection();
		connection.close();
	}

	/**
	 * Serializes with java.beans.XMLEncoder into memory; close() completes the XML document before
	 * the bytes are taken. XMLEncoder writes UTF-8 by default, which getClob reads back with the
	 * same charset.
	 */
	private InputStream getInputStream(Object object) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(baos);
		encoder.writeObject(object);
		encoder.flush();
		encoder.close();

		return new ByteArrayInputStream(baos.toByteArray());
	}

	private CLOB getClob(Connection connection, InputStream inputStream) throws SQLException, IOException {
		// Creates a session-duration temporary CLOB with caching on; renameConfig closes and frees
		// it after the update.
		CLOB clob = CLOB.createTemporary(connection, true, oracle.sql.CLOB.DURATION_SESSION);
		clob.open(CLOB.MODE_READWRITE);

		// Characters are written from position 1, the start of the CLOB.
		BufferedWriter bw = new BufferedWriter(clob.setCharacterStream(1L));
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

		IOUtils ioUtils = IOUtils.getInstance();
		ioUtils.copyWriter(br, bw);
		bw.flush();
		bw.close();

		return clob;
	}

	/**
	 * Runs the given SELECT, decodes the DATA column of each row and keeps only Config results.
	 * Any decode failure aborts the whole load instead of skipping that row. The elapsed time is
	 * logged on success.
	 */
	private Set<Config> loadAllConfigs(String query) throws Exception {
		Log.info(this.getClass().getName(), "loadAllConfigs", "Attempting to load configs in system using query: " + query);
		StopWatch sw = new StopWatch();
		sw.start();

		Set<Config> configs = new HashSet<>();
		Connection connection = null;

		ClassLoader curr = this.getClass().getClassLoader();

		Statement stmt = null;
		ResultSet rs = null;

		try {
			connection = getConnection();
			stmt = connection.createStatement();

			rs = stmt.executeQuery(query);

			while (rs.next()) {

				try {
					Clob clob = rs.getClob("DATA");

					ReaderInputStream inputStream = new ReaderInputStream(clob.getCharacterStream(), "UTF-8");
					// The decoder resolves classes with this class's loader, uses the CLOB as
					// owner and has no exception listener.
					XMLDecoder decoder = new XMLDecoder(inputStream, clob, null, curr);

					Object object = decoder.readObject();
					decoder.close();

					if (object instanceof Config) {
						Config config = (Config) object;
						configs.add(config);
					}
				} catch (Exception e) {
					Log.error(this.getClass().getName(), "loadConfigs()", "Error decoding the config object : " + e.getMessage());
					Log.logException(5, e);
					throw e;
				}
			}
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "loadConfigs()", "Exception caught while performing query " + query + ". (" + e.getMessage() + ")");
			Log.logException(5, e);

			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}

			try {
				if (connection != null) connection.close();
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			}
		}
		sw.stop();
		long diffInMilliSec = sw.getTime();

		Log.info(this.getClass().getName(), "loadAllConfigs", "Found " + configs.size() + " configs, Time Taken : " + diffInMilliSec + " milli secs");

		return configs;
	}


	private String getClassPath() throws Exception {
		String classPath = null;
		Log.info(this.getClass().getName(), "getClasses", "Getting classpath from config.class.path");
		classPath = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue());

		if (classPath == null) {
			try {
				classPath = DynamicCompiler.getClasspath();
			} catch (IOException e) {
				Log.logException(5, e);
			}
		}

		if (classPath == null) {
			Log.info(this.getClass().getName(), "getClasses", "Getting classpath from java.class.path");
			classPath = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.JAVA_CLASS_PATH.getValue());
		}

		if (classPath == null) {
			throw new Exception("Classpath is empty");
		}

		Log.info(this.getClass().getName(), "getClasses", "Classpath: " + classPath);

		return classPath;
	}


	/**
	 * This method returns the list of config descriptor urls which are present
	 * in "configdescriptor" package.
	 *
	 * @param classPath
	 * @param packageName
	 * @return List<URL></URL>
	 * @throws Exception
	 */
	private List<URL> getConfigDescriptorUrlList(String classPath, String packageName) throws Exception {
		List<URL> urlList = new ArrayList<URL>();

		String[] paths = classPath.split(File.pathSeparator, -1);

		for (String path : paths) {

			if (path.endsWith(".jar")) {

				File file = new File(path);

				// java.util.jar
				JarFile jarFile = null;

				try {
					jarFile = new JarFile(file);
				} catch (IOException e) {
					Log.error(this.getClass().getName(), "getClasses", "Cannot open jar file " + file + ": " + e.getMessage(), e);

					continue;
				}

				// Loop all entries.
				Enumeration<JarEntry> entries = jarFile.entries();

				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();

					String entryName = entry.getName();

					if (entryName.startsWith(packageName) && entryName.endsWith(".class")) {
						urlList.add(file.toURI().toURL());
					}
				}

			} else {

				File file = new File(path.replace("%20", " "));

				if (file.isDirectory()) {
					File[] pathFiles = file.listFiles();

					for (File pathFile : pathFiles) {
						String packageDirectoryName = pathFile.getName();

						if (pathFile.isDirectory() && packageDirectoryName.equals(packageName)) {
							File[] packageFiles = pathFile.listFiles();

							for (File packageFile : packageFiles) {
								String entryName = packageFile.getName();

								if (entryName.endsWith(".class")) {
									urlList.add(file.toURI().toURL());
								}
							}
						}


					}
				}

			}

		}

		return urlList;
	}

	/**
	 * This method returns the list of classes extends the ConfigDescriptor abstract class.
	 * classes which are present in "configdescriptor" package.
	 *
	 * @param urlList
	 * @param packageName
	 * @param loader
	 * @return List<Class<?>>
	 * @throws Exception
	 */

	private List<Class<?>> getClasses(List<URL> urlList, String packageName, ClassLoader loader) throws Exception {
		List<Class<?>> classes = new ArrayList<Class<?>>();

		Set<String> classNames = new HashSet<>();

		for (URL url : urlList) {

			String path = url.getFile();

			if (path.endsWith(".jar")) {

				File file = new File(path.replace("%20", " "));

				// java.util.jar
				JarFile jarFile = null;

				try {
					jarFile = new JarFile(file);
				} catch (IOException e) {
					Log.error(this.getClass().getName(), "getClasses", "Cannot open jar file " + file + ": " + e.getMessage(), e);


					continue;
				}

				// Loop all entries.
				Enumeration<JarEntry> entries = jarFile.entries();

				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();

					String entryName = entry.getName();

					if (entryName.startsWith(packageName) && entryName.endsWith(".class")) {
						String className = entryName.replace("/", ".").substring(0, entryName.length() - 6);

						if (classNames.contains(className) == false) {
							classNames.add(className);

							try {
								classes.add(loader.loadClass(className));
							} catch (ClassNotFoundException e) {
								Log.error(this.getClass().getName(), "getClasses", "Cannot load class for " + className + " in the jar " + jarFile + e.getMessage(), e);
							}
						}
					}
				}

			} else {

				File file = new File(path.replace("%20", " "));

				if (file.isDirectory()) {
					File[] pathFiles = file.listFiles();

					for (File pathFile : pathFiles) {
						String packageDirectoryName = pathFile.getName();

						if (pathFile.isDirectory() && packageDirectoryName.equals(packageName)) {
							File[] packageFiles = pathFile.listFiles();

							for (File packageFile : packageFiles) {
								String entryName = packageFile.getName();

								if (entryName.endsWith(".class")) {
									String className = packageName + "." + entryName.substring(0, entryName.length() - 6);

									if (classNames.contains(className) == false) {
										classNames.add(className);

										try {
											classes.add(loader.loadClass(className));
										} catch (ClassNotFoundException e) {
											Log.error(this.getClass().getName(), "getClasses",
													"Cannot load class for " + className + " in the directory " + pathFile + e.getMessage(), e);
										}
									}

								}
							}
						}

					}
				}

			}

		}

		return classes;
	}

	/**
	 * This method instantiates each ConfigDescriptor & adds the config descriptions
	 * to the config manager.
	 *
	 * @param classesList
	 * @param loader
	 * @throws Exception
	 */
	@Override
	protected void populateConfigDescriptions(List<Class<?>> classesList, ClassLoader loader) throws Exception {
		// Descriptions whose single instance is missing from the database are collected here and
		// saved after every class has been processed.
		final List<ConfigDescription> singleInstanceCDS = new ArrayList<>();

		// Prepare the ThreadPoolExecutor to handle config migration
		BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<>(10);

		// Core 1, at most 10 threads, and a queue of 10. When the queue is full and 10 threads are
		// busy, CallerRunsPolicy runs the migration on the calling thread, so submission never
		// fails. With core time-out on, idle threads end after 10 seconds.
		final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10, 10, TimeUnit.SECONDS, worksQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		executor.allowCoreThreadTimeOut(true);

		for (Class configDescClass : classesList) {

			// ConfigDescriptor is resolved through the given loader, so the check uses the same
			// loader that produced the candidate classes. Classes that are not descriptors are
			// ignored.
			if (loader.loadClass("com.aldavio.configuration.ConfigDescriptor").isAssignableFrom(configDescClass)) {
				List<ConfigDescription> descriptions;
				final ConfigDescriptor configDesc;

				try {
					// Needs an accessible no-argument constructor. Any failure, including an
					// Error, is logged and skips that class.
					configDesc = (ConfigDescriptor) configDescClass.newInstance();
					descriptions = configDesc.getConfigDescriptions();
				} catch (Throwable e) {
					Log.error(this.getClass().getName(), "populateConfigDescriptions", "Failed loading ConfigDescription for : " + configDescClass + " Reason: ", e);
					continue;
				}

				if (descriptions != null) {

					/*
					** checks for the migration
					*/
					handleConfigMigration(configDesc, new ArrayList<>(descriptions), executor);

					// The migration above gets a copy of the list and may still be running on a
					// pool thread while this loop continues with later descriptors.
					Map<String, ConfigDescription> mapForThisDescriptor = new HashMap<>();

					for (ConfigDescription description : descriptions) {
						// A non-null display path from the provider replaces the description's
						// display name.
						String displayPath = DisplayPathProviderFactory.getDisplayPathProvider().getDisplayPath(description.getKey());
						if (displayPath != null) {
							description.setDisplayName(displayPath);
						}

						// Within one descriptor, a repeated key keeps only the last description.
						mapForThisDescriptor.put(description.getKey(), description);

						if (description.hasMultipleInstances() == false) {
							// This reads the database once per single-instance description.
							Config config = loadSingleInstanceConfig(description.getKey());
							if (config == null)
								singleInstanceCDS.add(description);
						}
					}

					// The descriptor's simple class name is the key, so two descriptor classes
					// with the same simple name replace each other's entries in both name-keyed
					// maps. keyToCDMap and allConfigDescriptions accumulate across all
					// descriptors.
					descriptorNametoCDMap.put(configDesc.getClass().getSimpleName(), mapForThisDescriptor);
					keyToCDMap.putAll(mapForThisDescriptor);
					allConfigDescriptions.addAll(mapForThisDescriptor.values());
					descriptorNametoCDList.put(configDesc.getClass().getSimpleName(), new ArrayList<>(mapForThisDescriptor.values()));
				}

			}
		}

		// Save the single instance config descriptions if it is not present in DB
		if (singleInstanceCDS.isEmpty() == false) {
			Log.notice(ConfigManagerImpl.class.getName(), "populateConfigDescriptions", "Attempting to save Single Instance Configs");

			// Saved after the loop so one saveConfig call covers every missing default.
			saveSingleInstanceConfigs(singleInstanceCDS);
		}

		if (executor.isShutdown() == false) {
			// shutdown() does not wait, so queued migrations may still be running after this
			// method returns.
			executor.shutdown();
		}

	}

	private void handleConfigMigration(final ConfigDescriptor configDesc, final List<ConfigDescription> descriptions, ThreadPoolExecutor executor) throws Exception {
		// When auto-migration is off, nothing is submitted for any descriptor.
		if (ConfigConfigurableProperties.shouldPerformConfigAutoMigration() == false) {
			Log.notice(ConfigManagerImpl.class.getName(), "handleConfigMigration", "PERFORM_CONFIG_AUTO_MIGRATION is set to false . Skipping the Migration to Config ");
			return;
		}

		if (ConfigDescriptorUtil.isMigrateableConfigDescriptor(configDesc)) {
			// Only migrateable descriptors that report migration not done are submitted. Failures
			// inside the task are logged and never reach populateConfigDescriptions.
			if (((MigrateableConfigDescriptor) configDesc).isMigrationDone() == false) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							migrateConfigs(configDesc, descriptions);
						} catch (Exception e) {
							Log.error(getClass().getName(), "migrateConfigs", "Error while migrating the Configs for descriptor " + configDesc.getClass().getName() + "Exception details :" + e.getMessage());
						}
					}
				});
			}
		}
	}

	private void migrateConfigs(ConfigDescriptor configDesc, List<ConfigDescription> descriptions) throws Exception {
		// get the changes (add/remove/rename/movements into a list and pass it on to the save config)
		List<Config> configList = ((MigrateableConfigDescriptor) configDesc).getMigratedConfigList(descriptions);
		// if there are any configs to migrate save it in config db
		if (configList != null && configList.size() > 0) {
			Log.info(this.getClass().getName(), "migrateConfigs", "Attempting to perform Migration : " + configList.toString());
			// Saves all migrated configs in one saveConfig call, which also publishes save events;
			// a null or empty list saves nothing.
			saveConfig(new HashSet(configList));
		}
	}

	/**
	 * This is to save the single instance config descriptions if it
	 * is not already present in the config db.
	 *
	 * @param singleInstanceCDs
	 * @throws Exception
	 */
	private void saveSingleInstanceConfigs(List<ConfigDescription> singleInstanceCDs) throws Exception {
		Set<Config> configsToBeSaved = new HashSet<>();

		for (ConfigDescription cd : singleInstanceCDs) {
			Config defaultconfig = ConfigHelper.getDefaultConfig(null, cd);
			List<ConfigDescription> childCds = cd.getChildren();
			List<String> configsToBeObfuscated = new ArrayList<>();

			for (ConfigDescription cdesc : childCds) {
				if (cdesc.isObfuscate() && cdesc.hasEnvironmentSupportPattern() == false) {
					configsToBeObfuscated.add(cdesc.getKey());
				}
			}

			for (String obfuscateChild : configsToBeObfuscated) {
				Config obfuscateConfig = defaultconfig.getChild(obfuscateChild);

				//For the $ variables loading the property descriptors, default value will be null, controlled here
				if (obfuscateConfig.getValue() != null) {
					Log.notice(this.getClass().getName(), "saveSingleInstanceConfigs", "Encrypting password for Property: " + obfuscateChild + "ConfigDescription: " + cd.getKey());
					obfuscateConfig.setValue(ConfigHelper.encrypt((String) obfuscateConfig.getValue()));
				}

			}

			configsToBeSaved.add(defaultconfig);
		}

		// All defaults go through one saveConfig call, so failures are collected together and
		// events are grouped by key.
		saveConfig(configsToBeSaved);
		Log.notice(ConfigManagerImpl.class.getName(), "saveConfigIfNotInDB", "Saved Single Instance Configs to DB successfuly : " + configsToBeSaved);
	}

	private static String getCurrentUser() {
		// Falls back to testUser when ZConnection has no user profile; otherwise the profile's sub
		// id names the user on each event.
		String user = "testUser";

		UserProfile userProfile = ZConnection.getInstance().getUserProfile();

		if (userProfile != null)
			user = userProfile.getSubId();

		return user;
	}

	private Config createUserConfig(String userId, String firstName, String lastName, String subId, String compId, String propertyDescription, String userLevel, boolean connectToBasketServer,
	                                String loginId, List<String> roles, String email) {
		// Builds a /User config whose id is the user id, with one child per field under a display
		// label. connectToBasketServer is stored as a Boolean and roles as the list.
		Config config = new Config();
		config.setKey("/User");
		config.setId(userId);

		Config userIdConfig = new Config();
		userIdConfig.setKey("User Id");
		userIdConfig.setValue(userId);
		config.addChild(userIdConfig);

		Config firstNameConfig = new Config();
		firstNameConfig.setKey("First Name");
		firstNameConfig.setValue(firstName);
		config.addChild(firstNameConfig);

		Config lastNameConfig = new Config();
		lastNameConfig.setKey("Last Name");
		lastNameConfig.setValue(lastName);
		config.addChild(lastNameConfig);

		Config subIdConfig = new Config();
		subIdConfig.setKey("Sub Id");
		subIdConfig.setValue(subId);
		config.addChild(subIdConfig);

		Config compIdConfig = new Config();
		compIdConfig.setKey("Comp Id");
		compIdConfig.setValue(compId);
		config.addChild(compIdConfig);

		Config propertyDescriptorConfig = new Config();
		propertyDescriptorConfig.setKey("Properties");
		propertyDescriptorConfig.setValue(propertyDescription);
		config.addChild(propertyDescriptorConfig);

		Config userLevelConfig = new Config();
		userLevelConfig.setKey("User Auth");
		userLevelConfig.setValue(userLevel);
		config.addChild(userLevelConfig);

		Config connectToBasketServerConfig = new Config();
		connectToBasketServerConfig.setKey("Connect to basket server");
		connectToBasketServerConfig.setValue(connectToBasketServer);
		config.addChild(connectToBasketServerConfig);

		Config loginIdConfig = new Config();
		loginIdConfig.setKey("Login Id");
		loginIdConfig.setValue(loginId);
		config.addChild(loginIdConfig);

		Config rolesConfig = new Config();
		rolesConfig.setKey("Roles");
		rolesConfig.setValue(roles);
		config.addChild(rolesConfig);

		Config emailConfig = new Config();
		emailConfig.setKey("Email");
		emailConfig.setValue(email);
		config.addChild(emailConfig);
		return config;
	}

	private Connection getConnection() {
		Connection con = null;
		try {
			// A failure is logged and null is returned instead of an exception.
			con = directDBConnection.getConnection();
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "getConnection", "Failed retrieving dataSource connection : " + e.getMessage());
		}
		return con;
	}

	/**
	 * Reconnect the configutil & basedatasource
	 */
	private void reconnect() {
		try {
			Log.info(this.getClass().getName(), "reconnect", "DB connection restored : Reconnecting configUtil & dataSource connection");
			// Called when the DB engine reports the database up; errors are logged and not
			// rethrown.
			directDBConnection.resetIfConnectionLost();
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "getConnection", "Failed Reconnecting ConfigUtil & DataSource connection : " + e.getMessage());
		}
	}

	@Override
	public Config loadGlobalConfig(String key) throws Exception {

		// A null key returns null without touching the database. Otherwise the instance named
		// GLOBAL under the key is loaded and flagged as global.
		if (key == null) {
			return null;
		}

		Config globalConfig = loadConfig(new ConfigPath(key, "GLOBAL"));

		if (globalConfig != null) {

			// Ideally this is not needed.  Still good to mark it.
			globalConfig.setGlobal(true);

		}

		return globalConfig;

	}

	@Override
	public Config loadEffectiveConfig(String userorGroupName, String key) throws Exception {
		// Both effective-config forms are resolved entirely by GlobalPropertiesManager.
		return GlobalPropertiesManager.getEffectiveConfig(userorGroupName, key);
	}

	@Override
	public Config loadEffectiveConfig(String userOrGroup, String key, String name) throws Exception {
		return GlobalPropertiesManager.getEffectiveConfig(userOrGroup, key, name);
	}

	/**
	 * Returns List of groups existing in the System
	 *
	 * @return Set<Config>
	 * @throws Exception
	 */
	@Override
	public Set<Config> getAllGroupConfigs() throws Exception {
		Log.info(this.getClass().getName(), "getAllGroupConfigs", "Loading all groups existing in the system");
		// Group configs are all configs stored with TYPE /Groups.
		return loadConfigs("/Groups");
	}

	@Override
	public Set<String> getAllGroups() throws Exception {
		Set<String> groups = new HashSet<>();
		Set<Config> groupConfigs = getAllGroupConfigs();

		if (groupConfigs == null)
			return groups;

		// Group names are taken from each Config's toString.
		for (Config config : groupConfigs)
			groups.add(config.toString());

		return groups;
	}

	/**
	 * Returns list of users assigned for the group
	 *
	 * @param groupName
	 * @return Set<String>
	 * @throws Exception
	 */
	@Override
	public Set<String> getUsers(String groupName) throws Exception {
		Set<String> users = new HashSet<>();
		Log.info(this.getClass().getName(), "getUsersUnderGroup", "Loading users assigned for the following Group : " + groupName);
		// Users are read from configs stored under /Users. A user matches when its Groups child
		// holds a List containing groupName; any other value type is ignored.
		Set<Config> userConfigs = loadConfigs("/Users");

		if (userConfigs == null)
			return users;

		for (Config userConfig : userConfigs) {
			if (userConfig != null) {
				Config groupsChild = userConfig.getChild("Groups");
				if (groupsChild != null) {
					Object value = groupsChild.getValue();
					if (value != null) {
						if (value instanceof List) {
							List<Object> groups = (List<Object>) value;
							if (groups.contains(groupName))
								users.add(userConfig.getId());
						}
					}
				}
			}
		}

		return users;
	}

	/**
	 * DB engine exception events are ignored.
	 */
	public void exceptionThrown(DBEngineEvent e) {
	}

	public void onDBEngineStatusEvent(StatusInfo statusInfo) {
		// Status 0 is logged as down, and status 2 is logged as up and triggers reconnect; any
		// other status is ignored.
		if (statusInfo.getStatus() == 0) {
			Log.notice(this.getClass().getName(), "onDBEngineStatusEvent", "DB status : down");
		} else if (statusInfo.getStatus() == 2) {
			Log.notice(this.getClass().getName(), "onDBEngineStatusEvent", "DB status : Up");
			reconnect();
		}
	}

	public static void main(String args[]) throws Exception {
		// Initializes PropertyFile with empty properties in server mode, sets the DB system
		// properties, and asks the factory for a config manager with the same connection values.
		PropertyFile.getInstance().init(new Properties());
		PropertyFile.getInstance().setIsServer(true);

		System.setProperty("DB_URL", "jdbc:oracle:thin:@localhost:1521:PTS");
		System.setProperty("DB_User", "aldavio");
		System.setProperty("DB_Password", "PASSWORD_PLACEHOLDER");

		IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
		factory.getConfigManager("jdbc:oracle:thin:@localhost:1521:PTS", "aldavio", "PASSWORD_PLACEHOLDER");
	}
}
