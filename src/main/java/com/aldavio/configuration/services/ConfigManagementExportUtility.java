/*
 * Publishes four remote service objects over RMI. The constructor reads the registry port and an
 * optional export port from servlet init parameters and sets the RMIIO exporter port system
 * property. When RMI_SSL is true, it also turns on RMI SSL. exportConfigService must then be
 * called to export each service object and bind its stub by name in a registry on localhost.
 * Export and bind failures are logged rather than thrown, so a service can be missing from the
 * registry without the caller seeing an error.
 */
package com.aldavio.configuration.services;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.admin.commons.IRemoteService;
import com.aldavio.admin.commons.RemoteAdminServiceImpl;
import com.aldavio.clientstartup.IUserAuthenticator;
import com.aldavio.configuration.remote.commons.IConfigRemoteService;
import com.aldavio.configuration.remote.commons.RemoteConfigServicImpl;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.webstart.ConfigService;
import com.aldavio.configuration.webstart.ConfigServiceImpl;
import com.aldavio.utils.rmi.RMIUtil;
import com.aldavio.webstart.ConfigUserAuthenticator;

import java.rmi.Remote;
import java.rmi.registry.Registry;
import java.security.Security;

import javax.servlet.ServletContext;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ConfigManagementExportUtility {

	/**
	 * Source of the init parameters, which are read once during construction.
	 */
	private ServletContext context;

	/**
	 * Registry port, from the remoteAuthenticationPort init parameter; every binding goes to a
	 * registry on this port.
	 */
	private int port;
	/**
	 * Port each service object is exported on, from remoteAuthenticationPort2; it stays 0 when
	 * that parameter is missing or blank.
	 */
	private int port2;

	private IConfigRemoteService configRemoteServiceStub;
	private ConfigService configServiceStub;
	private IUserAuthenticator configUserAuthenticatorStub;
	
	private IRemoteService remoteServiceStub;
	
	/**
	 * The implementations are held in static fields, so each new instance of this class replaces
	 * the previous ones, while the stubs belong to each instance.
	 */
	private static RemoteAdminServiceImpl remoteAdminServiceImpl;
	private static RemoteConfigServicImpl remoteConfigServicImpl;
	private static ConfigUserAuthenticator configUserAuthenticator;
	private static ConfigServiceImpl configServiceImpl;

	public ConfigManagementExportUtility(ServletContext context) {
		this.context = context;
		initializeRegistry();
	}
	
	/**
	 * Exports and binds in a fixed order: the user authenticator, the config service, the admin
	 * service, then the remote config service, each under its own registry name.
	 */
	public void exportConfigService() throws Exception {
		exportConfigUserAuthenticator();
		exportConfigServiceImpl();
		exportAdminService();
		exportRemoteService();
	}

	private void exportAdminService() throws Exception {
		remoteAdminServiceImpl = new RemoteAdminServiceImpl();

		try {
			// On failure only a log entry is written, and the method still goes on to bind
			// whatever the stub field then holds.
			remoteServiceStub = (IRemoteService) RMIUtil.exportObject(
					remoteAdminServiceImpl, port2);
		} catch (Exception e2) {
			Log.error(getClass().getName(), "exportAdminService",
					"Unable to export remoteAdminServiceImpl object ");
		}

		exportRMIObject("REMOTE_ADMIN_SERVICE", remoteServiceStub);
	}

	private void exportRemoteService() {
		remoteConfigServicImpl = new RemoteConfigServicImpl();

		try {
			configRemoteServiceStub = (IConfigRemoteService) RMIUtil.exportObject(
					remoteConfigServicImpl, port2);
		} catch (Exception e2) {
			Log.error(getClass().getName(), "exportRemoteService",
					"Unable to export remoteConfigServicImpl object ");
		}

		exportRMIObject("CONFIG_REMOTE_SERVICE", configRemoteServiceStub);
	}
    
	private void exportConfigUserAuthenticator() {
		configUserAuthenticator = new ConfigUserAuthenticator();

		try {
			configUserAuthenticatorStub = (IUserAuthenticator) RMIUtil
					.exportObject(configUserAuthenticator, port2);
		} catch (Exception e2) {
			Log.error(getClass().getName(), "exportConfigUserAuthenticator",
					"Unable to export configUserAuthenticator object ");
		}

		exportRMIObject("ConfigUserAuthenticator",
				configUserAuthenticatorStub);
	}

	private void exportConfigServiceImpl() {
		configServiceImpl = new ConfigServiceImpl();
		try {
			configServiceStub = (ConfigService) RMIUtil.exportObject(
					configServiceImpl, port2);
		} catch (Exception e2) {
			Log.error(getClass().getName(), "exportConfigServiceImpl",
					"Unable to export configServiceImpl object ");
		}
		exportRMIObject("CONFIG_SERVICE", configServiceStub);
	}

	private void initializeRegistry() {
		Log.notice(ConfigManagementExportUtility.class.getName(),
				"initializeRegistry",
				"Attempting to Install Remote Authenticator");

		// Add the Bouncy Castle security provider
		Security.addProvider(new BouncyCastleProvider());

		// Read the remote authenticator port
		String remoteAuthenticationPort = context
				.getInitParameter("remoteAuthenticationPort");
		// Throws NumberFormatException if the parameter is absent or not a number, which fails the
		// constructor before anything is exported.
		port = Integer.parseInt(remoteAuthenticationPort);
		// Publish the port as a system property
		System.setProperty("remoteAuthenticationPort",
				context.getInitParameter("remoteAuthenticationPort"));

		// RMIIO exporter port; hard coded later if not available
		String port2Str = context.getInitParameter("remoteAuthenticationPort2");
		if (port2Str != null) {
			port2Str = port2Str.trim();
			if (port2Str.length() > 0) {
				port2 = Integer.parseInt(port2Str);
			}
		}

		// Called even when port2 is 0. In that case fixRMIIOPort writes 12951 into the system
		// property, but only its own parameter changes, so the port2 field used for exports stays
		// 0.
		fixRMIIOPort(port2);

		// SSL is set up only when the RMI_SSL system property reads true; a failure there is
		// logged and construction continues.
		if (PropertyFile.isTrue(System.getProperty("RMI_SSL"))) {
			try {
				initializeSSL();
			} catch (Exception e) {
				Log.error(getClass().getName(), "initializeRegistry", e
						.getMessage(), e);
			}
		}

		Log.notice(ConfigManagementExportUtility.class.getName(),
				"initializeRegistry",
				"Remote Authenticator Installation Done");
	}

	private void fixRMIIOPort(int exportPort) {
		if (exportPort == 0) {
			exportPort = 12951;

			Log.notice(ConfigManagementExportUtility.class.getName(),
					"fixRMIIOPort", "Hard Coding RMIIO Port to :" + exportPort);
		}
		// set the RMI-IO Exporter port
		System.setProperty("com.healthmarketscience.rmiio.exporter.port", String
				.valueOf(exportPort));
	}

	/**
	 * Each call first tries to create a registry on localhost at port. Once a registry exists,
	 * later calls fail that step, log a warning and look the registry up instead. rebind replaces
	 * any earlier binding under the same name, so a repeated export overwrites rather than fails.
	 */
	private void exportRMIObject(String name, Remote stub) {
		Log.notice(ConfigManagementExportUtility.class.getName(),
				"exportRMIObject", "Attempting to export Remote object with name : " + name);

		Registry rmiRegistry = null;
		try {
			Log.notice(ConfigManagementExportUtility.class.getName(),
					"exportRMIObject",
					"exportRMIObject", new Object[] { "Attempting to Create registry on port : " + port });
			rmiRegistry = RMIUtil.createRegistry("localhost", port);
			Log.notice(ConfigManagementExportUtility.class.getName(),
					"exportRMIObject", "Registry creation successful on port  " + port);
		} catch (Exception e) {
			Log.warning(this.getClass().getName(), "init",
					"registry already present or port no." + port
							+ " already in use.");
		}

		try {
			if (rmiRegistry == null) {
				rmiRegistry = RMIUtil.getRegistry("localhost", port);
			}

			if (rmiRegistry == null) {
				// unable to find or create an rmi registry.
				System.out.println("Failed to locate/create RMI registry.");
				return;
			}

			rmiRegistry.rebind(name, stub);
			Log.info(getClass().getName(), "init",
					"Config Service binding successful on port " + port2);

		} catch (Exception e) {
			Log.error(getClass().getName(), "init", "Failed Exporting Config Manager");
			Log.logException(5, e);
		}
	}

	/**
	 * Does nothing if RMI SSL is already on. The enabled flag is set before the keystore is
	 * loaded, so if loading fails the flag stays set and the exception goes back to
	 * initializeRegistry, which logs it.
	 */
	private void initializeSSL() throws Exception {
		// Make sure it is not already enabled
		if (RMIUtil.isRmiSslEnabled() == false) {
			RMIUtil.setRmiSslEnabled(true);

			// Set the keystore file and password
			try {
				RMIUtil.setSslKeystore(ConfigHelper.getSSLKeyStoreFile(),
						ConfigHelper.getSSLKeyStorePassword());
				Log.notice(this.getClass().getName(), "init",
						"RMI SSL enabled");
			} catch (Exception e) {
				Log.error(this.getClass().getName(), "Initialize SSL",
						"SSL initialization failed, Reason : " + e.getMessage());
				throw e;
			}
		}
	}

}
