/*
 * JAXB binding of the drillConfig root element, where fields map straight to child elements to
 * give the endpoint settings and the storage locations.
 */
package com.telnonor.datasource.managed.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The file middleware settings (admin/drillConfig.xml): its endpoint password and the storage
 * locations, whose paths are relative to the system directory.
 */
@XmlRootElement(name = "drillConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class DrillConfig {

    /**
     * Left null by JAXB when the file has no urlConfig element.
     */
    private UrlConfig urlConfig;

    private DrillStorageLocations drillStorageLocations;

    public UrlConfig getUrlConfig() {
        return urlConfig;
    }

    public DrillStorageLocations getDrillStorageLocations() {
        return drillStorageLocations;
    }
}
