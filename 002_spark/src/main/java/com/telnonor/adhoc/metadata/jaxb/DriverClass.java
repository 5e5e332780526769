/*
 * Binds the nested driverClass element of a connection, made of an inner driverClass string and a
 * reference string. The driver class has a setter so it can be replaced after unmarshalling, while
 * the reference stays read-only.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The JDBC driver class of a connection and the reference (template name) that goes with it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DriverClass {

    @XmlElement(name = "driverClass")
    private String driverClass;

    @XmlElement(name = "reference")
    private String reference;

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getReference() {
        return reference;
    }
}
