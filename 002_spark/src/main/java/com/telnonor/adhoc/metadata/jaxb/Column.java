/*
 * JAXB field-access binding of one column: each private field is filled straight from the child
 * element of the same name, and with getters only, values come solely from unmarshalling.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A column of a table. type is the Java class name of its values, e.g. java.lang.String.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Column {

    /**
     * The id is the key MetadataStoreBuilder indexes columns by.
     */
    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "originalName")
    private String originalName;

    @XmlElement(name = "type")
    private String type;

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
}
