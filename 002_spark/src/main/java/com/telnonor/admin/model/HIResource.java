package com.telnonor.admin.model;

/**
 * A file of the solution directory known to the resource database, e.g. a metadata file with the
 * URL "location/fileName".
 */
public class HIResource {

    private Integer resourceId;
    private String resourceURL;

    public HIResource() {
    }

    public HIResource(Integer resourceId, String resourceURL) {
        this.resourceId = resourceId;
        this.resourceURL = resourceURL;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceURL() {
        return resourceURL;
    }

    public void setResourceURL(String resourceURL) {
        this.resourceURL = resourceURL;
    }

    @Override
    public String toString() {
        return "HIResource{resourceId=" + resourceId + ", resourceURL=" + resourceURL + "}";
    }
}
