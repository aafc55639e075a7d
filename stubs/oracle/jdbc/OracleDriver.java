/*
 * Stand-in for the Oracle thin JDBC driver (oracle.jdbc.OracleDriver): the Oracle database cannot run here,
 * so "jdbc:oracle:thin:@host:port:name" URLs are served by the local PostgreSQL database of that name through
 * the PostgreSQL JDBC driver, wrapped by OracleJdbcProxy for the Oracle behaviour the project's code relies on.
 * One setting: the system property oracle.local.db, "[user/password@]host:port:name" as in Oracle's connect strings
 * (e.g. -Doracle.local.db=aldavio/aldavio@127.0.0.1:55432:aldavio), sends every jdbc:oracle:thin URL to that local
 * database instead, whatever host, port and name the URL holds, and with a user/password part logs in as that user
 * instead of the caller's (the developer harness mains hard-code jdbc:oracle:thin:@localhost:1521:PTS and their users).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final String LOCAL_DB = "oracle.local.db";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** jdbc:oracle:thin:@host:port:name or jdbc:oracle:thin:@//host:port/name to jdbc:postgresql://host:port/name */
    public static String toPostgresUrl(String url) throws SQLException {
        String local = System.getProperty(LOCAL_DB);
        String[] parts = (local != null ? local.substring(local.indexOf('@') + 1)
                : url.substring(PREFIX.length()).replaceFirst("^//", "")).split("[:/]");
        if (parts.length != 3) {
            throw new SQLException("Invalid Oracle URL specified: " + url);
        }
        return "jdbc:postgresql://" + parts[0] + ":" + parts[1] + "/" + parts[2];
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String local = System.getProperty(LOCAL_DB, "");
        if (local.contains("@")) {
            String[] login = local.substring(0, local.indexOf('@')).split("/", 2);
            info = new Properties();
            info.setProperty("user", login[0]);
            info.setProperty("password", login.length > 1 ? login[1] : "");
        }
        return OracleJdbcProxy.wrap(new org.postgresql.Driver().connect(toPostgresUrl(url), info));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
