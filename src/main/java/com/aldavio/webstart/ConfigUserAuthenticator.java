/*
 * Authenticates Config-GUI logins by validating credentials through the password manager and
 * turning away users whose only role is the trader role. On success it builds an
 * AuthenticationResult that points the client at this host's address and a port taken from system
 * properties, with optional jar download descriptors. Failure and rejection both return a result
 * with success set to false and a status message. Each returned outcome is logged through
 * logUserAuthentication before it is returned.
 */
package com.aldavio.webstart;

import com.indigo.basketserver.AbstractUserAuthenticator;
import com.indigo.basketserver.HostMonitor;
import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.indigo.zclasses.UserProfile;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.BasketServerDescriptor;
import com.aldavio.clientstartup.PMStatusMessage;
import com.aldavio.password.PasswordManagerFactory;
import com.aldavio.password.ValidateUserResultHolder;
import com.aldavio.utils.role.Role;
import com.aldavio.utils.role.RolesManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Authenticator for Aldavio Config-GUI
 */

public class ConfigUserAuthenticator extends AbstractUserAuthenticator
{

    /**
     * Login name compared case-insensitively, so "Aldavio" or "ALDAVIO" also skip password
     * management.
     */
    private static final String ALDAVIO_USER = "aldavio";

    /**
     * 1. validates  the user name / password
     * 2. rejects users whose only role is the trader role.
     * 3. If the property file is initialized, reads the download information from it
     *      and creates the basket server text file.
     * 4. return Authentication object
     *
     * @param userName
     * @param password
     * @param localIpSet
     * @param localHostName
     * @param downloadJars
     * @param passwordMangementRequired
     *
     * @return
     */
    public AuthenticationResult authenticate(String userName, String password, Set localIpSet, String localHostName, boolean downloadJars, boolean passwordMangementRequired) throws Exception
    {
        // The aldavio user authenticates without password management.
        if (ALDAVIO_USER.equalsIgnoreCase(userName))
            passwordMangementRequired = false;
        // Holds both the status code and, on success, the user profile that later steps read.
        ValidateUserResultHolder validateResultHolder;

        // this method validates the password and returns the user profile.
        if (passwordMangementRequired)
            validateResultHolder = PasswordManagerFactory.getManager().validateUser(userName, password);
        else
            validateResultHolder = PasswordManagerFactory.getManager().validateUserWithoutPM(userName, password);

        PMStatusMessage pmStatusMessage = validateResultHolder.getPMStatusMessage();
        PMStatusMessage.PMStatusCode status = pmStatusMessage.getPMStatusCode();

        // Any status other than VALIDATE_USER_SUCCESSFUL, such as INVALID_USER_PASSWORD, takes
        // this failure branch and returns without building server descriptors.
        if (status != PMStatusMessage.PMStatusCode.VALIDATE_USER_SUCCESSFUL)
        {
            // With password management, an invalid password is also passed through the UserProfile login.
            if (passwordMangementRequired && status == PMStatusMessage.PMStatusCode.INVALID_USER_PASSWORD)
            {
                // Runs only when password management is on and the password was wrong, so the
                // UserProfile login path also sees the failed attempt.
                UserProfile.login(userName, password);
            }

            // The profile is looked up separately here because the failed validation result is not
            // read for one; a null profile is only logged and skips the trader check below.
            UserProfile userProfile = UserProfile.getUserProfile(userName, password);
            if (userProfile == null)
            {
                Log.notice("ConfigUserAuthenticator", "authenticate", "userProfile is " + userProfile);
            }
            // A trader-only user is reported as UNAUTHORIZED_USER rather than with the validator's
            // own status, so the rejection reason takes precedence over the password outcome.
            AuthenticationResult authenticationResult = setUnAuthorizedStatusForTrader(userProfile, userName);
            if (authenticationResult != null) return authenticationResult;

            // Other failures carry the validator's status message unchanged back to the client.
            authenticationResult = new AuthenticationResult(false, null, null, null);

            authenticationResult.setPMStatusMessage(validateResultHolder.getPMStatusMessage());
            logUserAuthentication(authenticationResult.getPMStatusMessage(), userName);
            return authenticationResult;
        }

        // On success the profile comes from the validation result, not from a second lookup.
        UserProfile userProfile = validateResultHolder.getUserProfile();

        AuthenticationResult authenticationResult = setUnAuthorizedStatusForTrader(userProfile, userName);
        if (authenticationResult != null) return authenticationResult;

        String downloadURL = null;
        String fileSource = null;
        // When the property file is not initialized, downloadURL and fileSource stay null and are
        // passed on that way to obtainResourceDescriptors.
        PropertyFile propertyFile = PropertyFile.getInstance();
        if (propertyFile.isInitialized())
        {
            Log.notice("ConfigUserAuthenticator", "authenticate", "Authenticating user with LoginID: {" + userName + " } and SubID { " + userProfile.getSubId() + " }");
            downloadURL = propertyFile.getString("DownloadURL");
            fileSource = propertyFile.getRootDir();
            createBasketServerTextFile(propertyFile.getRootDir());
        }
        String serverIP = "127.0.0.1";
        String serverPort = "12950";

        serverIP = getServerIP();// neuron server ip address
        // The port defaults to "12950" unless the remoteAuthenticationPort system property is set.
        serverPort = System.getProperty("remoteAuthenticationPort", serverPort);

        List<BasketServerDescriptor> appServerDescriptors = new ArrayList<BasketServerDescriptor>();
        // A non-numeric remoteAuthenticationPort makes parseInt throw NumberFormatException, which
        // leaves authenticate through its throws clause.
        BasketServerDescriptor appServerDesc = new BasketServerDescriptor(serverIP, Integer.parseInt(serverPort));
        appServerDescriptors.add(appServerDesc);
        String applicationCode = "";

        // Resource descriptors are built only when downloadJars is true; otherwise the result
        // carries null for them, and the application code is always the empty string.
        authenticationResult = new AuthenticationResult(true, appServerDescriptors, downloadJars ? obtainResourceDescriptors(obtainClasspath(userProfile), applicationCode, downloadURL, fileSource)
                : null, applicationCode);

        setProfile(authenticationResult, userProfile);
        setPMProperties(userName, authenticationResult, passwordMangementRequired, validateResultHolder);
        authenticationResult.setPMStatusMessage(new PMStatusMessage(PMStatusMessage.PMStatusCode.LOGIN_SUCCESSFUL));

        // The UserProfile login is recorded only after the result is fully built, and only under
        // password management.
        if (passwordMangementRequired) UserProfile.login(userName, password);

        logUserAuthentication(authenticationResult.getPMStatusMessage(), userName);

        return authenticationResult;
    }

