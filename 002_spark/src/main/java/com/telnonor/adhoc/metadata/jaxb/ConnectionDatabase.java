/*
 * JAXB field binding that pairs the details of one connection with the database read through it; a
 * field stays null when its element is absent from the file.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One further connection of the metadata and the database read through it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionDatabase {

    @XmlElement(name = "connectionDetails")
    private ConnectionDetails connectionDetails;

    @XmlElement(name = "database")
    private Database database;

    public ConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }

    public Database getDatabase() {
        return database;
    }
}
