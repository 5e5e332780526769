/*
 * Removes a metadata dump in a fixed order. It looks up the resource's phase status and drops the
 * Spark databases of the dump through SparkDeleteService. It then deletes the cube metadata rows
 * for that phase and the phase details, and finally marks the resource metadata as not cached. It
 * refuses to run unless AppStatistics reports both the master and Spark as started.
 */
package com.telnonor.spark.service;

import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.adhoc.service.HIMetadataResourceServiceDB;
import com.telnonor.admin.model.HIResourcePhaseStatus;
import com.telnonor.admin.service.CubeMetadataInformationService;
import com.telnonor.admin.service.IDumpDeleteHandler;
import com.telnonor.admin.service.PhaseDetailsService;
import com.telnonor.efw.AppStatistics;
import com.telnonor.spark.exception.DumpDeleteException;

import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("metadataDumpDeleteHandler")
public class MetadataDumpDeleteHandler implements IDumpDeleteHandler{

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(MetadataDumpDeleteHandler.class);

    @Autowired
    HIMetadataResourceServiceDB mdServiceDb;

    @Autowired
    SparkDeleteService sparkDeleteService;

    @Autowired
    PhaseDetailsService phaseDetailsService;

    @Autowired
    CubeMetadataInformationService cubeMdInfoService;

    @Override
    public boolean delete(Integer resourceId) {
        // If either check is false, the method throws rather than returning false, so the caller
        // gets a DumpDeleteException instead of the "could not delete" message.
        if (AppStatistics.isMASTER_STARTED() && AppStatistics.isSPARK_STARTED()){
            HIResourcePhaseStatus hiResourcePhaseStatus = phaseDetailsService.findHIResourcePhaseStatusByResourceId(resourceId);
            if (hiResourcePhaseStatus == null){
                throw new DumpDeleteException("Dump not found.");
            }
            // The metadata is looked up by the resource id held on the phase status. It supplies
            // the connection details, database and metadata id used below.
            Metadata hiResourceMetadata = mdServiceDb.getHIResourceMetadataByResourceId(hiResourcePhaseStatus.getHiResource().getResourceId());
            List<String> dbNames = hiResourcePhaseStatus.getDbName();
            // With no saved database names (a failed or cancelled dump), it falls back to the
            // resource's own main database, named from its connection id and database name as the
            // dumps name it.
            if (dbNames.isEmpty()){
                sparkDeleteService.delete(DeepStoragePhase.databaseName(hiResourceMetadata.getConnectionDetails(), hiResourceMetadata.getDatabase()));
            }
            else{
                dbNames.forEach(sparkDeleteService::delete);
            }
            // Databases are dropped before any record is removed. If a drop throws, the phase
            // status, phase details and cube metadata rows all stay in place.
            cubeMdInfoService.deleteCubeMetadataInformationByLastPhaseId(hiResourcePhaseStatus.getId().intValue());
            phaseDetailsService.deleteHIResourcePhaseDetails(resourceId);
            mdServiceDb.setCache(Integer.valueOf(hiResourceMetadata.getMetadataId()), false);
            return true;
        }
        else{
            throw new DumpDeleteException("DICE not started.");
        }
    }
}
