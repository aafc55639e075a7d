/*
 * Startup service for configuration management, where start runs a fixed sequence. It first makes
 * sure the DB_Password system property is set and the default classpath config is writable, then
 * runs global property migrations and checks and refreshes admin roles and permissions. Next it
 * registers config listeners for roles, environment, users and groups, exports the remote
 * services, and finally initializes the user-group accessor. Several steps catch and log their own
 * errors, so start carries on past them. stop unregisters the accessor's listeners and removes the
 * listeners this instance registered, using the objects held in its fields.
 */
package com.aldavio.configuration.services;

import com.indigo.utils.Log;
import com.indigo.utils.db.ILoginSession;
import com.indigo.utils.db.SessionFactory;
import com.indigo.zclasses.UserProfile;
import com.aldavio.admin.listeners.ActiveEnvironMentConfigListener;
import com.aldavio.admin.listeners.AdminRolesConfigListener;
import com.aldavio.admin.listeners.EnvironMentConfigListener;
import com.aldavio.admin.util.AdminRolesManager;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.global.UserGroupAccessor;
import com.aldavio.configuration.global.listeners.GroupApproverConfigListener;
import com.aldavio.configuration.global.listeners.UserApproverConfigListener;
import com.aldavio.configuration.util.ConfigDescriptorUtil;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.library.util.AbstractService;
import com.aldavio.utils.role.PluginPropertyRolePermMigrator;
import com.aldavio.utils.role.RolesManager;

import javax.servlet.ServletContext;

public class ConfigManagementService extends AbstractService {

	public static final String SERVICE_NAME = "CONFIG_MANAGEMENT_SERVICE";

	private static final String CLASS_NAME = ConfigManagementService.class
			.getName();

	private ConfigManagementExportUtility configManagementExportUtility;

	private ServletContext context;

	/**
	 * Listener objects are kept in fields because removal in stop must pass the same instances
	 * that were registered.
	 */
	private AdminRolesConfigListener listener = new AdminRolesConfigListener();
	private EnvironMentConfigListener envListener;
	private ActiveEnvironMentConfigListener activeEnvListener = new ActiveEnvironMentConfigListener();
	private ConfigListener userApproverListener = new UserApproverConfigListener();
	private ConfigListener groupApproverListener = new GroupApproverConfigListener();

	public ConfigManagementService(ServletContext context) {
		super(SERVICE_NAME, "Config Management Service", "Automatic");
		this.context = context;
	}

	public void start() throws Exception {
		Log.notice(this.getClass().getName(), "start",
				"Starting ConfigManagementService");

		// Runs first, so that a DB_Password looked up here is already published when the later
		// steps and the environment listener start.
		verifyDefaultClasspath();

		GlobalPropertiesManager.migrateSystemWideProperties();
		GlobalPropertiesManager.migrateFixCacheMsgConfigurations();
		GlobalPropertiesManager.verifyGlobalConfigs();
		ConfigDescriptorUtil.verifySingleInstanceConfigs();

		performAdminRolesManagement();
		addEnvironmentConfigListener();
		addApproverConfigListener();

		// Export errors, including a missing or bad port parameter, are logged here, and startup
		// continues without those remote services.
		try {

			configManagementExportUtility = new ConfigManagementExportUtility(
					this.context);
			configManagementExportUtility.exportConfigService();

		} catch (Exception e1) {
			Log.error(this.getClass().getName(), "init", e1.getMessage(), e1);
		}

		// Called for its side effect of creating the accessor; stop later calls
		// unregisterListeners through the same getInstance call.
		UserGroupAccessor.getInstance();

		Log.notice(this.getClass().getName(), "start",
				"ConfigManagementService Startup Done");
	}

	/**
	 * Syncs the admin roles config with the current role names and new admin operations and grants
	 * super-admin permissions. Only then does it register the roles listener, so these updates are
	 * made before the listener is attached. A failed plugin permission migration is logged, and
	 * startup goes on.
	 */
	private void performAdminRolesManagement() {
		AdminRolesManager.updateAdminRolesConfig(RolesManager.getInstance()
				.getRolesName());
		AdminRolesManager.updateNewAdminOperations();

		GenericPluginUtils.setSuperAdminPermissions();
		addRolesConfigListener();

		PluginPropertyRolePermMigrator migrator = new PluginPropertyRolePermMigrator();
		boolean isMigrationSuccess = migrator.migrateConfig();
		if (!isMigrationSuccess) {
			Log
					.error(CLASS_NAME, "performAdminRolesManagement",
							"Failed to migrate Plugin Property Role Permissions from CD to DB.");
		}
	}

