/*
 * Holds a driver instance, a URL and connection properties, and opens a new JDBC connection from
 * them on every call by calling Driver.connect directly.
 */
package com.telnonor.datasource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A JDBC endpoint reached through one driver instance. The driver is used directly, not through
 * DriverManager, which refuses drivers loaded by another class loader (the plugin jars).
 */
public class DriverConnection {

    private final Driver driver;
    private final String url;
    private final Properties properties;

    public DriverConnection(Driver driver, String url, Properties properties) {
        this.driver = driver;
        this.url = url;
        this.properties = properties;
    }

    /**
     * Opens a new connection to the endpoint; the caller closes it.
     */
    public Connection getConnection() throws SQLException {
        // Driver.connect returns null instead of throwing when the URL is not one it handles, so
        // the null check turns that into an SQLException naming the driver and the URL.
        Connection connection = driver.connect(url, properties);
        if (connection == null) {
            throw new SQLException("The driver " + driver.getClass().getName() + " does not accept the URL " + url);
        }
        return connection;
    }
}
