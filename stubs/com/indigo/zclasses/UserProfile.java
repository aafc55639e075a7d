/* Stand-in for the host platform's user record, com.indigo.zclasses.UserProfile.
 * Built from the user's USERINFO row in the local database (see com.indigo.utils.db.UserTable), and only
 * after the password given matched the stored one. */
package com.indigo.zclasses;

import com.aldavio.utils.role.Role;
import com.indigo.utils.Log;
import com.indigo.utils.db.UserTable;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class UserProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String subId;
    private final String dbPassword;
    private final List<Role> roles;
    private final byte[] licenseKey;

    public UserProfile(String subId, String dbPassword, List<Role> roles, byte[] licenseKey) {
        this.subId = subId;
        this.dbPassword = dbPassword;
        this.roles = new ArrayList<Role>(roles);
        this.licenseKey = licenseKey;
    }

    public String getSubId() {
        return subId;
    }

    /** The password of the database account the configuration data is read with. */
    public String getDbPassword() {
        return dbPassword;
    }

    public List<Role> getRoles() {
        return new ArrayList<Role>(roles);
    }

    /** The user's stored licence file (Base64 text as bytes), or null. */
    public byte[] getLicenseKey() {
        return licenseKey == null ? null : licenseKey.clone();
    }

    /** The local database knows no pro edition. */
    public boolean isProMode() {
        return false;
    }

    /**
     * Records a sign-in attempt of the user in the log: whether the password (plain, or hashed as
     * AldavioPasswordService.hashAndHex(user + password)) matched. A wrong password is not an error here;
     * the caller decides what to do with it.
     */
    public static void login(String user, String password) throws Exception {
        boolean matched = getUserProfile(user, password) != null;
        Log.notice(UserProfile.class.getName(), "login", "Sign-in of user " + user + (matched ? " succeeded" : " failed"));
    }

    /**
     * @return the user's profile, read through the DB_URL / DB_User / DB_Password connection, or null when the
     *         user is unknown or the password does not match
     */
    public static UserProfile getUserProfile(String user, String password) throws Exception {
        String dbPassword = System.getProperty("DB_Password");
        Connection connection = UserTable.connect(System.getProperty("DB_URL"), System.getProperty("DB_User"), dbPassword);
        try {
            return UserTable.findUser(connection, user, password, dbPassword);
        } finally {
            connection.close();
        }
    }
}
