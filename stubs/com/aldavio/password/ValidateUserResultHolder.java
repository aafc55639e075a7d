/* Stand-in for the host password-management service's check result, com.aldavio.password.ValidateUserResultHolder:
 * the status of a password check and, when it succeeded, the user's profile. */
package com.aldavio.password;

import com.aldavio.clientstartup.PMStatusMessage;
import com.indigo.zclasses.UserProfile;

public class ValidateUserResultHolder {

    private final PMStatusMessage pmStatusMessage;
    private final UserProfile userProfile;

    public ValidateUserResultHolder(PMStatusMessage pmStatusMessage, UserProfile userProfile) {
        this.pmStatusMessage = pmStatusMessage;
        this.userProfile = userProfile;
    }

    public PMStatusMessage getPMStatusMessage() {
        return pmStatusMessage;
    }

    /** The user's profile; null unless the check succeeded. */
    public UserProfile getUserProfile() {
        return userProfile;
    }
}
