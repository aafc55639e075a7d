package com.aldavio.utils.db.connection;

import com.indigo.utils.Log;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Direct (non-pooled) JDBC connections through the Oracle client's data source, so the
 * connections support the Oracle types (CLOB, ARRAY) the configuration store uses.
 */
public class DirectDBConnectionUtil {

    private static final String CLASS_NAME = DirectDBConnectionUtil.class.getName();

    /** Seconds allowed for the check that the database answers again. */
    private static final int VALIDATION_TIMEOUT_SECONDS = 10;

    private DirectDBConnectionUtil() {
    }

    public static IDirectDBConnection getDBConnection(ConnectionDetails connectionDetails) throws SQLException {
        if (connectionDetails == null || connectionDetails.getUrl() == null) {
            throw new SQLException("No database URL given");
        }
        return new DirectDBConnection(connectionDetails);
    }

    /**
     * Opens a new connection on every request, so no connection is held between requests and a
     * database restart leaves nothing stale behind.
     */
    private static final class DirectDBConnection implements IDirectDBConnection {

        private final ConnectionDetails connectionDetails;

        private OracleDataSource dataSource;

        DirectDBConnection(ConnectionDetails connectionDetails) {
            this.connectionDetails = connectionDetails;
            this.dataSource = createDataSource(connectionDetails);
        }

        @Override
        public synchronized Connection getConnection() throws SQLException {
            return dataSource.getConnection();
        }

        @Override
        public synchronized void resetIfConnectionLost() throws SQLException {
            try (Connection connection = dataSource.getConnection()) {
                if (connection.isValid(VALIDATION_TIMEOUT_SECONDS)) {
                    Log.info(CLASS_NAME, "resetIfConnectionLost", "Database reachable: " + connectionDetails);
                    return;
                }
            } catch (SQLException e) {
                Log.notice(CLASS_NAME, "resetIfConnectionLost", "Database not reachable (" + e.getMessage() + "), resetting: " + connectionDetails);
            }
            dataSource = createDataSource(connectionDetails);
            try (Connection connection = dataSource.getConnection()) {
                Log.notice(CLASS_NAME, "resetIfConnectionLost", "Reconnected: " + connectionDetails);
            }
        }

        private static OracleDataSource createDataSource(ConnectionDetails connectionDetails) {
            OracleDataSource oracleDataSource = new OracleDataSource();
            oracleDataSource.setURL(connectionDetails.getUrl());
            oracleDataSource.setUser(connectionDetails.getUser());
            oracleDataSource.setPassword(connectionDetails.getPassword());
            return oracleDataSource;
        }
    }
}
