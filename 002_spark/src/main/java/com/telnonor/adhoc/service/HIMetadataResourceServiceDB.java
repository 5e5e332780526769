/*
 * Spring service over the resource database, reached through DBProcessor. setCache upserts one
 * flag row per metadata id, and the other method maps a resource id to its stored URL and
 * unmarshals that file into a Metadata tree. Each call opens and closes its own connection, and
 * SQL failures surface as IllegalStateException with the cause kept.
 */
package com.telnonor.adhoc.service;

import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.utility.JaxbUtils;
import com.telnonor.resourcedb.processor.DBProcessor;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The metadata resources of the resource database.
 */
@Service
public class HIMetadataResourceServiceDB {

    private static final Logger LOG = LoggerFactory.getLogger(HIMetadataResourceServiceDB.class);

    /**
     * Records whether the data of the metadata with this id is dumped into the Spark warehouse.
     */
    public void setCache(Integer metadataId, boolean cached) {
        // MERGE with KEY (metadata_id) inserts the row or overwrites the existing one. Repeated
        // calls therefore keep one row per metadata id, holding the latest flag and time.
        try (Connection connection = DBProcessor.getConnection();
             PreparedStatement merge = connection.prepareStatement(
                     "MERGE INTO hi_metadata_cache (metadata_id, cached, last_updated_date) KEY (metadata_id)"
                             + " VALUES (?, ?, ?)")) {
            // metadataId is unboxed here, so a null id throws NullPointerException, which the
            // SQLException catch does not wrap.
            merge.setInt(1, metadataId);
            merge.setBoolean(2, cached);
            merge.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            merge.executeUpdate();
            LOG.debug("Metadata {} cached: {}", metadataId, cached);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not record the cache state of metadata " + metadataId + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Reads the metadata file of the resource; its URL is the file's path relative to the
     * solution directory.
     *
     * @throws IllegalArgumentException when no resource has this id
     */
    public Metadata getHIResourceMetadataByResourceId(Integer resourceId) {
        String resourceUrl;
        // The connection is closed before the file is read, so the database is not held while
        // unmarshalling runs.
        try (Connection connection = DBProcessor.getConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT resource_url FROM hi_resource WHERE resource_id = ?")) {
            select.setInt(1, resourceId);
            try (ResultSet resultSet = select.executeQuery()) {
                if (!resultSet.next()) {
                    // This is not an SQLException, so it passes through the catch below unwrapped.
                    throw new IllegalArgumentException("No resource with id " + resourceId);
                }
                resourceUrl = resultSet.getString(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the resource " + resourceId + ": " + e.getMessage(), e);
        }
        // Resolves the URL against the solution directory. For example, a directory D and the URL
        // sales/orders.metadata give the file D/sales/orders.metadata.
        File metadataFile = new File(ApplicationProperties.getInstance().getSolutionDirectory(), resourceUrl);
        return JaxbUtils.unMarshal(Metadata.class, metadataFile);
    }
}
