/* Stand-in for the host password-management service (the type com.aldavio.password.PasswordManagerFactory
 * hands out): checks a user's password against the local database's users (USERINFO, through
 * com.indigo.zclasses.UserProfile) and keeps the users' last-active dates. The host's further rules
 * (expiry, lock-out, history) have no tables here and are not applied. */
package com.aldavio.password;

import com.aldavio.clientstartup.PMStatusMessage;
import com.aldavio.clientstartup.PMStatusMessage.PMStatusCode;
import com.indigo.utils.Log;
import com.indigo.zclasses.UserProfile;

import java.util.Date;

public class PasswordManager {

    PasswordManager() {
    }

    /**
     * Checks the password with password management: on success the user's last-active date is updated.
     *
     * @param password the password, plain or as AldavioPasswordService.hashAndHex(user + password)
     */
    public ValidateUserResultHolder validateUser(String user, String password) throws Exception {
        ValidateUserResultHolder result = validateUserWithoutPM(user, password);
        if (result.getUserProfile() != null) {
            updateActiveDate(result.getUserProfile().getSubId());
        }
        return result;
    }

    /** Checks the password only. An unknown user and a wrong password give the same answer. */
    public ValidateUserResultHolder validateUserWithoutPM(String user, String password) throws Exception {
        UserProfile profile = UserProfile.getUserProfile(user, password);
        if (profile == null) {
            Log.notice(PasswordManager.class.getName(), "validateUser", "Invalid user name or password for " + user);
            return new ValidateUserResultHolder(new PMStatusMessage(PMStatusCode.INVALID_USER_PASSWORD), null);
        }
        return new ValidateUserResultHolder(new PMStatusMessage(PMStatusCode.VALIDATE_USER_SUCCESSFUL), profile);
    }

    public void updateActiveDate(String subId) {
        PwdMgmtDBLayerFactory.getSource().setLastActiveDate(subId, new Date());
    }
}
