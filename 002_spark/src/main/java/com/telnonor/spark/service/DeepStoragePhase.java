/*
 * Copies the tables described by a metadata document into Spark's warehouse. For the main
 * connection and then each extra connection, executePhase creates and switches to a Spark database
 * named from the connection id and database name. It rebuilds tableMap and columnMap for that
 * database and saves every non-view table, read over JDBC or through a file loader, as a warehouse
 * table. Each stage adds an AuditContext entry, and row counts are stored through
 * CubeMetadataInformationService. The three-argument constructor must run before executePhase,
 * since it loads the metadata, resolves the services and binds the audited resource. All Spark
 * work runs under the "metadataDump" job group so it can be cancelled; on failure the databases
 * created so far are deleted and failureMessage holds the cause.
 */
package com.telnonor.spark.service;

import com.telnonor.adhoc.metadata.genericdb.MetadataDBUtility;
import com.telnonor.adhoc.metadata.jaxb.Column;
import com.telnonor.adhoc.metadata.jaxb.ConnectionDatabase;
import com.telnonor.adhoc.metadata.jaxb.ConnectionDetails;
import com.telnonor.adhoc.metadata.jaxb.Connections;
import com.telnonor.adhoc.metadata.jaxb.Database;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.adhoc.metadata.jaxb.Table;
import com.telnonor.admin.customauth.CipherUtils;
import com.telnonor.admin.model.CubeMetadataInformation;
import com.telnonor.admin.service.CubeMetadataInformationService;
import com.telnonor.admin.service.HIResourceServiceDB;
import com.telnonor.admin.service.PhaseDetailsService;
import com.telnonor.admin.service.ProcessDetailsService;
import com.telnonor.admin.utils.AuditContext;
import com.telnonor.admin.utils.AuthenticationUtils;
import com.telnonor.datasource.ConnectionProviderFactory;
import com.telnonor.datasource.DataSourceUtils;
import com.telnonor.datasource.DriverConnection;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.serviceframework.ServiceUtils;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.efw.utility.JsonUtils;
import com.telnonor.resourcedb.AuditDetails;
import com.telnonor.resourcedb.processor.DBProcessor;
import com.telnonor.spark.SparkWrapper;
import com.telnonor.spark.dataloader.DataLoaderFactory;
import com.telnonor.spark.utils.ConnectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeepStoragePhase implements Phase {

    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final Logger LOG = LoggerFactory.getLogger(DeepStoragePhase.class);
    protected SparkWrapper sparkWrapper;
    protected Metadata metadata;
    protected PhaseDetailsService phaseDetailsService;
    protected long phaseId;
    protected String failureMessage;
    /**
     * Audit entries for the stages: auditContext.init creates each one when its stage starts, and
     * it gets an end time when the stage ends.
     */
    protected AuditDetails initiated;
    protected AuditDetails fetched;
    protected AuditDetails loadedInMemory;
    protected AuditDetails loaded;
    protected AuditDetails completed;
    private Database database;
    /**
     * Column lookup by id over the tables currently in tableMap; rebuilt whenever tableMap
     * changes.
     */
    private Map<String, Column> columnMap;
    protected Map<String, Table> tableMap;
    /**
     * Catalog and schema prefix of the main database, computed once in initServices; extra
     * connections' databases do not change it.
     */
    private String fullyQualifiedPrefix;
    private String metadataFileName;
    private String location;
    protected CubeMetadataInformationService cubeMetadata;
    /**
     * Location and file name joined by "/", used to find the audited resource.
     */
    private String resourcePath = "";
    private AuditContext auditContext;

    private HIResourceServiceDB hiResourceService;

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    /**
     * Does no audit work and leaves auditContext, location and metadataFileName unset; only the
     * three-argument constructor fills them.
     */
    public DeepStoragePhase(Metadata metadata) {
        this.metadata = metadata;
        initServices();
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Order matters: the metadata must be loaded before initServices reads its database, and
     * initServices must set hiResourceService before the resource lookup.
     */
    public DeepStoragePhase(String metadataFileName, String location, AuditContext auditContext) {
        this.auditContext = auditContext;
        initiated = auditContext.init("METADATA_INITIATED");
        this.resourcePath = location + "/" + metadataFileName;
        this.metadataFileName = metadataFileName;
        this.location = location;
        initiated.setEndTime(new Date());
        fetched = auditContext.init("METADATA_FETCHED");
        this.metadata = MetadataDBUtility.getMetadata(location, metadataFileName);
        fetched.setEndTime(new Date());
        initServices();
        auditContext.setHIResource(hiResourceService.getResourceByUrl(resourcePath));
    }

    /**
     * database has to be assigned before getFullyQualified reads it.
     */
    private void initServices() {
        this.database = metadata.getDatabase();
        this.sparkWrapper = ApplicationContextAccessor.getBean(SparkWrapper.class);
        this.fullyQualifiedPrefix = getFullyQualified();
        this.phaseDetailsService = ApplicationContextAccessor.getBean(PhaseDetailsService.class);
        ApplicationContextAccessor.getBean(ProcessDetailsService.class);
        this.cubeMetadata = ApplicationContextAccessor.getBean(CubeMetadataInformationService.class);
        hiResourceService = ApplicationContextAccessor.getBean(HIResourceServiceDB.class);
    }

    /**
     * Replaces tableMap with the given database's tables keyed by id; a duplicate id makes toMap
     * throw IllegalStateException.
     */
    protected void populateTableMap(Database database) {
        List<Table> tableList = database.getTables().getTableList();
        this.tableMap = tableList.stream().collect(Collectors.toMap(Table::getId, table -> table));
    }

    /**
     * Reads tableMap, so populateTableMap must run first; a column id repeated across tables keeps
     * the last one merged.
     */
    protected void populateColumnMap() {


        this.columnMap = new HashMap<>();
        this.tableMap.forEach((id, table) -> {
            List<Column> columnList = table.getColumns().getColumn();
            Map<String, Column> tableColumns = columnList.stream().collect(Collectors.toMap(Column::getId, column -> column));
            columnMap.putAll(tableColumns);
        });
    }

    /**
     * Examples: catalog "c" and schema "s" give "c.s.", catalog "c" alone gives "c.", schema "s"
     * alone gives "s.", and neither gives "".
     */
    public String getFullyQualified() {
        String fullyQualified = "";
        if (StringUtils.isNotBlank(database.getCatalog())) {
            fullyQualified = database.getCatalog() + ".";
            if (StringUtils.isNotBlank(database.getSchema())) {
                fullyQualified += database.getSchema() + ".";
            }
        } else if (StringUtils.isNotBlank(database.getSchema())) {
            fullyQualified += database.getSchema() + ".";
        }
        return fullyQualified;
    }

    /**
     * Builds the column list for the adhoc report generateQuery service and returns the query
     * string from its response. Each column is qualified with the prefix and table name and
     * aliased by its original name, falling back to its name. With prefix "c.s.", table "orders"
     * and column "id", the entry is column "c.s.orders.id" with alias "id". The request asks for
     * at most 1000 rows and table-prefixed aliases.
     */
    public String generateQuery(Table table) {

        List<Column> columnList = table.getColumns().getColumn();
        String tableName = fullyQualifiedPrefix + (table.getOriginalName() != null ? table.getOriginalName() : table.getName());
        JSONArray columnJsonArray = new JSONArray();
        String id;
        for (Column column : columnList) {
            id = column.getOriginalName() != null ? column.getOriginalName() : column.getName();
            JSONObject columnJsonObject = new JSONObject();
            columnJsonObject.put("column", tableName + "." + id);
            columnJsonObject.put("alias", id);
            columnJsonArray.add(columnJsonObject);
        }
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("location", location);
        jsonArgs.put("metadataFileName", metadataFileName);
        jsonArgs.put("columns", columnJsonArray);
        jsonArgs.put("functions", "{}");
        jsonArgs.put("limitBy", "1000");
        jsonArgs.put("prependTableNameToAlias", "true");

        String result = ServiceUtils.execute("adhoc", "report", "generateQuery", jsonArgs.toString());
        JSONObject jsonResponse = JSONObject.fromObject(result);
        jsonResponse = jsonResponse.getJSONObject("response");
        return jsonResponse.getString("query");
    }

    /**
     * Returns null for directory-based connections; otherwise asks ConnectionProviderFactory for a
     * connection by id and type.
     */
    public DriverConnection getConnectionFromFactory() {
        JSONObject jsonObject = new JSONObject();
        DriverConnection driverConnection = null;
        ConnectionDetails connectionDetails = metadata.getConnectionDetails();
        if (connectionDetails.getDirectory() == null) {
            jsonObject.put("id", connectionDetails.getConnectionId());
            String connectionType = connectionDetails.getConnectionType();
            DataSourceUtils.addExtraDataForWorkflowProcess(jsonObject, connectionType);
            driverConnection = ConnectionProviderFactory.getConnection(jsonObject, connectionType);
        }

        return driverConnection;
    }

    /**
     * Returns null when the connection details name a directory; otherwise DataSourceUtils expands
     * the id and type into full connection JSON.
     */
    public JSONObject getJsonConnectionDetails(ConnectionDetails connectionDetails) {
        JSONObject jsonObject = new JSONObject();
        if (connectionDetails.getDirectory() == null) {
            jsonObject.put("id", connectionDetails.getConnectionId());
            jsonObject.put("type", connectionDetails.getConnectionType());
            jsonObject = DataSourceUtils.getConnectionJson(jsonObject);
            return jsonObject;
        }
        return null;
    }

    /**
     * The file extension of the table name picks the source. "orders" has none, so it is read over
     * JDBC into warehouse table "orders". "sales.csv" goes through the "csv" data loader and is
     * saved under the sanitised base name "sales". The method returns true, and any failure
     * surfaces as an exception.
     */
    public Boolean dumpDataUsingTableName(String tableName, List<Column> columns, JSONObject connectionJson) {
        loadedInMemory = auditContext.init("METADATA_LOADED_IN_MEMORY", tableName + " has been loaded in memory");
        String extension = FilenameUtils.getExtension(tableName);
        Dataset rowDataset = StringUtils.isBlank(extension) ? getRowDataset(tableName, connectionJson) : DataLoaderFactory.getDataLoader(extension).load(tableName);
        loadedInMemory.setEndTime(new Date());
        sparkWrapper.resetDriver();
        // Counting runs a Spark job over the source, separate from the write below, to get the row
        // count stored with the table information.
        long totalRecords = rowDataset.count();
        String wareHouseTableName = StringUtils.isBlank(extension) ? tableName : DBProcessor.checkAndReplaceSpecialChars(FilenameUtils.removeExtension(tableName));
        loaded = auditContext.init("METADATA_LOADED", wareHouseTableName + " has been written into data warehouse");
        // Overwrite replaces a same-named table in the Spark database selected by executePhase's
        // "use".
        rowDataset.write().mode(SaveMode.Overwrite).saveAsTable(wareHouseTableName);
        loaded.setEndTime(new Date());
        CubeMetadataInformation cubeMetadataInformation = new CubeMetadataInformation();
        // Links the recorded table information to the latest audit phase.
        cubeMetadataInformation.setLastPhaseId(auditContext.getLastPhaseId());
        cubeMetadataInformation.setPhaseName("deep-storage");
        cubeMetadataInformation.setStorageLocation(HISparkContext.getWareHousePath());
        cubeMetadataInformation.setTotalRecords(totalRecords);
        cubeMetadataInformation.setTableName(wareHouseTableName);
        cubeMetadata.addCubeMetadataInformation(cubeMetadataInformation);
        return true;
    }

    /**
     * Reading is lazy in Spark: the JDBC source is queried only when an action such as count or a
     * write runs.
     */
    protected Dataset<Row> getRowDataset(String tableName, JSONObject connectionJson) {
        SparkSession sparkSession = sparkWrapper.getSparkSession();
        String driverClass = connectionJson.getString("driverclass");
        String dbtable = tableName;
        // For Derby the table is qualified with the current Spark database minus its leading
        // digits, and the table name is quoted: current database "7sales" and table "ORDERS" give
        // sales."ORDERS".
        if (driverClass.toLowerCase().contains("derby")) {
            String currentDb = sparkSession.catalog().currentDatabase();
            currentDb = currentDb.replaceAll("^[0-9]+", "");
            dbtable = currentDb + ".\"" + tableName + "\"";
        }
        String url = connectionJson.getString("jdbcurl");
        if (url.startsWith("jdbc:mariadb")) {
            url = url.replace("jdbc:mariadb", "jdbc:mysql");
            url = url.contains("?") ? url + "&" : url + "?";
            url += "permitMysqlScheme=true";
        }
        // The stored password is decrypted only for the JDBC options.
        Dataset<Row> rowDataset = sparkSession
                .read()
                .format("jdbc")
                .option("url", url)
                .option("dbtable", dbtable)
                .option("driver", driverClass)
                .option("user", connectionJson.getString("username"))
                .option("password", CipherUtils.decrypt(connectionJson.getString("password")))
                .load();
        // Every dumped table gains an hi_dump_date column holding the current date when the query
        // runs.
        rowDataset = rowDataset.withColumn("hi_dump_date", functions.current_date());
        return rowDataset;
    }

    /**
     * Runs the query on the Spark SQL context and adds hi_dump_date and the current user as
     * hi_created_by. It saves the result partitioned by the given columns' original names, falling
     * back to their names.
     */
    public Boolean dumpData(String query, List<Column> columns, String tableName) {
        SQLContext sqlContext = sparkWrapper.getSql();
        Dataset<Row> rowDataset = sqlContext.sql(query);
        rowDataset = rowDataset.withColumn("hi_dump_date", functions.current_date());
        rowDataset = rowDataset.withColumn("hi_created_by", functions.lit(AuthenticationUtils.getUserId()));
        // With null columns nothing is written, yet true is still returned.
        if (columns != null) {
            String[] partitionColumns = new String[columns.size()];
            for (int i = 0; i < partitionColumns.length; i++) {
                Column column = columns.get(i);
                partitionColumns[i] = column.getOriginalName() != null ? column.getOriginalName() : column.getName();
            }
            // saveAsTable with the default save mode fails if the table already exists.
            rowDataset.write().partitionBy(partitionColumns).saveAsTable(tableName);
        }
        return true;
    }

    @Override
    public Boolean executePhase() {
        Boolean isSuccess = true;
        List<String> databaseNames = new ArrayList<>();
        try {
            // The main database's maps come first, since loadConnectionTables iterates tableMap.
            populateTableMap(database);
            populateColumnMap();
            String dbName = databaseName(metadata.getConnectionDetails(), metadata.getDatabase());
            SparkSession sparkSession = sparkWrapper.getSparkSession();
            // interruptOnCancel is true, so cancelling the "metadataDump" group, as CancelDump
            // does, also interrupts the running task threads.
            sparkSession.sparkContext().setJobGroup("metadataDump", "Metadata/Cube Dump Operation", true);
            // Plain "create database" throws if the database already exists, ending the phase as a
            // failure.
            sparkSession.sql("create database " + dbName);
            sparkSession.sql("use " + dbName);
            // A name is listed once its database is created, and the finally block drops only listed
            // databases.
            databaseNames.add(dbName);
            ConnectionDetails connectionDetails = metadata.getConnectionDetails();
            loadConnectionTables(connectionDetails);

            Connections connections = metadata.getConnections();
            if (connections != null) {
                List<ConnectionDatabase> connectionDatabase = connections.getConnectionDatabase();
                if (!connectionDatabase.isEmpty()) {
                    for (ConnectionDatabase connectionDb : connectionDatabase) {
                        ConnectionDetails extraConnectionDetails = connectionDb.getConnectionDetails();
                        Database database = connectionDb.getDatabase();
                        // Each extra database gets its own table and column maps, so only its
                        // tables are loaded into its Spark database.
                        this.tableMap = new HashMap<>();
                        populateTableMap(database);
                        populateColumnMap();
                        dbName = databaseName(extraConnectionDetails, database);
                        sparkSession.sql("create database " + dbName);
                        sparkSession.sql("use " + dbName);
                        databaseNames.add(dbName);
                        loadConnectionTables(extraConnectionDetails);
                    }
                }

            }
            // Reached only when every connection loaded without error.
            auditContext.setDbNames(databaseNames);
        } catch (Exception e) {
            LOG.error("Exception occurred during phase execution {}", e);
            // Other failures return false with this message, which CubeDumpHandler raises as its
            // error.
            failureMessage = e.getMessage();
            isSuccess = false;
            // A cancellation becomes an "Interrupted" exception that CubeDumpHandler recognises;
            // isSuccess is already false, so the finally block still drops the listed databases
            // first.
            if (e instanceof InterruptedException || StringUtils.contains(e.getMessage(), "cancelled job group")) {
                throw new EfwServiceException("Interrupted");

            }
        } finally {
            // Databases created before the failure are deleted in creation order.
            if (!isSuccess) {
                SparkDeleteService sparkDeleteService = ApplicationContextAccessor.getBean(SparkDeleteService.class);
                databaseNames.forEach(sparkDeleteService::delete);
            }
        }
        return isSuccess;
    }

    /**
     * The Spark database of a connection's database: the connection id followed by the database
     * name, e.g. "7" + "sales" gives "7sales", before sanitising.
     */
    static String databaseName(ConnectionDetails connectionDetails, Database database) {
        return DBProcessor.checkAndReplaceSpecialChars(connectionDetails.getConnectionId() + database.getName()).trim();
    }

    /**
     * Uses the current tableMap, so the caller must have filled it for the database behind
     * connectionDetails. When the driver class begins with the middleware name, the wrapper's
     * driver is refreshed first and the driver class held in connectionDetails replaces it.
     */
    private void loadConnectionTables(ConnectionDetails connectionDetails) {

        JSONObject connectionJson = getJsonConnectionDetails(connectionDetails);
        JSONObject connection = ConnectionUtils.getStandardConnection(connectionJson);
        String driverClass = connection.getString("driverclass");
        if (driverClass.startsWith(JsonUtils.getHiMiddleWareName())) {
            sparkWrapper.updateDrillDriver(connectionDetails);
            driverClass = connectionDetails.getDriverClass().getDriverClass();
            connection.put("driverclass", driverClass);
        }
        final String driverClassFinal = driverClass;
        tableMap.forEach((id, table) -> {
            List<Column> columns = getPartitionColumnNames(table);
            // The driver is loaded for every table, views included, though views are not dumped.
            sparkWrapper.loadDriver(driverClassFinal);
            if (!"view".equalsIgnoreCase(table.getType())) {
                dumpDataUsingTableName(table.getName(), columns, connection);
            }
        });
    }

    /**
     * Keeps only columns whose type string is exactly "java.sql.Timestamp"; a null type throws
     * NullPointerException.
     */
    public List<Column> getPartitionColumnNames(Table table) {
        List<Column> columns = table.getColumns().getColumn();
        List<Column> columnWithFilter = columns.stream().filter(column -> column.getType().equals("java.sql.Timestamp")).collect(Collectors.toList());
        return columnWithFilter;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getPhaseId() {
        return phaseId;
    }
}
