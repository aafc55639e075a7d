/* Stand-in for the host client launcher's user profile, com.aldavio.clientstartup.Profile:
 * what the client needs of the signed-in user (sub id, DB password, role names, password-management flag). */
package com.aldavio.clientstartup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Profile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String subId;
    private final String dbPassword;
    private final List<String> roles;
    private boolean passwordManagementEnabled;

    public Profile(String subId, String dbPassword, List<String> roles) {
        this.subId = subId;
        this.dbPassword = dbPassword;
        this.roles = new ArrayList<String>(roles);
    }

    public String getSubId() {
        return subId;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public List<String> getRoles() {
        return new ArrayList<String>(roles);
    }

    public boolean isPasswordManagementEnabled() {
        return passwordManagementEnabled;
    }

    public void setPasswordManagementEnabled(boolean passwordManagementEnabled) {
        this.passwordManagementEnabled = passwordManagementEnabled;
    }
}
