/* Stand-in for the host's login-session factory, com.indigo.utils.db.SessionFactory: opens the login session
 * on the given JDBC settings (the DB_Driver / DB_URL / DB_LoginUser / DB_LoginPassword system properties of the
 * callers). When no login account is given, the main account (DB_User / DB_Password) is used. */
package com.indigo.utils.db;

import com.indigo.utils.Log;
import com.indigo.zclasses.UserProfile;

import java.sql.Connection;

public class SessionFactory {

    private static volatile ILoginSession loginSession;

    private SessionFactory() {
    }

    public static void initLoginSession(String dbDriver, String dbUrl, String dbLoginUser, String dbLoginPwd) throws Exception {
        if (dbDriver != null && !dbDriver.trim().isEmpty()) {
            Class.forName(dbDriver.trim());
        }
        String user = dbLoginUser != null ? dbLoginUser : System.getProperty("DB_User");
        String password = dbLoginPwd != null ? dbLoginPwd : System.getProperty("DB_Password");
        loginSession = new LoginSession(dbUrl, user, password);
    }

    /** The session opened by the last initLoginSession, or null before the first. */
    public static ILoginSession getLoginSession() {
        return loginSession;
    }

    private static class LoginSession implements ILoginSession {

        private final String url;
        private final String user;
        private final String password;

        LoginSession(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        @Override
        public UserProfile login(String userName, String userPassword) throws Exception {
            UserProfile profile = getUserProfile(userName, userPassword);
            Log.notice(SessionFactory.class.getName(), "login", "Sign-in of user " + userName + (profile != null ? " succeeded" : " failed"));
            return profile;
        }

        @Override
        public UserProfile getUserProfile(String userName, String userPassword) throws Exception {
            Connection connection = UserTable.connect(url, user, password);
            try {
                return UserTable.findUser(connection, userName, userPassword, password);
            } finally {
                connection.close();
            }
        }
    }
}
