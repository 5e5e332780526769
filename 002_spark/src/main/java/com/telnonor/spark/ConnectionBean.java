/*
 * Holds the four settings of a JDBC connection (URL, user name, password and driver class name) as
 * plain mutable properties with no checks, so each one stays null until its setter is called.
 */
package com.telnonor.spark;

public class ConnectionBean {

    private String jdbcUrl;
    private String userName;
    private String password;
    /**
     * Only the driver class name is stored here; nothing in this class loads or checks it.
     */
    private String driver;

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }
}
