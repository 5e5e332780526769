/*
 * Binds one measure element by field: the columnId it aggregates, the aggregator key and a name.
 * All three are plain strings kept exactly as written in the file, and nothing here looks up the
 * column or the function.
 */
package com.telnonor.adhoc.metadata.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A measure of a cube: the id of the column it aggregates, the aggregate function (e.g.
 * db.generic.aggregate.sum) and its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Measure {

    @XmlElement(name = "columnId")
    private String columnId;

    @XmlElement(name = "aggregator")
    private String aggregator;

    @XmlElement(name = "name")
    private String name;

    public String getColumnId() {
        return columnId;
    }

    public String getAggregator() {
        return aggregator;
    }

    public String getName() {
        return name;
    }
}
