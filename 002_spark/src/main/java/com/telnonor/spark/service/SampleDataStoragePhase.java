/*
 * Copies a sample of each source table into Spark warehouse tables, with one Spark database per
 * connection. executePhase builds the table and column maps for the main database, creates and
 * selects its Spark database and dumps its tables, then does the same for each extra connection
 * database. dumpTables hands each non-view table to dumpDataUsingTableName. That method reads the
 * table or file, caps it at the configured sample size, overwrites a same-named table and records
 * a CubeMetadataInformation entry. The created database names go to the audit context on success
 * and are dropped on an ordinary failure.
 */
package com.telnonor.spark.service;

import com.telnonor.adhoc.metadata.jaxb.Column;
import com.telnonor.adhoc.metadata.jaxb.ConnectionDatabase;
import com.telnonor.adhoc.metadata.jaxb.ConnectionDetails;
import com.telnonor.adhoc.metadata.jaxb.Connections;
import com.telnonor.adhoc.metadata.jaxb.Database;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.admin.model.CubeMetadataInformation;
import com.telnonor.admin.utils.AuditContext;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.efw.utility.JsonUtils;
import com.telnonor.resourcedb.processor.DBProcessor;
import com.telnonor.spark.dataloader.DataLoaderFactory;
import com.telnonor.spark.utils.ConnectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleDataStoragePhase extends DeepStoragePhase {

    /**
     * Only the three-argument constructor sets this field. dumpDataUsingTableName reads its audit
     * entries and last phase id from it.
     */
    private AuditContext auditContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleDataStoragePhase.class);
    public SampleDataStoragePhase(String resourceLocation, String dataCubeId, AuditContext auditContext) {
        super(resourceLocation, dataCubeId, auditContext);
        this.auditContext = auditContext;
    }

    public SampleDataStoragePhase(Metadata metadata) {
        super(metadata);
    }

    /**
     * A table name with a file extension is read as a file through the loader for that extension.
     * It is stored under the name without the extension after special characters are replaced,
     * e.g. sales.csv becomes sales before that replacement. A name without an extension is read
     * through the connection's JDBC driver and stored unchanged.
     */
    public Boolean dumpDataUsingTableName(String tableName, List<Column> listColumn,
            ConnectionDetails connectionDetails) {
        Dataset<Row> rowDataset;
        loadedInMemory = auditContext.init("METADATA_LOADED_IN_MEMORY", tableName + " has been loaded in memory");
        String storageLocation, dbTableName;
        JSONObject jsonObject = ConnectionUtils.getStandardConnection(getJsonConnectionDetails(connectionDetails));
        String driverClass = jsonObject.getString("driverclass");
        String extension = FilenameUtils.getExtension(tableName);
        //use the drill driver for middleware connections
        if (driverClass.startsWith(JsonUtils.getHiMiddleWareName())) {
            sparkWrapper.updateDrillDriver(connectionDetails);
            driverClass = connectionDetails.getDriverClass().getDriverClass();
            jsonObject.put("driverclass", driverClass);
        }
        sparkWrapper.loadDriver(driverClass);
        if (StringUtils.isBlank(extension)) {
            rowDataset = getRowDataset(tableName, jsonObject);
        }else{
            rowDataset=DataLoaderFactory.getDataLoader(extension).load(tableName);
        }
        loadedInMemory.setEndTime(new Date());
        if(StringUtils.isBlank(extension)){
            dbTableName=tableName;
        }else {
            dbTableName = DBProcessor.checkAndReplaceSpecialChars(FilenameUtils.removeExtension(tableName));
        }
        // Rows are counted before the cap, so totalRecords holds the full source count. With a
        // sample size of 1000 and 5000 source rows, 1000 rows are written but 5000 is recorded.
        Long sampleSize = HISparkContext.getSampleSize();

        sparkWrapper.resetDriver();
        long rowSize = rowDataset.count();

        if(rowSize > sampleSize){

            // limit takes an int, so the Long sample size is converted to one through its decimal
            // string.
            rowDataset = rowDataset.limit(Integer.valueOf(sampleSize+""));
        }
        loaded = auditContext.init("METADATA_LOADED", dbTableName + " has been written into data warehouse");

        // Overwrite replaces any table of this name in the database chosen by the last use
        // statement in executePhase.
        rowDataset.write().mode(SaveMode.Overwrite).saveAsTable(dbTableName);
        loaded.setEndTime(new Date());
        CubeMetadataInformation cubeMetadataInformation = new CubeMetadataInformation();
        cubeMetadataInformation.setLastPhaseId(auditContext.getLastPhaseId());
        cubeMetadataInformation.setPhaseName("sample-storage");
        storageLocation = HISparkContext.getWareHousePath();
        cubeMetadataInformation.setStorageLocation(storageLocation);
        cubeMetadataInformation.setTotalRecords(rowSize);

        cubeMetadataInformation.setTableName(dbTableName);
        cubeMetadata.addCubeMetadataInformation(cubeMetadataInformation);

        return true;
    }

    public Boolean executePhase() {

        Boolean result = true;
        Database database;
        List<String> dbNames = new ArrayList<>();

        try {
            database = metadata.getDatabase();

            populateTableMap(database);

            populateColumnMap();
            SparkSession sparkSession = sparkWrapper.getSparkSession();
            String dbName = databaseName(metadata.getConnectionDetails(), metadata.getDatabase());
            SparkContext sparkContext = sparkSession.sparkContext();
            // The job group lets the whole dump be cancelled as one unit. With interruptOnCancel
            // set to true, cancelling it interrupts the running tasks, and the catch block below
            // recognises this by the cancelled job group message.
            sparkContext.setJobGroup("metadataDump","Metadata/Cube Dump Operation",true);
            // The statement has no if not exists clause, so an existing database with the same
            // name makes the phase fail.
            sparkSession.sql("create database " + dbName);
            sparkSession.sql("use " + dbName);
            dbNames.add(dbName);
            dumpTables(metadata.getConnectionDetails());
            Connections connections = metadata.getConnections();
            if(connections != null){
                List<ConnectionDatabase> connectionDatabase = connections.getConnectionDatabase();
                if (!connectionDatabase.isEmpty()) {
                    for (ConnectionDatabase connectionDb : connectionDatabase) {
                        ConnectionDetails connectionDetails = connectionDb.getConnectionDetails();
                        Database eachDatabase = connectionDb.getDatabase();
                        // A fresh table map for each connection database stops the tables of
                        // earlier databases from being dumped again into this one.
                        tableMap = new HashMap<>();
                        populateTableMap(eachDatabase);
                        populateColumnMap();
                        dbName = databaseName(connectionDetails, eachDatabase);
                        sparkSession.sql("create database " + dbName);
                        sparkSession.sql("use " + dbName);
                        dbNames.add(dbName);
                        dumpTables(connectionDetails);
                    }
                }
            }
            // Names reach the audit context only when every database was dumped without an
            // exception.
            auditContext.setDbNames(dbNames);

        } catch (Exception e) {
            LOGGER.error("Exception occurred during phase execution {}",e);
            result = false;
            failureMessage = e.getMessage();
            // An interruption or cancelled job is rethrown as EfwServiceException. This also skips
            // the cleanup below, so databases created so far are left in place.
            if(e instanceof InterruptedException || StringUtils.contains(e.getMessage(), "cancelled job group")){
                throw new EfwServiceException("Interrupted");
            }
        }
        // On any other failure, each database created before the error is dropped, in the order
        // they were created.
        if(!result){
            SparkDeleteService sparkDeleteService = ApplicationContextAccessor.getBean(SparkDeleteService.class);
            dbNames.forEach(sparkDeleteService::delete);
        }
        return result;
    }
    private void dumpTables( ConnectionDetails connectionDetails){

        tableMap.forEach((id, table) -> {
            List<Column> listColumn = getPartitionColumnNames(table);
            // Views are skipped, although partition columns are still computed for them.
            if (!"view".equalsIgnoreCase(table.getType())){
                dumpDataUsingTableName(table.getName(), listColumn, connectionDetails);
            }

        });

    }
}
