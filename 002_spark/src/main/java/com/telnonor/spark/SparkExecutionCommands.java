/*
 * Carries out named Spark control commands, each a public method marked with @SparkCommands. The
 * commands start and stop an in-process Spark master, worker and session, change Spark
 * configuration, and switch metadata files to or from cached fetching by running queries built
 * from a template. Commands read their input from formDataJson and write their outcome into the
 * shared result object, which the caller reads through getResult afterwards. Run state is kept in
 * static AppStatistics flags: a LOCK flag marks a start in progress and a STARTED flag marks a
 * running component, and every start checks both before acting.
 */
package com.telnonor.spark;

import com.telnonor.adhoc.metadata.jaxb.ConnectionDetails;
import com.telnonor.adhoc.metadata.jaxb.DriverClass;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.adhoc.metadata.jaxb.Table;
import com.telnonor.anotation.SparkCommands;
import com.telnonor.datasource.ConnectionProviderFactory;
import com.telnonor.datasource.DataSourceUtils;
import com.telnonor.datasource.DriverConnection;
import com.telnonor.datasource.managed.JdbcQueryExecutor;
import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.HIManagedThread;
import com.telnonor.efw.controllerutils.ControllerUtils;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.exceptions.OperationFailedException;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.efw.utility.JaxbUtils;
import com.telnonor.efw.utility.JsonUtils;
import com.telnonor.efw.utility.TempDirectoryCleaner;
import com.telnonor.spark.cli.MasterHandler;
import com.telnonor.spark.exception.MasterAlreadyStoppedException;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.deploy.master.Master;
import org.apache.spark.deploy.master.MasterArguments;
import org.apache.spark.deploy.worker.Worker;
import org.apache.spark.deploy.worker.WorkerArguments;
import org.apache.spark.rpc.RpcEnv;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.util.SparkUncaughtExceptionHandler;
import org.apache.spark.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Option;
import scala.Tuple2;
import scala.Tuple3;

@Component
public class SparkExecutionCommands {
    private final static Logger logger = LoggerFactory.getLogger(SparkExecutionCommands.class);

    /**
     * Commands add keys such as "message" here and never clear it, so keys written by earlier
     * commands on the same instance remain.
     */
    private JSONObject result = new JSONObject();
    /**
     * Null after the no-argument constructor until setFormDataJson is called, and every command
     * that reads input depends on it.
     */
    private JSONObject formDataJson;
    /**
     * Threads that host the master and worker RPC environments; the start commands set them and
     * the stop commands clear them.
     */
    private HIManagedThread masterThread;
    private HIManagedThread workerThread;

    @Autowired
    private SparkWrapper sparkWrapper;

    /**
     * These are written on the hosting threads and read by the stop commands on the caller's
     * thread, hence volatile. Each stays null until its thread has created its endpoint.
     */
    private volatile RpcEnv masterRpcEnv;
    private volatile RpcEnv workerRpcEnv;

    public SparkExecutionCommands(){

    }
    public SparkExecutionCommands(JSONObject formDataJson) {
        this.formDataJson = formDataJson;
        this.result = new JSONObject();
    }

    public JSONObject getFormDataJson() {
        return formDataJson;
    }

    public void setFormDataJson(JSONObject formDataJson) {
        this.formDataJson = formDataJson;
    }

    public SparkWrapper getSparkWrapper() {
        return sparkWrapper;
    }

    public void setSparkWrapper(SparkWrapper sparkWrapper) {
        this.sparkWrapper = sparkWrapper;
    }

