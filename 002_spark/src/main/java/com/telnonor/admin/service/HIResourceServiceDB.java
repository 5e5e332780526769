/*
 * Spring service that maps a resource URL to its hi_resource id, creating the row when the URL is
 * new. The look-up and the insert share one connection and run in order: the select first, and the
 * insert only when the select finds nothing.
 */
package com.telnonor.admin.service;

import com.telnonor.admin.model.HIResource;
import com.telnonor.resourcedb.processor.DBProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The resources (files of the solution directory) of the resource database.
 */
@Service
public class HIResourceServiceDB {

    private static final Logger LOG = LoggerFactory.getLogger(HIResourceServiceDB.class);

    /**
     * Answers the resource with this URL (e.g. "location/fileName"), registering it on the first
     * look-up.
     */
    public synchronized HIResource getResourceByUrl(String url) {
        // The method is synchronized on the service, so two calls through it cannot both miss the
        // select and register the same URL twice.
        try (Connection connection = DBProcessor.getConnection()) {
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT resource_id FROM hi_resource WHERE resource_url = ?")) {
                select.setString(1, url);
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) {
                        return new HIResource(resultSet.getInt(1), url);
                    }
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO hi_resource (resource_url) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
                insert.setString(1, url);
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    // The single-row insert is expected to return one generated key, which becomes
                    // the new resource's id. For example, the first look-up of
                    // sales/orders.metadata inserts a row and returns its new id; later look-ups
                    // return that id from the select.
                    keys.next();
                    int resourceId = keys.getInt(1);
                    LOG.debug("Registered resource {} with id {}", url, resourceId);
                    return new HIResource(resourceId, url);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not look up the resource " + url + ": " + e.getMessage(), e);
        }
    }
}