    /**
     * Falls back to the literal "localhost" when the local host cannot be resolved, so the
     * descriptor always has a host.
     */
    private static String getServerIP()
    {
        try
        {
            InetAddress inetAddress = HostMonitor.getLocalHost();
            return inetAddress.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            Log.warning("ConfigUserAuthenticator", "getServerIP", "Exception while getting Server IP Address");
            return "localhost";
        }
    }

    /**
     * Null roles count as unauthorized; an empty role list counts as authorized.
     */
    private boolean isAuthorized(UserProfile userProfile)
    {
        if (userProfile.getRoles() == null)
        {
            return false;
        }
        List<Role> roleList = userProfile.getRoles();
        // Only a list of exactly one role that is the trader role is refused: [TRADER] gives
        // false, while [TRADER, ADMIN] gives true.
        if (roleList.size() == 1 &&
                roleList.contains(RolesManager.DefaultRoles.TRADER_ROLE))
            return false;
        else
            return true;
    }

    /**
     * Returns null to mean "continue", either when the profile is null or when the user is
     * authorized; callers test for non-null and return it directly.
     */
    private AuthenticationResult setUnAuthorizedStatusForTrader(UserProfile userProfile, String userName)
    {
        AuthenticationResult authenticationResult = null;
        if (userProfile != null && !isAuthorized(userProfile))
        {
            /**
             * Authentication will return setAuthenticationStatus as UNAUTHORIZED_USER
             */
            authenticationResult = new AuthenticationResult(false, null, null, null);
            authenticationResult.setPMStatusMessage(new PMStatusMessage(PMStatusMessage.PMStatusCode.UNAUTHORIZED_USER));
            //Logging Unauthorized User attempt
            logUserAuthentication(authenticationResult.getPMStatusMessage(), userName);
        }
        return authenticationResult;
    }

}
