/*
 * Holds the repeated table elements of a tables element as one list.
 */
package com.telnonor.adhoc.metadata.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The tables of a database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Tables {

    @XmlElement(name = "table")
    private List<Table> table;

    /**
     * The live list (never null): JAXB fills it, and callers add to it directly.
     */
    public List<Table> getTableList() {
        // Created on first access, so a tables element with no table children reads as an empty
        // list rather than null.
        if (table == null) {
            table = new ArrayList<>();
        }
        return table;
    }
}
