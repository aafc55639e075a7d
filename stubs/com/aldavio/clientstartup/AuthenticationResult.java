/* Stand-in for the host client launcher's sign-in result, com.aldavio.clientstartup.AuthenticationResult:
 * whether the user was let in, the servers and jars for the launcher, the user's profile and the status message. */
package com.aldavio.clientstartup;

import java.io.Serializable;
import java.util.List;

public class AuthenticationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean authenticated;

    // for the launcher: where the application servers are, which jars to fetch, which application to start
    private final List<BasketServerDescriptor> appServers;
    private final List<String> resourceDescriptors;
    private final String applicationCode;

    private PMStatusMessage pmStatusMessage;
    private Profile userProfile;

    public AuthenticationResult(boolean authenticated, List<BasketServerDescriptor> appServers,
            List<String> resourceDescriptors, String applicationCode) {
        this.authenticated = authenticated;
        this.appServers = appServers;
        this.resourceDescriptors = resourceDescriptors;
        this.applicationCode = applicationCode;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public PMStatusMessage getPMStatusMessage() {
        return pmStatusMessage;
    }

    public void setPMStatusMessage(PMStatusMessage pmStatusMessage) {
        this.pmStatusMessage = pmStatusMessage;
    }

    /** The signed-in user's profile; null when the sign-in failed. */
    public Profile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(Profile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * The launcher's install directory on the machine reading the result (the client): the "Root" system
     * property, else the working directory.
     */
    public String getRootDirectory() {
        return System.getProperty("Root", System.getProperty("user.dir"));
    }
}
