package com.aldavio.utils.db.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A source of plain JDBC connections to one database.
 */
public interface IDirectDBConnection {

    /**
     * A connection for one unit of work; the caller closes it.
     */
    Connection getConnection() throws SQLException;

    /**
     * Called when the database is reachable again after an outage: makes sure later
     * {@link #getConnection()} calls work again.
     */
    void resetIfConnectionLost() throws SQLException;
}
