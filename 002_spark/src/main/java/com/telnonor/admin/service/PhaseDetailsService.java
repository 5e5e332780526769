/*
 * Spring service over the phase status tables of dumps. The find method reads a resource's phase
 * status row joined to hi_resource, then its ordered Spark database names, all on one connection.
 * The delete method removes the audit rows, the database names and the phase status row children
 * first, and the three deletes commit or roll back together.
 */
package com.telnonor.admin.service;

import com.telnonor.admin.model.HIPhase;
import com.telnonor.admin.model.HIResource;
import com.telnonor.admin.model.HIResourcePhaseStatus;
import com.telnonor.resourcedb.processor.DBProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Reads and deletes the phase status of a resource's dump (written by AuditContext).
 */
@Service
public class PhaseDetailsService {

    private static final Logger LOG = LoggerFactory.getLogger(PhaseDetailsService.class);

    /**
     * Answers the phase status of the resource, with its resource and Spark database names, or
     * null when the resource has none.
     */
    public HIResourcePhaseStatus findHIResourcePhaseStatusByResourceId(Integer resourceId) {
        try (Connection connection = DBProcessor.getConnection()) {
            HIResourcePhaseStatus phaseStatus;
            // Only the first row is used; AuditContext keeps one phase status row per resource.
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT s.id, s.status, s.last_updated_date, r.resource_id, r.resource_url"
                            + " FROM hi_resource_phase_status s JOIN hi_resource r ON r.resource_id = s.resource_id"
                            + " WHERE s.resource_id = ?")) {
                select.setInt(1, resourceId);
                try (ResultSet resultSet = select.executeQuery()) {
                    if (!resultSet.next()) {
                        return null;
                    }
                    phaseStatus = new HIResourcePhaseStatus();
                    phaseStatus.setId(resultSet.getLong("id"));
                    phaseStatus.setHiPhase(new HIPhase(resultSet.getString("status")));
                    // last_updated_date is expected to be non-null here, because a null from
                    // getTimestamp would throw NullPointerException.
                    phaseStatus.setLastUpdatedDate(new Date(resultSet.getTimestamp("last_updated_date").getTime()));
                    phaseStatus.setHiResource(new HIResource(resultSet.getInt("resource_id"),
                            resultSet.getString("resource_url")));
                }
            }
            // The list is created even when no names are stored, so the returned status carries an
            // empty list rather than null.
            List<String> dbNames = new ArrayList<>();
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT db_name FROM hi_phase_db_name WHERE phase_status_id = ? ORDER BY db_order")) {
                select.setLong(1, phaseStatus.getId());
                try (ResultSet resultSet = select.executeQuery()) {
                    while (resultSet.next()) {
                        dbNames.add(resultSet.getString(1));
                    }
                }
            }
            phaseStatus.setDbName(dbNames);
            return phaseStatus;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the phase status of resource " + resourceId + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Deletes the phase status of the resource with its audit rows and database names, in one
     * transaction.
     */
    public void deleteHIResourcePhaseDetails(Integer resourceId) {
        try (Connection connection = DBProcessor.getConnection()) {
            // Autocommit is turned off so the three deletes form one transaction that is committed
            // together or not at all.
            connection.setAutoCommit(false);
            try {
                // Order matters: the first two statements find phase status ids by resource_id.
                // They must run before the phase status row itself is deleted, or their subqueries
                // would match nothing and leave those rows behind.
                String[] statements = {
                        "DELETE FROM hi_audit_details WHERE phase_status_id IN"
                                + " (SELECT id FROM hi_resource_phase_status WHERE resource_id = ?)",
                        "DELETE FROM hi_phase_db_name WHERE phase_status_id IN"
                                + " (SELECT id FROM hi_resource_phase_status WHERE resource_id = ?)",
                        "DELETE FROM hi_resource_phase_status WHERE resource_id = ?"};
                for (String sql : statements) {
                    try (PreparedStatement delete = connection.prepareStatement(sql)) {
                        delete.setInt(1, resourceId);
                        delete.executeUpdate();
                    }
                }
                connection.commit();
                LOG.debug("Deleted the phase details of resource {}", resourceId);
            } catch (SQLException | RuntimeException e) {
                // Rolls back on any failure. An SQLException is then wrapped by the outer catch,
                // while a RuntimeException leaves unwrapped.
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not delete the phase details of resource " + resourceId + ": "
                    + e.getMessage(), e);
        }
    }
}