    /**
     * The system properties are set before the lock checks, so they apply even when the command is
     * refused. MASTER_STARTED becomes true as soon as the thread starts, not when the master is
     * actually listening.
     */
    @SparkCommands("START_MASTER")
    public void startMaster() {
        System.setProperty("hadoop.home.dir", HISparkContext.getHadoopHome());
        System.setProperty("SPARK_HOME", HISparkContext.getSparkHome());
        System.setProperty("spark.home", HISparkContext.getSparkHome());
        if (AppStatistics.isLOCK_MASTER()) {
            throw new EfwServiceException("Master start in progress. Please wait till it starts");
        }
        if (AppStatistics.isMASTER_STARTED()) {
            throw new EfwServiceException("Master instance is already running");
        }
        AppStatistics.setLOCK_MASTER(true);
        // On the hosting thread the arguments are "--port <master port> --webui-port <web UI
        // port>". Both ports are recorded in AppStatistics, because startWorker builds the master
        // URL from the recorded port.
        masterThread = new HIManagedThread(() -> {
            String[] args = new String[4];
            args[0] = "--port";
            args[1] = HISparkContext.getMasterPort();
            AppStatistics.setPORT_MASTER(args[1]);
            args[2] = "--webui-port";
            args[3] = HISparkContext.getMasterWebUiPort();
            AppStatistics.setWEB_UI_PORT_MASTER(args[3]);
            // setDefaultUncaughtExceptionHandler is JVM-wide, so it replaces the default handler
            // for every thread, not just this one.
            Thread.setDefaultUncaughtExceptionHandler(new SparkUncaughtExceptionHandler(false));
            Utils.initDaemon(logger);
            SparkConf conf = new SparkConf();
            MasterArguments masterArguments = new MasterArguments(args, conf);
            // startRpcEnvAndEndpoint returns the RPC environment, the bound port and an optional
            // REST port; only the environment is kept. awaitTermination then holds the thread
            // until stopMaster shuts that environment down.
            Tuple3<RpcEnv, Object, Option<Object>> tuple = Master.startRpcEnvAndEndpoint(masterArguments.host(), masterArguments.port(), masterArguments.webUiPort(), conf);
            if (tuple != null) {
                masterRpcEnv = tuple._1();
                masterRpcEnv.awaitTermination();
            }
        });
        try {
            masterThread.setName("Hi-Master " + new Date());
            masterThread.start();
            AppStatistics.setMASTER_STARTED(true);
        } catch (Exception e) {
            AppStatistics.setLOCK_MASTER(false);
            AppStatistics.setMASTER_STARTED(false);
            throw new EfwServiceException("Could not Start Master" + e.getMessage());
        }
        AppStatistics.setMASTER_STARTED(true);
        AppStatistics.setLOCK_MASTER(false);
        result.put("message", "Master Started successfully");
    }

    /**
     * Kills any process found under the name "Master", starts a MasterHandler and waits the fixed
     * pause. It then clears LOCK_MASTER but never sets MASTER_STARTED.
     */
    @SparkCommands("START_MASTER_OLD")
    public void startMasterOld() {
        KillProcessByCommandName.stop("Master");
        MasterHandler master = new MasterHandler();
        master.start();
        pause();
        AppStatistics.setLOCK_MASTER(false);
        result.put("message", "Master Started successfully");
    }

    /**
     * Refused while a start holds the lock. Shutting down the RPC environment releases
     * awaitTermination on masterThread before the thread is interrupted and stopped.
     */
    @SparkCommands("STOP_MASTER")
    public void stopMaster() {
        if (AppStatistics.isLOCK_MASTER()) {
            throw new EfwServiceException("Master start is already initiated. Please wait till it starts");
        }
        try {
            masterRpcEnv.shutdown();
            masterThread.interrupt();
            masterThread.stop();
            masterThread = null;
            result.put("message", "Master Stopped successfully");
        } catch (Exception e) {
            logger.error("There was an error while shutdown ", e);
            result.put("message", "Master Stopped failed");
            // The master may still run: it stays marked as started, so that a stop can be tried again.
            return;
        }
        AppStatistics.setLOCK_MASTER(false);
        AppStatistics.setMASTER_STARTED(false);
    }

    /**
     * A fixed 8-second wait that gives a just-started component time to come up before the next
     * step. An interrupt ends the wait early and is swallowed.
     */
    private static void pause() {
        try {
            Thread.sleep(8000);
        } catch (InterruptedException ignored) {
        }
    }

