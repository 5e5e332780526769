/*
 * Root JAXB type of a metadata file, mapped to the metadata element; HIMetadataResourceServiceDB
 * unmarshals files straight into it. Fields are bound directly, so each getter returns null when
 * its element is missing. That includes getConnections() for a file that has only the main
 * connection.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a metadata file (.metadata): its id, title, main connection and database, and any
 * further connections with their databases.
 */
@XmlRootElement(name = "metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class Metadata {

    @XmlElement(name = "metadataId")
    private String metadataId;

    @XmlElement(name = "fileName")
    private String fileName;

    @XmlElement(name = "connectionDetails")
    private ConnectionDetails connectionDetails;

    @XmlElement(name = "database")
    private Database database;

    /**
     * Optional wrapper that is null when the element is absent; when present, its list getter
     * never returns null.
     */
    @XmlElement(name = "connections")
    private Connections connections;

    public String getMetadataId() {
        return metadataId;
    }

    public String getFileName() {
        return fileName;
    }

    public ConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }

    public Database getDatabase() {
        return database;
    }

    public Connections getConnections() {
        return connections;
    }
}
