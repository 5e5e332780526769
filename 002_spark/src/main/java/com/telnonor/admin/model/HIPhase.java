package com.telnonor.admin.model;

/**
 * A phase of a dump with its status, e.g. phase METADATA with status COMPLETED.
 */
public class HIPhase {

    private String name;
    private String status;

    public HIPhase() {
    }

    public HIPhase(String name, String status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
