/* Stand-in for the host client launcher's helper com.aldavio.clientstartup.LoginFrameUtil:
 * finds the server's sign-in object ("ConfigUserAuthenticator") in its RMI registry. */
package com.aldavio.clientstartup;

import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.registry.Registry;

public class LoginFrameUtil {

    private static final String AUTHENTICATOR_NAME = "ConfigUserAuthenticator";

    private LoginFrameUtil() {
    }

    /**
     * Looks the authenticator up at the ServerHost (else LoginHost, else localhost) system property and the
     * remoteAuthenticationPort (else ServerPort) system property.
     */
    public static IUserAuthenticator prepareConfigRMIConnection() throws Exception {
        String host = System.getProperty("ServerHost", System.getProperty("LoginHost", "localhost"));
        String port = System.getProperty("remoteAuthenticationPort", System.getProperty("ServerPort"));
        if (port == null) {
            throw new IllegalStateException("Neither remoteAuthenticationPort nor ServerPort is set");
        }
        Registry registry = RMIUtil.getRegistry(host, Integer.parseInt(port.trim()));
        return (IUserAuthenticator) registry.lookup(AUTHENTICATOR_NAME);
    }
}
