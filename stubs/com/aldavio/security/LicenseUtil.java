/* Stand-in for the host licence store, com.aldavio.security.LicenseUtil: keeps a user's licence file (its Base64
 * text) in USERINFO.LICENSEKEY of the local database. The project stores a licence only after a validator
 * accepted it, which LicenseManager never does here. */
package com.aldavio.security;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class LicenseUtil {

    private static final String STORE = "UPDATE USERINFO SET LICENSEKEY = ? WHERE USERID = ?";

    private final String dbUrl;
    private final String dbUser;
    private final String dbPassword;

    private LicenseUtil(String dbUrl, String dbUser, String dbPassword) {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    public static LicenseUtil getInstance(String dbUrl, String dbUser, String dbPassword) {
        return new LicenseUtil(dbUrl, dbUser, dbPassword);
    }

    /** Stores the licence file's bytes (Base64 text) for the user; throws when there is no such user. */
    public void uploadFromByteArray(String userId, byte[] licenceFile) throws Exception {
        Connection connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        try {
            PreparedStatement statement = connection.prepareStatement(STORE);
            try {
                statement.setString(1, new String(licenceFile, StandardCharsets.UTF_8));
                statement.setString(2, userId);
                if (statement.executeUpdate() == 0) {
                    throw new IllegalArgumentException("No user " + userId);
                }
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }
    }
}
