/* Stand-in for the host's login session, com.indigo.utils.db.ILoginSession: signs users in against the
 * login database (here the local database's USERINFO table). */
package com.indigo.utils.db;

import com.indigo.zclasses.UserProfile;

public interface ILoginSession {

    /**
     * Signs the user in and records the attempt.
     *
     * @param password the password, plain or as AldavioPasswordService.hashAndHex(user + password)
     * @return the user's profile, or null when the user is unknown or the password does not match
     */
    UserProfile login(String user, String password) throws Exception;

    /**
     * @return the user's profile, or null when the user is unknown or the password does not match
     */
    UserProfile getUserProfile(String user, String password) throws Exception;
}
