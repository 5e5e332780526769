/*
 * Immutable pairing of a resource id with its URL, built from hi_resource rows; the URL is the
 * file's path relative to the solution directory.
 */
package com.telnonor.admin.model;

/**
 * A file of the solution directory known to the resource database, e.g. a metadata file with the
 * URL "location/fileName".
 */
public class HIResource {

    private final Integer resourceId;
    private final String resourceURL;

    public HIResource(Integer resourceId, String resourceURL) {
        this.resourceId = resourceId;
        this.resourceURL = resourceURL;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public String getResourceURL() {
        return resourceURL;
    }
}
