/* Part of the stand-in for the host's login-session layer (com.indigo.utils.db): reads a user from the local
 * database's USERINFO table and checks the password. Shared by the UserProfile, login-session and password
 * stand-ins. Passwords are stored Base64-encoded in USERINFO.PASSWORD; a caller may give the password plain
 * or hashed as AldavioPasswordService.hashAndHex(user + password), with the same user name it looks up. */
package com.indigo.utils.db;

import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.utils.role.Role;
import com.indigo.zclasses.UserProfile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class UserTable {

    /** The user may be named by login id, sub id or user id, tried in that order. */
    private static final String FIND_USER = "SELECT USERID, SUBID, ROLES, PASSWORD, LICENSEKEY FROM USERINFO"
            + " WHERE LOGINID = ? OR SUBID = ? OR USERID = ?"
            + " ORDER BY CASE WHEN LOGINID = ? THEN 0 WHEN SUBID = ? THEN 1 ELSE 2 END";

    private UserTable() {
    }

    public static Connection connect(String url, String user, String password) throws SQLException {
        if (url == null) {
            throw new SQLException("No database URL given");
        }
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * @param connectPassword the password the connection was opened with
     * @return the user's profile, or null when no such user exists or the password does not match
     */
    public static UserProfile findUser(Connection connection, String name, String password, String connectPassword)
            throws SQLException {
        if (name == null || password == null || password.isEmpty()) {
            return null;
        }
        PreparedStatement statement = connection.prepareStatement(FIND_USER);
        try {
            for (int i = 1; i <= 5; i++) {
                statement.setString(i, name);
            }
            statement.setMaxRows(1);
            ResultSet rs = statement.executeQuery();
            if (!rs.next() || !passwordMatches(name, password, rs.getString("PASSWORD"))) {
                return null;
            }
            String subId = rs.getString("SUBID");
            if (subId == null || subId.isEmpty()) {
                subId = rs.getString("USERID");
            }
            String licence = rs.getString("LICENSEKEY");
            return new UserProfile(subId, dbPassword(connectPassword), roles(rs.getString("ROLES")),
                    licence == null ? null : licence.getBytes(StandardCharsets.UTF_8));
        } finally {
            statement.close();
        }
    }

    private static boolean passwordMatches(String name, String given, String stored) {
        if (stored == null) {
            return false;
        }
        String plain;
        try {
            plain = new String(Base64.getMimeDecoder().decode(stored), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (plain.isEmpty()) {
            return false;
        }
        // evaluate both, so the time taken does not tell which form matched
        boolean plainMatches = sameText(given, plain);
        boolean hashMatches = sameText(given, AldavioPasswordService.hashAndHex(name + plain));
        return plainMatches | hashMatches;
    }

    private static boolean sameText(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Role> roles(String commaList) {
        List<Role> roles = new ArrayList<Role>();
        if (commaList != null) {
            for (String name : commaList.split(",")) {
                if (!name.trim().isEmpty()) {
                    roles.add(new Role(name.trim()));
                }
            }
        }
        return roles;
    }

    /**
     * All users share the one database account here, so a profile carries that account's password: the
     * DB_Password system property when set, else the password the lookup connected with.
     */
    private static String dbPassword(String connectPassword) {
        String password = System.getProperty("DB_Password", connectPassword);
        return password == null ? "" : password;
    }
}
