/*
 * Holds the repeated measure elements of a cube's measures element as one list.
 */
package com.telnonor.adhoc.metadata.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The measures of a cube.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Measures {

    @XmlElement(name = "measure")
    private List<Measure> measure;

    /**
     * The live list (never null): JAXB fills it, and callers add to it directly.
     */
    public List<Measure> getMeasureList() {
        // Created on first access, so a measures element with no measure children reads as an
        // empty list rather than null.
        if (measure == null) {
            measure = new ArrayList<>();
        }
        return measure;
    }
}
