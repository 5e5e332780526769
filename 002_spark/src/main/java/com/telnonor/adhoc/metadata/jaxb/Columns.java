/*
 * Wraps the repeated column elements of a table; JAXB fills the list through the field.
 */
package com.telnonor.adhoc.metadata.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The columns of a table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Columns {

    @XmlElement(name = "column")
    private List<Column> column;

    /**
     * The live list (never null): JAXB fills it, and callers add to it directly.
     */
    public List<Column> getColumn() {
        // The list is created on the first call and kept, so later calls and JAXB share that one
        // instance.
        if (column == null) {
            column = new ArrayList<>();
        }
        return column;
    }
}
