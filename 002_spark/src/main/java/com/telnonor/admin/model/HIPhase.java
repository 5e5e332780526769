/*
 * Immutable holder of one status string, read from hi_resource_phase_status by
 * PhaseDetailsService.
 */
package com.telnonor.admin.model;

/**
 * The status of the latest phase of a dump, e.g. COMPLETED.
 */
public class HIPhase {

    private final String status;

    public HIPhase(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
