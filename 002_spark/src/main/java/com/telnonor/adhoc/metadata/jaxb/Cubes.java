/*
 * Holds the repeated cube elements of a cubes element as one list.
 */
package com.telnonor.adhoc.metadata.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The cubes of a database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cubes {

    @XmlElement(name = "cube")
    private List<Cube> cube;

    /**
     * The live list (never null): JAXB fills it, and callers add to it directly.
     */
    public List<Cube> getCubeList() {
        // Created on first access, so a cubes element without any cube child reads as an empty
        // list instead of null.
        if (cube == null) {
            cube = new ArrayList<>();
        }
        return cube;
    }
}