    @SparkCommands("START_WORKER_NEW")
    public void startWorkerNew() {

        CommandLine workerCommand = CommandLine.parse(HISparkContext.getSparkHome() + "/bin/spark-class org.apache.spark.deploy.worker.Worker spark://" + SparkUtility.getIpAddress() + ":" + AppStatistics.getPORT_MASTER());
        DefaultExecutor defaultExecutor = new DefaultExecutor();
        defaultExecutor.setExitValue(0);
        // The worker runs until it is stopped: no time limit, and the command does not wait for its end.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
        defaultExecutor.setWatchdog(watchdog);
        try {
            // Execute with a result handler returns at once; exit value 0 is the one counted as
            // success. Only a failure to launch reaches the catch.
            defaultExecutor.execute(workerCommand, new DefaultExecuteResultHandler());
        } catch (IOException e) {
            throw new EfwServiceException("Could not Start Worker" + e.getMessage());
        }
        result.put("message", "Worker Started successfully");

    }


    /**
     * Requires a running master, because the worker's master URL comes from the port that
     * startMaster recorded.
     */
    @SparkCommands("START_WORKER")
    public void startWorker() {
        if (!AppStatistics.isMASTER_STARTED()) {
            throw new EfwServiceException("Cannot start Worker, Master Instance is not running");
        }
        if (AppStatistics.isLOCK_WORKER()) {
            throw new EfwServiceException("The Worker Start is in progress. Please wait");
        }

        if (AppStatistics.isWORKER_STARTED()) {
            throw new EfwServiceException("The Worker is already started");
        }
        AppStatistics.setLOCK_WORKER(true);
        workerThread = new HIManagedThread(() -> {
            System.setProperty("SPARK_HOME", HISparkContext.getSparkHome());
            String[] args = new String[5];
            args[0] = "--webui-port";
            args[1] = HISparkContext.getWorkerWebUiPort();
            AppStatistics.setWEB_UI_PORT_WORKER(args[1]);
            args[2] = "--memory";
            args[3] = HISparkContext.getExecutorMemory();
            AppStatistics.setRESOURCE_MEMORY(args[3]);
            args[4] = "spark://" + SparkUtility.getIpAddress() + ":" + AppStatistics.getPORT_MASTER();
            Thread.setDefaultUncaughtExceptionHandler(new SparkUncaughtExceptionHandler(false));
            Utils.initDaemon(logger);
            SparkConf conf = new SparkConf();
            WorkerArguments workerArguments = new WorkerArguments(args, conf);
            workerRpcEnv = Worker.startRpcEnvAndEndpoint(workerArguments.host(), workerArguments.port(), workerArguments.webUiPort(), workerArguments.cores(),
                    workerArguments.memory(), workerArguments.masters(), workerArguments.workDir(), Option.empty(), conf, Option.empty());
            // Holds the thread until stopWorker or stopWorkerNew shuts this environment down.
            workerRpcEnv.awaitTermination();
        });
        try {
            workerThread.setName("Hi-Worker-Thread " + new Date());
            workerThread.start();
            AppStatistics.setWORKER_STARTED(true);
        } catch (Exception e) {
            AppStatistics.setLOCK_WORKER(false);
            AppStatistics.setWORKER_STARTED(false);
            throw new EfwServiceException("Could not Start Worker" + e.getMessage());
        }
        AppStatistics.setWORKER_STARTED(true);
        AppStatistics.setLOCK_WORKER(false);
        result.put("message", "Worker Started successfully");
    }

