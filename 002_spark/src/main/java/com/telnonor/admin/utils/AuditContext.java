/*
 * Per-dump audit recorder backed by the resource database. init queues steps in memory. Once a
 * resource is set, each step also updates the resource's single hi_resource_phase_status row, and
 * lastPhaseId follows that row's id. setDbNames replaces the row's database names, and commit
 * finally copies the whole queue into hi_audit_details under the row's current id. The expected
 * order is setAction, then init and setHIResource in either order, then setDbNames after the
 * resource, and commit last.
 */
package com.telnonor.admin.utils;

import com.telnonor.admin.model.HIResource;
import com.telnonor.resourcedb.AuditDetails;
import com.telnonor.resourcedb.processor.DBProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the steps of one dump on its resource. Each step ({@link #init(String, String)}) is
 * queued, and once the resource is known the resource's phase status row (one per resource) is
 * set to the step at once; {@link #commit()} stores the queued steps as audit rows of that phase
 * status row. Not thread-safe: one context per dump.
 */
public class AuditContext {

    private static final Logger LOG = LoggerFactory.getLogger(AuditContext.class);

    /**
     * Steps in the order init was called; commit writes them in this order and setHIResource reads
     * the last one.
     */
    private final LinkedList<AuditDetails> auditQueue = new LinkedList<>();
    /**
     * Copied into each AuditDetails when init creates it, so steps queued before setAction keep a
     * null action.
     */
    private String action;
    private HIResource hiResource;
    /**
     * Set by writePhaseStatus, either from the generated key on insert or by re-selecting after an
     * update. The database names and CubeMetadataInformation rows hang off this id.
     */
    private Long lastPhaseId;

    /**
     * The action of the whole dump, e.g. DEEP_DUMP, recorded with each later step.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public AuditDetails init(String step) {
        // No message; the step is split and queued as in the two-argument form.
        return init(step, null);
    }

    /**
     * Queues a step and answers it. The step's name is split at its first underscore into phase
     * and status: METADATA_LOADED_IN_MEMORY is phase METADATA with status LOADED_IN_MEMORY. When
     * the resource is known, its phase status is set to the step at once.
     */
    public AuditDetails init(String step, String message) {
        // The name is split at the first underscore only, so later underscores stay in the status.
        // With no underscore, e.g. STARTED, phase and status are both the whole name. A leading
        // underscore gives an empty phase.
        int split = step.indexOf('_');
        String phase = split < 0 ? step : step.substring(0, split);
        String status = split < 0 ? step : step.substring(split + 1);
        // The start time is now. The end time is whatever AuditDetails holds when commit runs, and
        // it is written as null if unset.
        AuditDetails details = new AuditDetails(this.action, phase, status, message, new Date());
        auditQueue.add(details);
        // Before a resource is set, the step is only queued; setHIResource later writes the latest
        // queued step.
        if (hiResource != null) {
            writePhaseStatus(details);
        }
        return details;
    }

    /**
     * Sets the resource of the dump and writes its phase status from the latest queued step.
     */
    public void setHIResource(HIResource hiResource) {
        this.hiResource = hiResource;
        // Only the last queued step is written, because the row holds just the current phase;
        // earlier steps reach the database only through commit.
        if (hiResource != null && !auditQueue.isEmpty()) {
            writePhaseStatus(auditQueue.getLast());
        }
    }

    public HIResource getHIResource() {
        return hiResource;
    }

    /**
     * The id of the resource's phase status row; null before it is written.
     */
    public Long getLastPhaseId() {
        return lastPhaseId;
    }

    /**
     * Records the Spark databases of the dump on the phase status row, which setting the resource
     * has written (the callers set the resource first).
     */
    public void setDbNames(List<String> dbNames) {
        try (Connection connection = DBProcessor.getConnection()) {
            // lastPhaseId is unboxed to long for writeDbNames. If no phase status has been written
            // yet, it is null and this throws NullPointerException.
            writeDbNames(connection, lastPhaseId, dbNames);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not record the databases of the dump: " + e.getMessage(), e);
        }
    }

    public LinkedList<AuditDetails> getAuditQueue() {
        // The live queue, not a copy, so changes made by callers are seen by commit.
        return auditQueue;
    }

    /**
     * Stores the queued steps as audit rows of the resource's phase status row; runs once, at the
     * end of the dump. Nothing is stored when the resource is unknown or its phase status was
     * deleted meanwhile (a cancelled dump is deleted before this runs).
     */
    public void commit() {
        if (hiResource == null) {
            LOG.warn("No resource known for the dump, its {} steps are not stored", auditQueue.size());
            return;
        }
        try (Connection connection = DBProcessor.getConnection()) {
            // Looks the id up again instead of trusting lastPhaseId. A phase status deleted during
            // the dump is thereby noticed, and no audit rows are attached to a missing row.
            Long phaseStatusId = findPhaseStatusId(connection);
            if (phaseStatusId == null) {
                LOG.info("The phase status of resource {} no longer exists, its {} steps are not stored",
                        hiResource.getResourceId(), auditQueue.size());
                return;
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO hi_audit_details (phase_status_id, action, phase_name, status, message, start_time,"
                            + " end_time) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                // One batched insert per queued step, all sent by a single executeBatch; an empty
                // queue sends an empty batch.
                for (AuditDetails details : auditQueue) {
                    insert.setLong(1, phaseStatusId);
                    insert.setString(2, details.getAction());
                    insert.setString(3, details.getPhase());
                    insert.setString(4, details.getStatus());
                    insert.setString(5, details.getMessage());
                    insert.setTimestamp(6, toTimestamp(details.getStartTime()));
                    insert.setTimestamp(7, toTimestamp(details.getEndTime()));
                    insert.addBatch();
                }
                insert.executeBatch();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not store the audit of resource " + hiResource.getResourceId()
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sets the resource's phase status row (inserted when missing) to the step.
     */
    private void writePhaseStatus(AuditDetails details) {
        Integer resourceId = hiResource.getResourceId();
        // One timestamp serves both branches, so an update and a fallback insert record the same
        // time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection connection = DBProcessor.getConnection()) {
            int updated;
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE hi_resource_phase_status SET phase_name = ?, status = ?, last_updated_date = ?"
                            + " WHERE resource_id = ?")) {
                update.setString(1, details.getPhase());
                update.setString(2, details.getStatus());
                update.setTimestamp(3, now);
                update.setInt(4, resourceId);
                // Update comes first: after the first step the row exists, so later steps only
                // change it.
                updated = update.executeUpdate();
            }
            if (updated > 0) {
                // UPDATE returns no key, so the id is read back by resource_id.
                lastPhaseId = findPhaseStatusId(connection);
            } else {
                // When no row exists yet for this resource, one is inserted and its id is taken
                // from the generated key.
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO hi_resource_phase_status (resource_id, phase_name, status, last_updated_date)"
                                + " VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    insert.setInt(1, resourceId);
                    insert.setString(2, details.getPhase());
                    insert.setString(3, details.getStatus());
                    insert.setTimestamp(4, now);
                    insert.executeUpdate();
                    try (ResultSet keys = insert.getGeneratedKeys()) {
                        keys.next();
                        lastPhaseId = keys.getLong(1);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not set the phase status of resource " + resourceId + ": "
                    + e.getMessage(), e);
        }
    }

    private Long findPhaseStatusId(Connection connection) throws SQLException {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT id FROM hi_resource_phase_status WHERE resource_id = ?")) {
            select.setInt(1, hiResource.getResourceId());
            try (ResultSet resultSet = select.executeQuery()) {
                // Null when the resource has no phase status row; if there are several rows, only
                // the first returned id is used.
                return resultSet.next() ? resultSet.getLong(1) : null;
            }
        }
    }

    /**
     * Replaces the database names of the phase status row with dbNames, in one transaction.
     */
    private static void writeDbNames(Connection connection, long phaseStatusId, List<String> dbNames)
            throws SQLException {
        // The delete and the inserts form one transaction, so a failure leaves the previous names
        // in place. For example, names [a, b] become the rows (id, 0, a) and (id, 1, b).
        connection.setAutoCommit(false);
        try {
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM hi_phase_db_name WHERE phase_status_id = ?")) {
                delete.setLong(1, phaseStatusId);
                delete.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO hi_phase_db_name (phase_status_id, db_order, db_name) VALUES (?, ?, ?)")) {
                // db_order is the list index, which PhaseDetailsService sorts on to rebuild the
                // list. An empty list leaves the row with no names at all.
                for (int i = 0; i < dbNames.size(); i++) {
                    insert.setLong(1, phaseStatusId);
                    insert.setInt(2, i);
                    insert.setString(3, dbNames.get(i));
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        }
    }

    private static Timestamp toTimestamp(Date date) {
        // Null stays null, so an unset start or end time is stored as SQL NULL.
        return date == null ? null : new Timestamp(date.getTime());
    }
}
