/*
 * Record of one dump step: the action, phase, status, message and start time are fixed at
 * construction, and only the end time is set later.
 */
package com.telnonor.resourcedb;

import java.util.Date;

/**
 * One recorded step of a dump: the dump's action (e.g. DEEP_DUMP), the phase and status of the
 * step (e.g. METADATA and LOADED), an optional message, and when the step started and ended.
 */
public class AuditDetails {

    private final String action;
    private final String phase;
    private final String status;
    private final String message;
    private final Date startTime;
    /**
     * Null until setEndTime is called, so readers must allow a step with no end.
     */
    private Date endTime;

    /**
     * The Date passed in is stored as given, not copied, so later changes to it show through
     * getStartTime.
     */
    public AuditDetails(String action, String phase, String status, String message, Date startTime) {
        this.action = action;
        this.phase = phase;
        this.status = status;
        this.message = message;
        this.startTime = startTime;
    }

    public String getAction() {
        return action;
    }

    public String getPhase() {
        return phase;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