    /**
     * Runs when the worker is started or a start is in progress. A failure during shutdown is
     * logged and reported in the message, and the flags stay set so a stop can be tried again.
     */
    @SparkCommands("STOP_WORKER")
    public void stopWorker() {
        if (AppStatistics.isWORKER_STARTED() || AppStatistics.isLOCK_WORKER()) {
            try {
                workerRpcEnv.shutdown();
                workerThread.interrupt();
                workerThread.stop();
                workerThread = null;
                AppStatistics.setLOCK_WORKER(false);
                AppStatistics.setWORKER_STARTED(false);
                result.put("message", "Worker Stopped successfully");
            } catch (Exception e) {
                logger.error("Exception while stopping worker ", e);
                result.put("message", "Worker Could not be stopped " + e.getMessage());
            }

        } else {
            throw new MasterAlreadyStoppedException("The Worker Instance is already stopped");
        }

    }


    /**
     * Does the same steps as stopWorker and also kills any OS process found under the name
     * "Worker", which covers a worker launched by startWorkerNew. Exceptions propagate, and the
     * flags are cleared only if every step succeeds.
     */
    @SparkCommands("STOP_WORKER_NEW")
    public void stopWorkerNew() {
        if (AppStatistics.isWORKER_STARTED() || AppStatistics.isLOCK_WORKER()) {
            workerRpcEnv.shutdown();
            workerThread.interrupt();
            workerThread.stop();
            KillProcessByCommandName.stop("Worker");
            AppStatistics.setLOCK_WORKER(false);
            AppStatistics.setWORKER_STARTED(false);
            result.put("message", "Worker Stopped successfully");
        } else {
            throw new MasterAlreadyStoppedException("The Worker Instance is already stopped");
        }

    }

    /**
     * Starts the master, worker and session in that order, skipping any whose STARTED flag is set.
     * It pauses after each step and once more at the end, so a full run takes at least 32 seconds.
     * A refused or failed step throws and ends the chain.
     */
    @SparkCommands("START_COMPUTATION")
    public void startComputation() {
        AppStatistics.readFile();
        if (!AppStatistics.isMASTER_STARTED()) {
            startMaster();
        }
        pause();
        if (!AppStatistics.isWORKER_STARTED()) {
            startWorker();
        }
        pause();
        if (!AppStatistics.isSPARK_STARTED()) {
            startSpark();
        }
        pause();
        pause();
        result.put("message", "Computation Started successfully");
    }

    /**
     * Each stop runs only when its STARTED flag is set. stopMaster returns without throwing on
     * failure, so the later stops still run. The final message here overwrites any failure message
     * they wrote.
     */
    @SparkCommands("STOP_COMPUTATION")
    public void stopComputation() {
        if (AppStatistics.isMASTER_STARTED()) {
            stopMaster();
        }
        if (AppStatistics.isWORKER_STARTED()) {
            stopWorker();
        }
        if (AppStatistics.isSPARK_STARTED()) {
            stopSpark();
        }
        result.put("message", "Computation Stopped successfully");
    }

    /**
     * A new session is built only when the wrapper holds none. Whether or not one was built, the
     * final check throws if the session is missing, the context reports itself stopped, or the
     * lock is still held.
     */
    @SparkCommands("START_SPARK")
    public void startSpark() {
        SparkSession sparkSession = sparkWrapper.getSparkSession();
        if (!AppStatistics.isMASTER_STARTED()) {
            throw new EfwServiceException("Master instance is required to start spark");
        }
        if (AppStatistics.isLOCK_SPARK()) {
            throw new EfwServiceException("Spark start in progress. Please wait");
        }
        if (AppStatistics.isSPARK_STARTED()) {
            throw new EfwServiceException("Spark already started");
        }
        if(sparkSession == null) {
            AppStatistics.setLOCK_SPARK(true);
            try {
                sparkWrapper.startSparkNew();
                String uiWebUrl = sparkWrapper.getSparkContext().uiWebUrl().get();
                AppStatistics.setWEB_UI_PORT_SPARK(uiWebUrl.substring(uiWebUrl.lastIndexOf(':') + 1));
                result.put("message", "Spark started successfully");
                AppStatistics.setSPARK_STARTED(true);
                // The lock stays held through the pause, so another start arriving meanwhile is
                // refused.
                pause();
                AppStatistics.setLOCK_SPARK(false);
            } catch (Exception e) {
                logger.error("Exception while DICE Application start");
                // Both flags are reset so that a later START_SPARK is not blocked by a lock left
                // set.
                AppStatistics.setLOCK_SPARK(false);
                AppStatistics.setSPARK_STARTED(false);
                throw new EfwServiceException("Could Not start Spark");

            }
        }
        SparkSession currentSession = sparkWrapper.getSparkSession();
        SparkContext sparkContext = sparkWrapper.getSparkContext();
        if(currentSession == null || sparkContext.stopped().get() || AppStatistics.isLOCK_SPARK()){
            throw new OperationFailedException("Could not start DICE. Please check the log for more details");
        }
    }

