package com.aldavio.configuration.testsupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test database (made by bin/db.sh aldavio_test), reached like the program reaches its store: through a
 * jdbc:oracle:thin URL served by the Oracle-client stand-in.
 */
public final class TestDatabase {

    public static final String URL = System.getProperty("test.db.url", "jdbc:oracle:thin:@127.0.0.1:55432:aldavio_test");
    public static final String USER = "aldavio";
    public static final String PASSWORD = "aldavio";

    private TestDatabase() {
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, USER, PASSWORD);
    }

    /** Empties every table and puts the seed rows back. */
    public static void reset() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("src/main/resources/db/seed.sql")), StandardCharsets.UTF_8);
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("TRUNCATE CONFIG, USERXCONFIGTBL, USERS, USERINFO, FLATFILETBL, CUSTOMCOLUMNTBL RESTART IDENTITY CASCADE");
            for (String sql : seed.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /** Points the program's config store (DB_URL, DB_User, DB_Password) at the test database. */
    public static void useAsConfigStore() {
        System.setProperty("DB_URL", URL);
        System.setProperty("DB_User", USER);
        System.setProperty("DB_Password", PASSWORD);
    }
}
