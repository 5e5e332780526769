package com.telnonor.admin.service;

/**
 * Deletes the dump of a resource.
 */
public interface IDumpDeleteHandler {

    /**
     * @param resourceId the resource whose dump is deleted
     * @return true when the dump was deleted
     */
    boolean delete(Integer resourceId);
}
