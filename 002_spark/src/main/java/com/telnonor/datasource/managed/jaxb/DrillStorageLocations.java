/*
 * JAXB binding that collects each repeated storageLocation child element into one list, in the
 * order of the document.
 */
package com.telnonor.datasource.managed.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The storage locations of the file middleware, in the order of the file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DrillStorageLocations {

    /**
     * The element name differs from the field name, so it is mapped here explicitly.
     */
    @XmlElement(name = "storageLocation")
    private List<StorageLocation> storageDetails;

    public List<StorageLocation> getStorageDetails() {
        return storageDetails;
    }
}
