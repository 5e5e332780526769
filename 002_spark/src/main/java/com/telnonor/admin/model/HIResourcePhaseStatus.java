/*
 * Mutable bean that PhaseDetailsService assembles from one hi_resource_phase_status row joined to
 * its hi_resource row, plus the database names from hi_phase_db_name in db_order. id is the row
 * key that the audit, database-name and cube_metadata_information rows refer to.
 */
package com.telnonor.admin.model;

import java.util.Date;
import java.util.List;

/**
 * The latest phase and status of the dump of a resource, with the Spark databases that dump
 * created.
 */
public class HIResourcePhaseStatus {

    private Long id;
    private HIResource hiResource;
    private HIPhase hiPhase;
    private Date lastUpdatedDate;
    private List<String> dbName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public HIResource getHiResource() {
        return hiResource;
    }

    public void setHiResource(HIResource hiResource) {
        this.hiResource = hiResource;
    }

    public HIPhase getHiPhase() {
        return hiPhase;
    }

    public void setHiPhase(HIPhase hiPhase) {
        this.hiPhase = hiPhase;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    /**
     * The names of the Spark databases of the dump; empty when none were recorded.
     */
    public List<String> getDbName() {
        // On a bean not filled by PhaseDetailsService, this returns null until setDbName is
        // called.
        return dbName;
    }

    public void setDbName(List<String> dbName) {
        this.dbName = dbName;
    }
}
