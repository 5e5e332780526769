/*
 * Binds a database element by field: name, catalog and schema as strings, plus nested tables and
 * cubes wrappers. An absent element leaves its field null, so getTables() or getCubes() can return
 * null even though the list getters of those wrappers never do.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A database of the metadata: its name, optional catalog and schema, its tables and cubes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Database {

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "catalog")
    private String catalog;

    @XmlElement(name = "schema")
    private String schema;

    @XmlElement(name = "tables")
    private Tables tables;

    @XmlElement(name = "cubes")
    private Cubes cubes;

    public String getName() {
        return name;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public Tables getTables() {
        return tables;
    }

    public Cubes getCubes() {
        return cubes;
    }
}
