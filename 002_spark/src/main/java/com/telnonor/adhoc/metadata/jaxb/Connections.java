/*
 * Holds the repeated connectionDatabase elements of a connections element as one list.
 */
package com.telnonor.adhoc.metadata.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Connections beyond the main one, each with its own database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Connections {

    @XmlElement(name = "connectionDatabase")
    private List<ConnectionDatabase> connectionDatabase;

    /**
     * The live list (never null): JAXB fills it, and callers add to it directly.
     */
    public List<ConnectionDatabase> getConnectionDatabase() {
        // Created on first access, so a connections element with no connectionDatabase child still
        // yields an empty list rather than null.
        if (connectionDatabase == null) {
            connectionDatabase = new ArrayList<>();
        }
        return connectionDatabase;
    }
}
