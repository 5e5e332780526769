package com.telnonor.resourcedb;

import java.util.Date;

/**
 * One recorded step of a dump: the dump's action (e.g. DEEP_DUMP), the phase and status of the
 * step (e.g. METADATA and LOADED), an optional message, and when the step started and ended.
 */
public class AuditDetails {

    private String action;
    private String phase;
    private String status;
    private String message;
    private Date startTime;
    private Date endTime;

    public AuditDetails() {
    }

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

    public void setAction(String action) {
        this.action = action;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "AuditDetails{action=" + action + ", phase=" + phase + ", status=" + status + ", message=" + message
                + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}
