/*
 * Binds a cube element by field: its cubeId string and a nested measures element, which is null
 * when the cube has no measures element. The class offers no setters, so the values are those read
 * from the file.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A cube: its id and its measures.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cube {

    @XmlElement(name = "cubeId")
    private String cubeId;

    @XmlElement(name = "measures")
    private Measures measures;

    public String getCubeId() {
        return cubeId;
    }

    public Measures getMeasures() {
        return measures;
    }
}
