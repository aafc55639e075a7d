package com.aldavio.utils.db.connection;

import java.io.Serializable;

/**
 * Where and as whom to connect to a database: JDBC URL, user and password.
 */
public class ConnectionDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;

    private final String user;

    private final String password;

    public ConnectionDetails(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * URL and user only; the password is never printed.
     */
    @Override
    public String toString() {
        return url + ", user " + user;
    }
}
