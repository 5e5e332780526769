/*
 * Builds a DriverConnection, made of a driver instance, a URL and user and password properties,
 * for a request. The "noSqlDataSource" type takes all of these from HISparkContext and loads the
 * driver with the default class loader. Any other type finds the connection record by the
 * request's "id", loads its driver through the plugin loader for that class and decrypts the
 * stored password. Failures to load or instantiate the driver become EfwServiceException.
 */
package com.telnonor.datasource;

import com.telnonor.admin.customauth.DataSourceEncrypt;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.PluginFinder;
import com.telnonor.efw.utility.HISparkContext;

import java.sql.Driver;
import java.util.Properties;

import net.sf.json.JSONObject;

/**
 * Makes the DriverConnection of a data source: the in-memory service's JDBC endpoint for the type
 * "noSqlDataSource" (settings of noSql.xml), else the connection of connections.json whose id is
 * the request's "id".
 */
public class ConnectionProviderFactory {

    private static final String NO_SQL_DATA_SOURCE = "noSqlDataSource";

    private ConnectionProviderFactory() {
    }

    public static DriverConnection getConnection(JSONObject request, String type) {
        if (NO_SQL_DATA_SOURCE.equals(type)) {
            // A null loader makes loadClass fall back to the one-argument Class.forName.
            Driver driver = newDriver(loadClass(HISparkContext.getInMemoryDriver(), null));
            return new DriverConnection(driver, HISparkContext.getInMemoryUrl(),
                    credentials(HISparkContext.getInMemoryUserName(), HISparkContext.getInMemoryPassword()));
        }
        JSONObject connectionJson = DataSourceUtils.getConnectionJson(request);
        String driverClassName = connectionJson.getString("driverClassName");
        // The loader PluginFinder returns for the class name is used; when it is null, the default
        // lookup applies.
        ClassLoader pluginClassLoader = new PluginFinder().getPluginClassLoader(driverClassName);
        Driver driver = newDriver(loadClass(driverClassName, pluginClassLoader));
        return new DriverConnection(driver, connectionJson.getString("url"),
                credentials(connectionJson.optString("userName"),
                        DataSourceEncrypt.decrypt(connectionJson.optString("password"))));
    }

    private static Class<?> loadClass(String driverClassName, ClassLoader classLoader) {
        try {
            // Given a loader, the class is found and initialised in it; otherwise the loader of
            // this class is used.
            return classLoader != null ? Class.forName(driverClassName, true, classLoader) : Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new EfwServiceException("The JDBC driver " + driverClassName + " is not found");
        }
    }

    private static Driver newDriver(Class<?> driverClass) {
        try {
            // A public no-argument constructor is required; a class that is not a java.sql.Driver
            // fails the cast and is reported like a construction failure.
            return (Driver) driverClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new EfwServiceException("The JDBC driver " + driverClass.getName() + " could not be created: " + e);
        }
    }

    private static Properties credentials(String userName, String password) {
        Properties properties = new Properties();
        // Only a null user name is left out; optString yields an empty string for a missing key,
        // and that is still set.
        if (userName != null) {
            properties.setProperty("user", userName);
        }
        properties.setProperty("password", password);
        return properties;
    }
}
