package com.belvatro.cloudstack.explain;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test database that .ci/run creates; system properties point the tests at another one.
 */
public class TestDatabase {
    public static final String URL = System.getProperty("test.db.url", "jdbc:mysql://localhost:3306/explain_test");
    public static final String USERNAME = System.getProperty("test.db.username", "explain");
    public static final String PASSWORD = System.getProperty("test.db.password", "explain");

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, USERNAME, PASSWORD);
    }

    /**
     * Creates explain_user with an index on status and a few rows.
     */
    public static void createUserTable() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists explain_user");
            statement.execute("create table explain_user (id bigint primary key, name varchar(64), status int, key idx_status (status))");
            for (int i = 0; i < 20; i++) {
                statement.execute("insert into explain_user values (" + i + ", 'user" + i + "', " + (i % 5) + ")");
            }
        }
    }
}
