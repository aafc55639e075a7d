package com.indigo.web.servlet.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to the database that holds the flat file status table (FLATFILETBL).
 */
public final class FlatFileStatusConnectionUtil {

    private final String url;

    private final String user;

    private final String password;

    private FlatFileStatusConnectionUtil(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * @throws IllegalArgumentException when no database URL is given
     */
    public static FlatFileStatusConnectionUtil getInstance(String url, String user, String password) {
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("No database URL given for the flat file status connection");
        }
        return new FlatFileStatusConnectionUtil(url, user, password);
    }

    /** @return a new connection; the caller closes it */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
