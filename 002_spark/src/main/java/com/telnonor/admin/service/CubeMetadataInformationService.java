/*
 * Spring service that writes and clears rows of cube_metadata_information, using one DBProcessor
 * connection per call. Rows are grouped by last_phase_id, the phase status row of the dump that
 * wrote them, so one delete removes all the tables of a dump. SQL failures surface as
 * IllegalStateException with the cause kept.
 */
package com.telnonor.admin.service;

import com.telnonor.admin.model.CubeMetadataInformation;
import com.telnonor.resourcedb.processor.DBProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The tables that dumps wrote into the Spark warehouse.
 */
@Service
public class CubeMetadataInformationService {

    private static final Logger LOG = LoggerFactory.getLogger(CubeMetadataInformationService.class);

    /**
     * Records one dumped table.
     */
    public void addCubeMetadataInformation(CubeMetadataInformation information) {
        try (Connection connection = DBProcessor.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO cube_metadata_information"
                             + " (last_phase_id, phase_name, storage_location, total_records, table_name)"
                             + " VALUES (?, ?, ?, ?, ?)")) {
            // getLastPhaseId() and getTotalRecords() are unboxed here. A null in either throws
            // NullPointerException before the insert runs, outside the SQLException wrap.
            insert.setLong(1, information.getLastPhaseId());
            insert.setString(2, information.getPhaseName());
            insert.setString(3, information.getStorageLocation());
            insert.setLong(4, information.getTotalRecords());
            insert.setString(5, information.getTableName());
            insert.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not record the dumped table " + information.getTableName() + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Deletes the dumped tables recorded under this phase status id.
     */
    public void deleteCubeMetadataInformationByLastPhaseId(int lastPhaseId) {
        try (Connection connection = DBProcessor.getConnection();
             PreparedStatement delete = connection.prepareStatement(
                     "DELETE FROM cube_metadata_information WHERE last_phase_id = ?")) {
            // The int id is widened to long for the setter. Deleting an id that has no rows is not
            // an error and simply logs a count of 0.
            delete.setLong(1, lastPhaseId);
            int count = delete.executeUpdate();
            LOG.debug("Deleted {} dumped table records of phase {}", count, lastPhaseId);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not delete the dumped tables of phase " + lastPhaseId + ": "
                    + e.getMessage(), e);
        }
    }
}
