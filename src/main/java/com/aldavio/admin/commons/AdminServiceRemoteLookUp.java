/*
 * Looks up a named remote object in an RMI registry at the given host and port. When the RMI SSL
 * system property is true, it first switches RMIUtil into SSL mode with the configured keystore.
 * It returns null without any lookup when the name or the port is null.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.Remote;
import java.rmi.registry.Registry;

public class AdminServiceRemoteLookUp {

	public static Remote lookupRemoteObject(String remoteObjectName,
			String rmiHost, Integer rmiPort) throws Exception {
		Remote remoteObj = null;
		if (remoteObjectName != null && rmiPort != null) {
			Log.notice(
					AdminServiceRemoteLookUp.class.getName(),
					"lookupServerObject",
					"Attempting to retreive Remote Object from Application Server via RMI, RMI Host : "
							+ rmiHost + ", RMI Port : " + rmiPort);
			// The SSL flag is read again on every call. The SSL switch and keystore are set before
			// getRegistry is called.
			boolean rmiSslEnabled = PropertyFile.isTrue(System
					.getProperty(ConfigConstants.SYSTEM_PROPERTY.RMI_SSL.getValue()));
			if (rmiSslEnabled) {
				Log.notice(AdminServiceRemoteLookUp.class.getName(),
						"connectRMI", "RMI SSL enabled.");
				RMIUtil.setRmiSslEnabled(true);
				RMIUtil.setSslKeystore(ConfigHelper.getSSLKeyStoreFile(),
						ConfigHelper.getSSLKeyStorePassword());
			} else {
				Log.notice(AdminServiceRemoteLookUp.class.getName(),
						"lookupServerObject", "RMI SSL disabled.");
			}

			Registry rmiRegistry = RMIUtil.getRegistry(rmiHost, rmiPort);
			remoteObj = rmiRegistry.lookup(remoteObjectName);

		}
		return remoteObj;

	}
}
