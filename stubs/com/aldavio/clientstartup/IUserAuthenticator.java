/* Stand-in for the host client launcher's sign-in interface, com.aldavio.clientstartup.IUserAuthenticator:
 * the remote object (bound as "ConfigUserAuthenticator") the launcher and the re-login panel ask to sign a user in. */
package com.aldavio.clientstartup;

import java.rmi.Remote;
import java.util.Set;

public interface IUserAuthenticator extends Remote {

    /**
     * @param user the user's sub id (or login id)
     * @param hashedPassword AldavioPasswordService.hashAndHex(user + password)
     * @param localIpSet the client's IP addresses
     * @param localHostName the client's host name
     * @param downloadJars whether the result should list the jars to download
     * @param passwordManagementRequired whether the password-management checks apply
     */
    AuthenticationResult authenticate(String user, String hashedPassword, Set localIpSet, String localHostName,
            boolean downloadJars, boolean passwordManagementRequired) throws Exception;
}
