/*
 * Runs a deep or sample dump for the metadata file named in a JSON request, keeping an audit trail
 * in an AuditContext throughout. After a successful phase it adds a completion audit entry and
 * turns on the metadata's cache flag. It then replies with a MetadataDumpDTO built from the
 * resource's recorded phase status. A cancelled Spark job deletes the dump resource and yields
 * "Dump Save Cancelled", while any other failure is rethrown as EfwServiceException. Whatever the
 * outcome, the last audit entry is closed and the context committed.
 */
package com.telnonor.spark.service;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.adhoc.service.HIMetadataResourceServiceDB;
import com.telnonor.admin.model.HIResource;
import com.telnonor.admin.model.HIResourcePhaseStatus;
import com.telnonor.admin.service.PhaseDetailsService;
import com.telnonor.admin.utils.AuditContext;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.serviceframework.IComponent;
import com.telnonor.resourcedb.MetadataDumpDTO;

import java.util.Date;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class CubeDumpHandler implements IComponent {
    public boolean isThreadSafeToCache() {
        return true;
    }

    public CubeDumpHandler() {
    }

    @Override
    public String executeComponent(String requestData) {

        JSONObject requestJson = JSONObject.fromObject(requestData);
        // A missing key makes getString throw here, before the try block, so no audit is
        // committed.
        String location = requestJson.getString("location");
        String metadataFileName = requestJson.getString("metadataFileName");
        String dumpType = requestJson.getString("dumpType");
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        AuditContext auditContext = new AuditContext();
        DeepStoragePhase cubeStoragePhase = null;

        try {

            // Matching ignores case, so "Deep" or "SAMPLE" work; any other value throws inside the
            // try and is rethrown by the catch block.
            if (dumpType.equalsIgnoreCase("deep")) {
                auditContext.setAction("DEEP_DUMP");
                // The constructor already records METADATA_INITIATED and METADATA_FETCHED, loads
                // the metadata and binds the audited resource that this method reads later.
                cubeStoragePhase = new DeepStoragePhase(metadataFileName, location, auditContext);
                Boolean isSuccess = cubeStoragePhase.executePhase();
                if (!isSuccess) {
                    throw new EfwServiceException(cubeStoragePhase.getFailureMessage());
                }
            } else if (dumpType.equalsIgnoreCase("sample")) {
                auditContext.setAction("SAMPLE_DUMP");
                cubeStoragePhase = new SampleDataStoragePhase(metadataFileName, location, auditContext);
                Boolean isSuccess = cubeStoragePhase.executePhase();
                if (!isSuccess) {
                    // The catch block then adds a second METADATA_ERROR entry carrying the
                    // exception message.
                    auditContext.init("METADATA_ERROR");
                    throw new EfwServiceException(cubeStoragePhase.getFailureMessage());
                }
            } else {
                throw new EfwServiceException("Please provide a valid dumpType");
            }
            auditContext.init("METADATA_COMPLETED").setEndTime(new Date());
            HIResource hiResource=auditContext.getHIResource();

            Metadata metadata = cubeStoragePhase.getMetadata();
            HIMetadataResourceServiceDB metadataResourceService = ApplicationContextAccessor.getBean(HIMetadataResourceServiceDB.class);
            // Integer.valueOf throws NumberFormatException on a non-numeric metadata id, and the
            // catch block rethrows it.
            metadataResourceService.setCache(Integer.valueOf(metadata.getMetadataId()), true);
            response.put("message", "Cube Dump Successful");

            MetadataDumpDTO data = new MetadataDumpDTO();
            PhaseDetailsService phaseDetailsService = ApplicationContextAccessor.getBean(PhaseDetailsService.class);
            HIResourcePhaseStatus hiResourcePhase = phaseDetailsService.findHIResourcePhaseStatusByResourceId(hiResource.getResourceId());
            data.setDumpType(dumpType);
            data.setId(hiResourcePhase.getId());
            data.setLastUpdatedTime(hiResourcePhase.getLastUpdatedDate());
            data.setName(metadataFileName);
            data.setPath(hiResource.getResourceURL());
            // Only a phase status of "COMPLETED", in any case, is reported as SUCCESS; every other
            // status becomes FAILED.
            data.setStatus(hiResourcePhase.getHiPhase().getStatus().equalsIgnoreCase("COMPLETED") ? "SUCCESS" : "FAILED");
            data.setTitle(metadata.getFileName());
            response.putPOJO("data", data);

        } catch (Exception e) {
            auditContext.init("METADATA_ERROR", e.getMessage());
            // "Interrupted" is the message DeepStoragePhase.executePhase throws when its job group
            // is cancelled; the other two tests catch cancellation that arrives directly.
            if (e instanceof InterruptedException || "Interrupted".equals(e.getMessage()) || StringUtils.contains(e.getMessage(), "cancelled job group")) {
                // Partial success fields are dropped so the reply holds only the cancel message.
                if (response.has("message"))
                    response.remove("message");
                if (response.has("data"))
                    response.remove("data");

                // getPhaseId boxes a primitive and is never null, so deletion depends only on the
                // phase having been constructed.
                if (cubeStoragePhase != null && cubeStoragePhase.getPhaseId() != null) {
                    MetadataDumpDeleteHandler metadataDumpDeleteHandler = (MetadataDumpDeleteHandler) ApplicationContextAccessor.getBean("metadataDumpDeleteHandler");
                    metadataDumpDeleteHandler.delete(auditContext.getHIResource().getResourceId());
                }
                response.put("message", "Dump Save Cancelled");
            } else
                throw new EfwServiceException(e.getMessage());
        } finally {
            // Runs on success, cancellation and rethrow alike, closing the newest audit entry
            // before committing.
            auditContext.getAuditQueue().getLast().setEndTime(new Date());
            auditContext.commit();
        }
        return response.toString();
    }
}
