/*
 * Mutable bean of seven properties, each with a getter and a setter; every property is null until
 * it is set.
 */
package com.telnonor.resourcedb;

import java.util.Date;

/**
 * The outcome of a metadata dump as the dump request answers it (serialised by Jackson).
 */
public class MetadataDumpDTO {

    private String dumpType;
    /**
     * Boxed, so an unset id is null rather than 0.
     */
    private Long id;
    /**
     * The Date set here is kept as given, not copied.
     */
    private Date lastUpdatedTime;
    private String name;
    private String path;
    private String status;
    private String title;

    /**
     * Jackson finds the properties through these getXxx and setXxx pairs, so renaming a method
     * renames the JSON field.
     */
    public String getDumpType() {
        return dumpType;
    }

    public void setDumpType(String dumpType) {
        this.dumpType = dumpType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Date lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
