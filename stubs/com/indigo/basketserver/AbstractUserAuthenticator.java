/* Stand-in for the host basket server's sign-in base class, com.indigo.basketserver.AbstractUserAuthenticator:
 * the helpers a concrete authenticator uses to fill the AuthenticationResult it returns to the launcher. */
package com.indigo.basketserver;

import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.IUserAuthenticator;
import com.aldavio.clientstartup.PMStatusMessage;
import com.aldavio.clientstartup.Profile;
import com.aldavio.password.ValidateUserResultHolder;
import com.aldavio.utils.role.Role;
import com.indigo.utils.Log;
import com.indigo.zclasses.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUserAuthenticator implements IUserAuthenticator {

    private static final String CLASS_NAME = AbstractUserAuthenticator.class.getName();

    /** No basket server runs with this program, so there is no basket-server list to write for the launcher. */
    protected void createBasketServerTextFile(String rootDir) throws Exception {
        Log.info(CLASS_NAME, "createBasketServerTextFile", "No basket servers to list under " + rootDir);
    }

    /**
     * The class path the user's client runs with: the entries of the config.class.path system property
     * (the class path the configuration code loads its descriptors from), or none.
     */
    protected List<String> obtainClasspath(UserProfile userProfile) throws Exception {
        List<String> classpath = new ArrayList<String>();
        String configClassPath = System.getProperty("config.class.path");
        if (configClassPath != null) {
            for (String entry : configClassPath.split(File.pathSeparator)) {
                if (!entry.trim().isEmpty()) {
                    classpath.add(entry.trim());
                }
            }
        }
        return classpath;
    }

    /**
     * Where the launcher fetches each class-path entry: the download URL followed by the entry's file name,
     * or the entry itself when there is no download URL.
     */
    protected List<String> obtainResourceDescriptors(List<String> classpath, String applicationCode, String downloadURL,
            String fileSource) throws Exception {
        List<String> resources = new ArrayList<String>();
        for (String entry : classpath) {
            if (downloadURL == null) {
                resources.add(entry);
            } else {
                resources.add(downloadURL + (downloadURL.endsWith("/") ? "" : "/") + new File(entry).getName());
            }
        }
        return resources;
    }

    /** Puts the client's view of the user (sub id, DB password, role names) into the result. */
    protected void setProfile(AuthenticationResult result, UserProfile userProfile) throws Exception {
        List<String> roleNames = new ArrayList<String>();
        if (userProfile.getRoles() != null) {
            for (Role role : userProfile.getRoles()) {
                roleNames.add(role.getName());
            }
        }
        result.setUserProfile(new Profile(userProfile.getSubId(), userProfile.getDbPassword(), roleNames));
    }

    /** Tells the client whether password management (and so the session idle timeout) applies to this user. */
    protected void setPMProperties(String user, AuthenticationResult result, boolean passwordManagementRequired,
            ValidateUserResultHolder validateResult) throws Exception {
        if (result.getUserProfile() != null) {
            result.getUserProfile().setPasswordManagementEnabled(passwordManagementRequired);
        }
    }

    protected void logUserAuthentication(PMStatusMessage statusMessage, String user) {
        Log.notice(CLASS_NAME, "logUserAuthentication", "Authentication of user " + user + ": " + statusMessage);
    }
}
