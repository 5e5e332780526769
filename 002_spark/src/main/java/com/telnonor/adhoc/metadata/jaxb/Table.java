/*
 * Binds one table element by field: id, name, optional originalName, a type string and a nested
 * columns element. Each field is null when its element is absent, and the class has no setters.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A table (or view, or file) of a database. originalName, when set, is the name in the source.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Table {

    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "originalName")
    private String originalName;

    /**
     * Free-form string; nothing here restricts it to table, view or file.
     */
    @XmlElement(name = "type")
    private String type;

    @XmlElement(name = "columns")
    private Columns columns;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getType() {
        return type;
    }

    public Columns getColumns() {
        return columns;
    }
}
