/*
 * Stand-in for the Oracle thin JDBC driver (oracle.jdbc.OracleDriver): the Oracle database cannot run here,
 * so "jdbc:oracle:thin:@host:port:name" URLs are served by the local PostgreSQL database of that name through
 * the PostgreSQL JDBC driver, wrapped by OracleJdbcProxy for the Oracle behaviour the project's code relies on.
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

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** jdbc:oracle:thin:@host:port:name or jdbc:oracle:thin:@//host:port/name to jdbc:postgresql://host:port/name */
    public static String toPostgresUrl(String url) throws SQLException {
        String[] parts = url.substring(PREFIX.length()).replaceFirst("^//", "").split("[:/]");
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
