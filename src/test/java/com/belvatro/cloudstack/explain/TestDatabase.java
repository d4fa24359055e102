package com.belvatro.cloudstack.explain;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test database that .ci/run creates; system properties point the tests at another one.
 */
public class TestDatabase {
    /**
     * Each default can be overridden with a -Dtest.db.* system property.
     */
    public static final String URL = System.getProperty("test.db.url", "jdbc:mysql://localhost:3306/explain_test");
    public static final String USERNAME = System.getProperty("test.db.username", "explain");
    public static final String PASSWORD = System.getProperty("test.db.password", "explain");

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, USERNAME, PASSWORD);
    }

    /**
     * Writes a cdl config that gives the group the test database, and points the cdl client at it.
     */
    public static void useCdlConfig(String groupName) throws IOException {
        File configFile = File.createTempFile("cdl", ".properties");
        configFile.deleteOnExit();
        try (Writer writer = new FileWriter(configFile)) {
            // Keys take the form group.url, group.username and group.password.
            writer.write(groupName + ".url=" + URL + "\n" + groupName + ".username=" + USERNAME + "\n"
                    + groupName + ".password=" + PASSWORD + "\n");
        }
        // This sets a JVM-wide property, so later tests in the same JVM see the last config
        // written.
        System.setProperty("cdl.config", configFile.getPath());
    }

    /**
     * Creates explain_user with an index on status and a few rows.
     */
    public static void createUserTable() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Dropping the table first means every run starts from the same 20 rows.
            statement.execute("drop table if exists explain_user");
            // The explain tests expect idx_status to be chosen for the filter on status.
            statement.execute("create table explain_user (id bigint primary key, name varchar(64), status int, key idx_status (status))");
            for (int i = 0; i < 20; i++) {
                // Status is i % 5, so values run 0 to 4 with four rows each.
                statement.execute("insert into explain_user values (" + i + ", 'user" + i + "', " + (i % 5) + ")");
            }
        }
    }
}
