/*
 * Mutable bean holding one dumped table's row of cube_metadata_information; it is filled by
 * setters and written by CubeMetadataInformationService. lastPhaseId and totalRecords are boxed,
 * but the insert unboxes them, so both must be set before the row is recorded.
 */
package com.telnonor.admin.model;

/**
 * One table a dump wrote into the Spark warehouse, recorded under the phase status row
 * (lastPhaseId) of its resource.
 */
public class CubeMetadataInformation {

    /**
     * Id of the hi_resource_phase_status row, as AuditContext.getLastPhaseId() answers it.
     * Deleting by this id removes all the tables of that dump.
     */
    private Long lastPhaseId;
    private String phaseName;
    private String storageLocation;
    private Long totalRecords;
    private String tableName;

    public Long getLastPhaseId() {
        return lastPhaseId;
    }

    public void setLastPhaseId(Long lastPhaseId) {
        this.lastPhaseId = lastPhaseId;
    }

    public String getPhaseName() {
        return phaseName;
    }

    public void setPhaseName(String phaseName) {
        this.phaseName = phaseName;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    public Long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(Long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
