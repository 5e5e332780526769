/*
 * JAXB-bound element describing one connection. FIELD access makes JAXB read and write the private
 * fields directly, so an absent child element leaves its field null. Only the driver class and the
 * in-memory settings have setters, so callers can change those after unmarshalling while the id,
 * type and directory stay as read.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The connection a database of the metadata is read through. fetchMode, persist and cache hold the
 * in-memory (Spark) settings and are absent when the metadata is not synchronised.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionDetails {

    @XmlElement(name = "connectionId")
    private String connectionId;

    @XmlElement(name = "connectionType")
    private String connectionType;

    @XmlElement(name = "directory")
    private String directory;

    /**
     * Nested element that holds its own driverClass string and a reference, so the same element
     * name appears one level down.
     */
    @XmlElement(name = "driverClass")
    private DriverClass driverClass;

    /**
     * fetchMode, persist and cache are kept as raw strings; nothing here parses or validates them.
     */
    @XmlElement(name = "fetchMode")
    private String fetchMode;

    @XmlElement(name = "persist")
    private String persist;

    @XmlElement(name = "cache")
    private String cache;

    public String getConnectionId() {
        return connectionId;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getDirectory() {
        return directory;
    }

    public DriverClass getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(DriverClass driverClass) {
        this.driverClass = driverClass;
    }

    public String getFetchMode() {
        return fetchMode;
    }

    public void setFetchMode(String fetchMode) {
        this.fetchMode = fetchMode;
    }

    public String getPersist() {
        return persist;
    }

    public void setPersist(String persist) {
        this.persist = persist;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }
}
