/*
 * Stand-in for the Oracle client's data source (oracle.jdbc.pool.OracleDataSource): hands out connections of
 * the Oracle-driver stand-in, which serves "jdbc:oracle:thin:@host:port:name" URLs from the local PostgreSQL.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;

public class OracleDataSource {

    static {
        new OracleDriver();
    }

    private String url;
    private String user;
    private String password;

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