	private void addRolesConfigListener() {
		try {
			ConfigManagerFactory.getInstance().getConfigManager()
					.addConfigListener("/Roles", listener);
			Log.notice(this.getClass().getName(), "addRolesConfigListener",
					"Added Admin roles Related ConfigListener.");
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "addRolesConfigListener",
					"Unable to add Roles Config Listener", e);
		}

	}

	private void removeRolesConfigListener() {
		try {
			ConfigManagerFactory.getInstance().getConfigManager()
					.removeConfigListener(listener);
			Log.notice(ConfigManagementService.class.getName(),
					"removeRolesConfigListener",
					"Removed Admin roles Related ConfigListener.");
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "addRolesConfigListener",
					"Unable to Remove Roles Config Listener", e);
		}
	}

	/**
	 * Attaches envListener to /Environment and activeEnvListener to /Environment/Configuration; an
	 * error stops at whatever point was reached and is only logged.
	 */
	private void addEnvironmentConfigListener() {
		try {
			IConfigManager configManager = ConfigManagerFactory.getInstance()
					.getConfigManager();
			// built here, once verifyDefaultClasspath has published the DB password it opens its config manager with
			envListener = new EnvironMentConfigListener();
			configManager.addConfigListener("/Environment", envListener);
			configManager.addConfigListener("/Environment/Configuration",
					activeEnvListener);
			Log
					.notice(this.getClass().getName(),
							"addEnvironmentConfigListener",
							"Added Environment Related ConfigListener.");
		} catch (Exception e) {
			Log.error(this.getClass().getName(),
					"addEnvironmentConfigListener",
					"Unable to add Environment Config Listener", e);
		}
	}

	private void removeEnvironmentConfigListener() {
		try {
			ConfigManagerFactory.getInstance().getConfigManager()
					.removeConfigListener(envListener);
			ConfigManagerFactory.getInstance().getConfigManager()
					.removeConfigListener(activeEnvListener);
			Log.notice(ConfigManagementService.class.getName(),
					"removeEnvironmentConfigListener",
					"Removed Environment Related ConfigListener.");
		} catch (Exception e) {
			Log.error(this.getClass().getName(),
					"removeEnvironmentConfigListener",
					"Unable to Remove Environment Config Listener", e);
		}
	}

	/**
	 * Attaches the user approver listener to /Users and the group approver listener to /Groups;
	 * errors are logged, not thrown.
	 */
	private void addApproverConfigListener() {
		try {
			IConfigManager configManager = ConfigManagerFactory.getInstance()
					.getConfigManager();
			configManager.addConfigListener("/Users",
					userApproverListener);
			configManager.addConfigListener("/Groups", groupApproverListener);
			Log.notice(this.getClass().getName(),
					"addApproverConfigListener",
					"Added Approver Related ConfigListener.");
		} catch (Exception e) {
			Log.error(this.getClass().getName(),
					"addApproverConfigListener",
					"Unable to add Approver Config Listener", e);
		}
	}

	private void removeApproverConfigListener() {
		try {
			ConfigManagerFactory.getInstance().getConfigManager()
					.removeConfigListener(userApproverListener);
			ConfigManagerFactory.getInstance().getConfigManager()
					.removeConfigListener(groupApproverListener);
			Log.notice(this.getClass().getName(),
					"removeApproverConfigListener",
					"Removed Approver Related ConfigListener.");
		} catch (Exception e) {
			Log.error(this.getClass().getName(),
					"removeApproverConfigListener",
					"Unable to Remove Approver Config Listener", e);
		}
	}

	/**
	 * Removes listeners by object reference, so it relies on the fields still holding the
	 * instances registered in start; envListener is null if start never reached
	 * addEnvironmentConfigListener.
	 */
	public void stop() throws Exception {
		UserGroupAccessor.getInstance().unregisterListeners();
		removeRolesConfigListener();
		removeEnvironmentConfigListener();
		removeApproverConfigListener();
	}

	/**
	 * Ensures DB_Password is set, looking it up through a login session when it is absent. Then,
	 * only if DB_User, DB_URL and the password are all known, it clears the read-only flag on the
	 * DEFAULT_CLASSPATH config and saves it. Any exception is caught, and only its message is
	 * logged.
	 */
	private void verifyDefaultClasspath() {
		try {
			String dbUser = System.getProperty("DB_User");
			String dbUrl = System.getProperty("DB_URL");
			String dbPassword = System.getProperty("DB_Password");

			// The db password can be null; in that case read it from the
			// database and set it in the DB_Password property.
			if (dbPassword == null) {
				// Logs into the database with the separate DB_LoginUser and DB_LoginPassword
				// credentials, then reads the profile for the AS_User and AS_Password account;
				// that profile's stored DB password becomes DB_Password.
				String dbDriver = System.getProperty("DB_Driver");
				String dbURL = System.getProperty("DB_URL");
				String dbLoginUser = System.getProperty("DB_LoginUser");
				String dbLoginPswd = System.getProperty("DB_LoginPassword");
				SessionFactory
						.initLoginSession(dbDriver, dbURL, dbLoginUser,
								dbLoginPswd);
				ILoginSession loginSession = SessionFactory.getLoginSession();
				UserProfile up = loginSession.getUserProfile(System
						.getProperty("AS_User"), System
						.getProperty("AS_Password"));

				// If no profile is found, the password stays null and the classpath check below is
				// skipped.
				if (up != null) {
					dbPassword = up.getDbPassword();
					Log.info(this.getClass().getName(),
							"verifyDefaultClasspath",
							"Setting the db password");
					System.setProperty("DB_Password", dbPassword);
				}
			}

			if (dbUser != null && dbUrl != null && dbPassword != null) {
				Log.info(this.getClass().getName(),
						"verifyDefaultClasspath",
						"Verifying default classpath");

				IConfigManager configManager = ConfigManagerFactory
						.getInstance().getConfigManager();

				Config defaultClasspath = configManager
						.loadConfig(new ConfigPath("/Classpath",
								"DEFAULT_CLASSPATH"));

				// A writable config is left untouched; only a read-only one is flipped and saved.
				if (defaultClasspath != null) {
					if (defaultClasspath.isReadOnly()) {
						Log.info(this.getClass().getName(),
								"verifyDefaultClasspath",
								"DEFAULT_CLASSPATH found to be read only");
						defaultClasspath.setReadOnly(false);
						configManager.saveConfig(defaultClasspath);
						Log.info(this.getClass().getName(),
								"verifyDefaultClasspath",
								"Default classpath verified");
					}
				} else {
					Log
							.info(
									this.getClass().getName(),
									"verifyDefaultClasspath",
									"DEFAULT_CLASSPATH not available in system");
				}
			}
		} catch (Exception e) {
			Log.error(this.getClass().getName(),
					"verifyDefaultClasspath", "Failed Verifying Default classpath",
					new Object[] { e.getMessage() });
		}
	}

}
