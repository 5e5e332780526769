/*
 * Opens JDBC connections to the resource database at the resourceDbUrl setting and creates its
 * schema from a class-path SQL script on the first call in the JVM. It also maps arbitrary names
 * to ones Spark SQL accepts.
 */
package com.telnonor.resourcedb.processor;

import com.telnonor.efw.ApplicationProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the resource database (H2, embedded) and name rules for Spark.
 */
public final class DBProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(DBProcessor.class);

    /** Class-path resource holding the schema (CREATE ... IF NOT EXISTS statements). */
    private static final String SCHEMA_RESOURCE = "/resourcedb.sql";
    private static final String USER = "sa";
    private static final String PASSWORD = "";

    /**
     * Volatile so that a thread skipping the lock in getConnection still sees the flag once
     * another thread has set it.
     */
    private static volatile boolean schemaCreated;

    private DBProcessor() {
    }

    /**
     * Answers a name Spark SQL takes as a database or table name: every character other than an
     * ASCII letter, digit or underscore becomes an underscore, and the result is lower case.
     * For example "my-file" gives "my_file" and "7Sales DB" gives "7sales_db".
     */
    public static String checkAndReplaceSpecialChars(String name) {
        // Letters outside ASCII are replaced too, so "Café" gives "caf_"; a null name throws a
        // NullPointerException.
        return name.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase(Locale.ROOT);
    }

    /**
     * Opens a new connection to the resource database (the setting resourceDbUrl). The first call
     * in a JVM creates the schema from resourcedb.sql. The caller closes the connection.
     */
    public static Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(ApplicationProperties.getInstance().getResourceDbUrl(),
                USER, PASSWORD);
        // Unsynchronised fast path: once the flag is true, no call enters the lock. createSchema
        // checks again under the lock, so two first callers run the script only once.
        if (!schemaCreated) {
            try {
                createSchema(connection);
            } catch (SQLException | RuntimeException e) {
                // A failed schema run closes the new connection before rethrowing and leaves the
                // flag false, so the next call tries the script again.
                connection.close();
                throw e;
            }
        }
        return connection;
    }

    private static synchronized void createSchema(Connection connection) throws SQLException {
        if (schemaCreated) {
            return;
        }
        try (InputStream in = DBProcessor.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Schema resource " + SCHEMA_RESOURCE + " not found on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // RunScript reads the statements from the reader and runs them one by one on this
                // connection.
                RunScript.execute(connection, reader);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + SCHEMA_RESOURCE, e);
        }
        schemaCreated = true;
        LOG.info("Resource database schema ready");
    }
}