    /**
     * Needs a live context. Every key of config is written as a string into that context's
     * SparkConf and recorded in AppStatistics together with flag.
     */
    public void setConfig(JSONObject config, Boolean flag) {
        Iterator keys = config.keys();
        SparkContext sparkContext = sparkWrapper.getSparkContext();
        SparkConf sparkConf  = sparkContext.conf();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            String value = config.getString(key);
            sparkConf.set(key, value);
            AppStatistics.addConfiguration(key, value, flag);

        }
    }

    /**
     * The context is fetched before the wrapper is cleared, so it can still be stopped afterwards.
     * If the wrapper held no context, the flags are left set.
     */
    @SparkCommands("STOP_SPARK")
    public void stopSpark() {
        SparkContext sparkContext = sparkWrapper.getSparkContext();
        if (AppStatistics.isSPARK_STARTED()) {
            SparkSession sparkSession = sparkWrapper.getSparkSession();
            sparkSession.close();
            sparkWrapper.setSparkSession(null);
            sparkWrapper.setSparkContext(null);
            pause();
            if (sparkContext != null) {
                AppStatistics.setSPARK_STARTED(false);
                AppStatistics.setLOCK_SPARK(false);
                sparkContext.stop();
            }
        } else {
            throw new EfwServiceException("Spark instance is not running");
        }
        result.put("message", "Spark Stopped successfully");
    }

    /**
     * Opens a connection from the "noSqlDataSource" provider with request id 0 and runs sql
     * through JdbcQueryExecutor. Without a connection the executor gets a null statement. The
     * returned object is always new and empty, so callers get no query output from it.
     */
    public JSONObject dbQuery(String sql) {
        JSONObject response = new JSONObject();
        JSONObject connectionRequest = new JSONObject();
        connectionRequest.put("id", 0);
        DriverConnection driverConnection = ConnectionProviderFactory.getConnection(connectionRequest, "noSqlDataSource");
        try {
            Statement statement = driverConnection != null ? driverConnection.getConnection().createStatement() : null;
            JdbcQueryExecutor jdbcQueryExecutor = new JdbcQueryExecutor(statement, sql);
            jdbcQueryExecutor.executeSql();
        } catch (SQLException e) {
            throw new EfwServiceException(e.getMessage());
        }
        return response;
    }

    public boolean syncUnSyncMetadata(JSONObject formData) {

        final String dir = formData.optString("dir");
        final String fileName = formData.optString("file");
        String fullInputFilePath;
        String modeId = formData.optString("uuid");
        if (modeId == null || modeId.isEmpty()) {
            String solutionDirectory = String.valueOf(ApplicationProperties.getInstance().getSolutionDirectory());
            fullInputFilePath = solutionDirectory + File.separator
                    + dir + File.separator + fileName;
            // Rejects a dir or file value that escapes the base directory, for example one
            // containing "..".
            requireWithinDirectory(solutionDirectory, fullInputFilePath);
        } else {
            String tempDirectory = String.valueOf(TempDirectoryCleaner.getTempDirectory());
            fullInputFilePath = tempDirectory + File.separator +
                    modeId + "." + JsonUtils.getMetadataExtension();
            requireWithinDirectory(tempDirectory, fullInputFilePath);

        }
        final File xmlFile = new File(fullInputFilePath);
        Metadata metadata = JaxbUtils.unMarshal(Metadata.class, xmlFile);
        ConnectionDetails connectionDetails = metadata.getConnectionDetails();
        Boolean sync = formData.getBoolean("sync");

        if (sync) {
            // Persist and cache become "true" only when the "inmemory" value equals "true" in any
            // case; any other value clears them. optString gives "" for a missing key, so the null
            // checks always pass and formData receives the value either way.
            connectionDetails.setFetchMode("cache");
            JSONObject inMemorySpark = ObjectUtils.defaultIfNull(formData.optJSONObject("inmemory"), new JSONObject());
            String persist = inMemorySpark.optString("persist");
            String cache = inMemorySpark.optString("cache");
            if (persist != null) {
                if (persist.equalsIgnoreCase("true")) {
                    connectionDetails.setPersist("true");
                } else {
                    connectionDetails.setPersist(null);
                }
                formData.put("persist", persist);
            }
            if (cache != null) {
                if (cache.equalsIgnoreCase("true")) {
                    connectionDetails.setCache("true");
                } else {
                    connectionDetails.setCache(null);
                }
                formData.put("cache", cache);
            }
            // The template queries run before the file is written, so a failing query leaves the
            // metadata file as it was.
            runTemplateQueries(metadata, formData);
        } else {
            connectionDetails.setFetchMode(null);
            connectionDetails.setPersist(null);
            connectionDetails.setCache(null);
        }
        JaxbUtils.marshal(metadata, xmlFile);
        return true;
    }


    /**
     * Compares canonical paths, which resolves ".." and symbolic links. Path.startsWith matches
     * whole name elements, so "/data/solution2/x" does not count as inside "/data/solution". A
     * path that cannot be made canonical is rejected as well.
     */
    private static void requireWithinDirectory(String baseDirectory, String filePath) {
        try {
            Path base = new File(baseDirectory + File.separator).getCanonicalFile().toPath();
            Path target = new File(filePath).getCanonicalFile().toPath();
            if (!target.startsWith(base)) {
                throw new EfwServiceException("The requested file is outside of the permitted directory");
            }
        } catch (IOException e) {
            throw new EfwServiceException("Could not resolve the requested file path");
        }
    }

    /**
     * Sends the table names, formData, database name and the global-id fields for the connection
     * to the template. connectionId must parse as an integer. The template is named by the driver
     * class reference, falling back to "queryTemplate"; when that file is missing,
     * queryTemplate.groovy is used.
     */
    private boolean runTemplateQueries(Metadata metadata, JSONObject formData) {
        List<Table> tableList = metadata.getDatabase().getTables().getTableList();
        List<String> list = new ArrayList<>();
        for (Table table : tableList) {
            list.add(table.getName());
        }
        JSONObject requestJson = new JSONObject();
        requestJson.put("tables", list);
        requestJson.put("formData",formData);
        String connectionId = metadata.getConnectionDetails().getConnectionId();
        String globalIdRequest = DataSourceUtils.globalIdJson(Integer.valueOf(connectionId));
        requestJson.put("databaseName", metadata.getDatabase().getName());
        requestJson.putAll(JSONObject.fromObject(globalIdRequest));
        String templateName;
        DriverClass driverClass = metadata.getConnectionDetails().getDriverClass();
        if (driverClass != null) {
            templateName = driverClass.getReference();
        } else {
            templateName = "queryTemplate";
        }
        String templateNameWithExtension = templateName + ".groovy";
        String templateDirectoryPath = HISparkContext.getTemplateDirectory();
        File file = new File(templateDirectoryPath + File.separator + templateNameWithExtension);
        if (!file.exists()) {
            templateNameWithExtension = "queryTemplate.groovy";
        }

        Binding binding = new Binding();
        binding.setVariable("requestJson", requestJson.toString());
        GroovyShell groovyShell = new GroovyShell(binding);
        String scriptString = null;
        try {
            scriptString = new String(Files.readAllBytes(Paths.get(templateDirectoryPath + File.separator + templateNameWithExtension)), ControllerUtils.defaultCharSet());
        } catch (IOException e) {
            throw new EfwServiceException("Could not read the template " + templateNameWithExtension + ": " + e.getMessage());
        }
        // The script receives requestJson as a string variable and must return text that parses to
        // an object with a "query" array. Each entry runs in order through dbQuery, and the first
        // failure skips the rest.
        Object scriptResult = groovyShell.evaluate(scriptString);
        JSONObject queries = JSONObject.fromObject(scriptResult.toString());
        JSONArray jsonArray = queries.getJSONArray("query");
        for (Object query : jsonArray) {
            dbQuery(query.toString());
        }
        return true;
    }


    /**
     * Needs a live context and "inputUri" and "outputUri" in the form data, since getString throws
     * when a key is absent. Both URIs are recorded in AppStatistics and set on the context's
     * SparkConf.
     */
    @SparkCommands("LOAD_MONGO")
    public void loadMongo() {
        SparkContext sparkContext = sparkWrapper.getSparkContext();
        String inputUri = formDataJson.getString("inputUri");
        String outputUri = formDataJson.getString("outputUri");
        SparkConf sparkConf  = sparkContext.conf();
        AppStatistics.addConfiguration("spark.mongodb.input.uri", inputUri, true);
        AppStatistics.addConfiguration("spark.mongodb.output.uri", outputUri, true);
        sparkConf.set("spark.mongodb.input.uri", inputUri);
        sparkConf.set("spark.mongodb.output.uri", outputUri);
        result.put("message", "Mongo Loaded successfully");

    }

    @SparkCommands("SPARK_VERSION")
    public void sparkVersion(){
        SparkContext sparkContext = sparkWrapper.getSparkContext();
        result.put("version", sparkContext.version());

    }

    /**
     * Overrides any "sync" value sent by the client, so the same form data can drive either the
     * sync or the clear command.
     */
    @SparkCommands("SYNC_METADATA")
    public void syncMetadata() {
        formDataJson.put("sync", true);
        syncUnSyncMetadata(formDataJson);
        result.put("message", "Metadata synchronized successfully");
    }

    @SparkCommands("CLEAR_SYNC_METADATA")
    public void clearSyncMetadata() {
        formDataJson.put("sync", false);
        syncUnSyncMetadata(formDataJson);
        result.put("message", "Metadata cleared successfully");
    }

    /**
     * The response of dbQuery is discarded; only the success message is reported.
     */
    @SparkCommands("QUERY")
    public void query() {
        dbQuery(formDataJson.getString("inputQuery"));
        result.put("message", "Query executed successfully");
    }

    @SparkCommands("CONFIG")
    public void config() {
        setConfig(formDataJson.getJSONObject("config"), true);
        result.put("message", "Updated Configuration Successfully");
    }

    /**
     * Spark settings are added only while SPARK_STARTED is set. SparkConf keys are unique, so
     * accumulate stores each one as a single value rather than an array.
     */
    @SparkCommands("GET_INFO")
    public void getInfo() {
        result.put("master", AppStatistics.isMASTER_STARTED());
        result.put("worker", AppStatistics.isWORKER_STARTED());
        result.put("spark", AppStatistics.isSPARK_STARTED());
        result.put("computation", AppStatistics.getAllStatus());
        if(AppStatistics.isSPARK_STARTED()){
            SparkContext sparkContext = sparkWrapper.getSparkContext();
            JSONObject conf = new JSONObject();
            Tuple2<String, String>[] allConf = sparkContext.conf().getAll();
            for (Tuple2<String, String> entry : allConf) {
                conf.accumulate(entry._1, entry._2);
            }

            result.put("config",  conf);
        }
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }

}
