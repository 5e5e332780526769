/*
 * Serves two H2 in-memory databases over TCP on a free port: dumpsrc holds 150 orders and a view
 * slow that sleeps on every row, and dumpextra holds two customers. Setup copies the H2 jar into
 * the driver path and appends connections 51, 52 and 59 to the connections file, whose original
 * bytes tearDown writes back. It also writes four sales files and several metadata files into a
 * per-run folder. The ordered tests then save, delete, cancel and fail dumps through the dispatch,
 * checking both the Spark tables and the records in the resource database. Test 5 depends on the
 * deep metadata file outliving test 3's delete.
 */
package com.telnonor.spark.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.telnonor.TestSupport;
import com.telnonor.adhoc.metadata.genericdb.MetadataDBUtility;
import com.telnonor.admin.customauth.DataSourceEncrypt;
import com.telnonor.admin.model.HIResourcePhaseStatus;
import com.telnonor.admin.service.HIResourceServiceDB;
import com.telnonor.admin.service.PhaseDetailsService;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.efw.utility.JsonUtils;
import com.telnonor.resourcedb.processor.DBProcessor;
import com.telnonor.spark.exception.DumpDeleteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Dumps into the Spark warehouse through the dispatch, from a source database that the test serves
 * with H2 on 127.0.0.1 (the H2 jar in the tests' driver path) and from files; then cancel, delete
 * and the errors. The methods run in order: the delete removes the first two dumps.
 */
@Order(3)
@ExtendWith(TestSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DumpTest {

    /**
     * The time suffix gives each run its own metadata folder in the solution directory; tearDown
     * deletes it.
     */
    private static final String LOCATION = "dumptest" + System.currentTimeMillis();
    /**
     * The Spark databases the dumps create, named by connection id and cleaned database name (51
     * with "Dump-Src" gives 51dump_src). They are dropped before and after the run so a rerun
     * starts clean.
     */
    private static final String[] DATABASES = {"51dump_src", "52extra", "51sample_set", "51slow", "59broken",
            "51half", "59lost"};
    /**
     * The names contain a hyphen, a dot and a space; each becomes a table named by its cleaned
     * file name without extension, for example csv_sales, json_sales and tsv_sales.
     */
    private static final String[] FILES = {"csv-sales.csv", "json.sales.json", "tsv sales.tsv", "parquet-sales.parquet"};

    private static Server server;
    private static Connection source;
    private static Connection extra;
    /**
     * The connections file exactly as it was read, written back unchanged in tearDown.
     */
    private static byte[] connections;
    /**
     * Restored in tearDown, so the classes that run later get back the loader this class started
     * with.
     */
    private static ClassLoader contextLoader;
    private static SparkSession spark;

    /** Run by the source database for each row of its view "slow". */
    public static int pause(int value) throws InterruptedException {
        // A 100 ms sleep per row makes the 30-row view take about 3 s, long enough to cancel a
        // dump while it runs.
        Thread.sleep(100);
        return value;
    }

    @BeforeAll
    static void setUp() throws Exception {
        contextLoader = Thread.currentThread().getContextClassLoader();
        spark = TestSupport.spark();
        for (String database : DATABASES) {
            spark.sql("drop database if exists " + database + " cascade");
        }
        // This connection creates the in-memory database and keeps it alive while the TCP server
        // serves it; it is closed only in tearDown.
        source = DriverManager.getConnection("jdbc:h2:mem:dumpsrc", "sa", "secret");
        // Rows 1 to 150 get regions r0 to r2 from X mod 3 and amount X * 1.5. The alias binds
        // PAUSE to the static pause method above.
        source.createStatement().execute("CREATE TABLE orders(id INT, region VARCHAR(10), amount DOUBLE);"
                + "INSERT INTO orders SELECT X, 'r' || MOD(X, 3), X * 1.5 FROM SYSTEM_RANGE(1, 150);"
                + "CREATE ALIAS PAUSE FOR 'com.telnonor.spark.service.DumpTest.pause';"
                + "CREATE VIEW slow AS SELECT X AS id FROM SYSTEM_RANGE(1, 30) WHERE PAUSE(X) = X");
        extra = DriverManager.getConnection("jdbc:h2:mem:dumpextra", "sa", "secret");
        extra.createStatement().execute("CREATE TABLE customers(id INT, name VARCHAR(10));"
                + "INSERT INTO customers VALUES (1, 'a'), (2, 'b')");
        // Port 0 picks a free port; -tcpDaemon keeps the server threads from holding the JVM open.
        server = Server.createTcpServer("-tcpPort", "0", "-tcpDaemon").start();
        // The URL ends in "mem:", so appending a name reaches the in-memory databases opened
        // above.
        String url = "jdbc:h2:tcp://127.0.0.1:" + server.getPort() + "/mem:";

        Path drivers = Files.createDirectories(Paths.get(ApplicationProperties.getInstance().getDriverPath()));
        // Copies the jar the H2 driver class was loaded from, so the application can load the
        // driver from its driver path.
        Files.copy(Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                drivers.resolve("h2.jar"), StandardCopyOption.REPLACE_EXISTING);
        Path connectionsFile = Paths.get(JsonUtils.getConnectionsPath());
        connections = Files.readAllBytes(connectionsFile);
        JSONObject settings = JSONObject.fromObject(new String(connections, StandardCharsets.UTF_8));
        JSONArray list = settings.getJSONArray("connections");
        list.add(connection(51, "org.h2.Driver", url + "dumpsrc"));
        list.add(connection(52, "org.h2.Driver", url + "dumpextra"));
        // Connection 59 points at the same source but names a driver class that no jar holds,
        // which is what makes the broken and half dumps fail.
        list.add(connection(59, "org.example.NoSuchDriver", url + "dumpsrc"));
        Files.write(connectionsFile, settings.toString().getBytes(StandardCharsets.UTF_8));

        // A CSV with a header and three rows, a JSON array of two rows, and a headerless TSV of
        // three rows.
        Files.write(file(FILES[0]), "id,amount\n1,2.5\n2,3.5\n3,4.5\n".getBytes(StandardCharsets.UTF_8));
        Files.write(file(FILES[1]), "[{\"id\": 1, \"amount\": 2.5},\n {\"id\": 2, \"amount\": 3.5}]"
                .getBytes(StandardCharsets.UTF_8));
        Files.write(file(FILES[2]), "1\t2.5\n2\t3.5\n3\t4.5\n".getBytes(StandardCharsets.UTF_8));
        // The parquet output is a directory at that path, written from the three CSV rows;
        // deleteQuietly removes it like the files.
        spark.read().option("header", true).csv(file(FILES[0]).toString())
                .write().mode(SaveMode.Overwrite).parquet(file(FILES[3]).toString());

        // The deep dump reads table orders, two files and a view from connection 51, plus
        // customers from 52 as an extra connection database.
        metadata("deep", 9101, database("51", "Dump-Src", "orders", FILES[0], FILES[1], "missing_view:view"),
                database("52", "Extra", "customers"));
        metadata("sample", 9102, database("51", "Sample Set", "orders", FILES[3], FILES[2]));
        metadata("slow", 9103, database("51", "Slow", "slow"));
        metadata("broken", 9104, database("59", "Broken", "orders"));
        // In the half dump the file part on 51 can load, but the extra database on 59 cannot.
        metadata("half", 9105, database("51", "Half", FILES[0]), database("59", "Lost", "orders"));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Dropping the current database is refused, so default is made current before the drops.
        spark.sql("use default");
        // Removes any job group set in this thread's local properties, so later Spark jobs do not
        // inherit it.
        spark.sparkContext().clearJobGroup();
        for (String database : DATABASES) {
            spark.sql("drop database if exists " + database + " cascade");
        }
        Thread.currentThread().setContextClassLoader(contextLoader);
        Files.write(Paths.get(JsonUtils.getConnectionsPath()), connections);
        FileUtils.deleteDirectory(new File(ApplicationProperties.getInstance().getSolutionDirectory(), LOCATION));
        for (String name : FILES) {
            FileUtils.deleteQuietly(file(name).toFile());
        }
        server.stop();
        source.close();
        extra.close();
    }

    @Test
    @Order(1)
    void deepDumpCopiesTablesFilesAndExtraConnectionsAndRecordsTheDump() throws Exception {
        JSONObject answer = save("deep.metadata", "deep");

        assertEquals("Cube Dump Successful", answer.getString("message"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("SUCCESS", data.getString("status"));
        assertEquals("deep", data.getString("dumpType"));
        // The recorded path is the location followed by the metadata file name.
        assertEquals(LOCATION + "/deep.metadata", data.getString("path"));
        assertEquals("Title deep", data.getString("title"));
        // Databases are named by connection id and database name, file tables by their file name
        // without extension; the view is skipped.
        assertEquals(Set.of("orders", "csv_sales", "json_sales"), tables("51dump_src"));
        assertEquals(Set.of("customers"), tables("52extra"));
        assertEquals(150, spark.table("51dump_src.orders").count());
        // The dumped JDBC table gains a hi_dump_date column alongside the source columns.
        assertTrue(List.of(spark.table("51dump_src.orders").columns()).contains("hi_dump_date"));
        assertEquals(3, spark.table("51dump_src.csv_sales").count());
        assertEquals(2, spark.table("51dump_src.json_sales").count());
        assertEquals(2, spark.table("52extra.customers").count());

        HIResourcePhaseStatus status = phaseStatus("deep.metadata");
        assertEquals("COMPLETED", status.getHiPhase().getStatus());
        assertEquals(data.getLong("id"), status.getId());
        // The phase status keeps both Spark databases of the dump; the delete in test 3 drops
        // databases by these names.
        assertEquals(List.of("51dump_src", "52extra"), status.getDbName());
        List<String> steps = rows("SELECT status FROM hi_audit_details WHERE phase_status_id = ? ORDER BY id",
                status.getId());
        // The first four audit steps come in this order and the last is COMPLETED; any steps in
        // between are not checked.
        assertEquals(List.of("INITIATED", "FETCHED", "LOADED_IN_MEMORY", "LOADED"), steps.subList(0, 4));
        assertEquals("COMPLETED", steps.get(steps.size() - 1));
        assertEquals(List.of("csv_sales 3", "customers 2", "json_sales 2", "orders 150"), rows("SELECT table_name"
                + " || ' ' || total_records FROM cube_metadata_information WHERE last_phase_id = ? ORDER BY 1",
                status.getId()));
        // The dump also marks metadata 9101 as cached.
        assertEquals(List.of("TRUE"), rows("SELECT cached FROM hi_metadata_cache WHERE metadata_id = ?", 9101));
    }

    @Test
    @Order(2)
    void sampleDumpCutsEachTableToTheSampleSize() throws Exception {
        JSONObject answer = save("sample.metadata", "sample");

        assertEquals("Cube Dump Successful", answer.getString("message"));
        assertEquals("SUCCESS", answer.getJSONObject("data").getString("status"));
        assertEquals(Set.of("orders", "parquet_sales", "tsv_sales"), tables("51sample_set"));
        // orders is cut to the sample size, while the three-row files stay whole. The recorded
        // total still reads orders 150, the count of the source rather than of the sample.
        assertEquals(HISparkContext.getSampleSize(), spark.table("51sample_set.orders").count());
        assertEquals(3, spark.table("51sample_set.parquet_sales").count());
        assertEquals(3, spark.table("51sample_set.tsv_sales").count());
        assertEquals(List.of("orders 150", "parquet_sales 3", "tsv_sales 3"), rows("SELECT table_name || ' ' ||"
                + " total_records FROM cube_metadata_information WHERE last_phase_id = ? ORDER BY 1",
                phaseStatus("sample.metadata").getId()));
    }

    @Test
    @Order(3)
    void deleteRemovesTheDumpByMetadataAndByCube() throws Exception {
        // Both ids are read before the delete, because the lookups find nothing afterwards.
        Integer deep = resourceId("deep.metadata");
        Long deepPhase = phaseStatus("deep.metadata").getId();

        assertEquals("Dump deleted successfully.", delete(deep, "metadata").getString("message"));
        // One dump is deleted by type metadata and the other by type cube; both succeed.
        assertEquals("Dump deleted successfully.", delete(resourceId("sample.metadata"), "cube").getString("message"));

        for (String database : new String[] {"51dump_src", "52extra", "51sample_set"}) {
            assertFalse(spark.catalog().databaseExists(database), database);
        }
        assertNull(phaseStatus("deep.metadata"));
        assertNull(phaseStatus("sample.metadata"));
        assertEquals(List.of(), rows("SELECT id FROM cube_metadata_information WHERE last_phase_id = ?", deepPhase));
        assertEquals(List.of(), rows("SELECT id FROM hi_audit_details WHERE phase_status_id = ?", deepPhase));
        // The delete sets the cache flag of metadata 9101 back to FALSE.
        assertEquals(List.of("FALSE"), rows("SELECT cached FROM hi_metadata_cache WHERE metadata_id = ?", 9101));
        // Deleting the same id again fails, since its records are gone.
        DumpDeleteException notFound = assertThrows(DumpDeleteException.class, () -> delete(deep, "metadata"));
        assertEquals("Dump not found.", notFound.getMessage());
    }

    @Test
    @Order(4)
    void cancelStopsARunningDump() throws Exception {
        // The save runs on its own thread, so this thread can wait for the Spark job and send the
        // cancel.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            Future<JSONObject> dump = thread.submit(() -> save("slow.metadata", "deep"));
            // The source answers in about 3 s: cancel once the dump's Spark job runs.
            TestSupport.await(() -> dump.isDone() || spark.sparkContext().statusTracker().getActiveJobIds().length > 0,
                    "the dump runs a job");
            // If the dump ended before any job became active there was nothing to cancel, so the
            // test fails with the dump's answer.
            if (dump.isDone()) {
                fail("The dump ran no job to cancel: " + dump.get());
            }
            assertEquals("Dump Cancel Request Submitted Successfully", request("cancel").getString("message"));
            // The save answers within a minute that it was cancelled.
            assertEquals("Dump Save Cancelled", dump.get(1, TimeUnit.MINUTES).getString("message"));
        } finally {
            thread.shutdownNow();
        }
        // A cancelled dump leaves neither its Spark database nor a phase status behind.
        assertFalse(spark.catalog().databaseExists("51slow"));
        assertNull(phaseStatus("slow.metadata"));
    }

    @Test
    @Order(5)
    void unknownTypeAndFailedDumpsGiveTheirErrorsAndFailedDumpsDropTheirDatabases() {
        // "full" is no dump type, so the save is refused before any work starts.
        EfwServiceException unknown = assertThrows(EfwServiceException.class, () -> save("deep.metadata", "full"));
        assertEquals("Please provide a valid dumpType", unknown.getMessage());

        // The connection 59 names a driver class that no jar of the driver path holds.
        for (String[] dump : new String[][] {{"broken.metadata", "deep"}, {"half.metadata", "sample"}}) {
            // Both saves fail on connection 59. The half dump fails after its 51 part, yet 51half
            // is dropped as well.
            EfwServiceException failed = assertThrows(EfwServiceException.class, () -> save(dump[0], dump[1]));
            assertTrue(failed.getMessage().contains("Failed to find the driver class definition in plugins"),
                    failed.getMessage());
            // A failed dump keeps a phase status, marked ERROR.
            assertEquals("ERROR", phaseStatus(dump[0]).getHiPhase().getStatus());
        }
        for (String database : new String[] {"59broken", "51half", "59lost"}) {
            assertFalse(spark.catalog().databaseExists(database), database);
        }

        // A failed dump saved no database names: its delete drops its own database, not the latest dump's.
        save("sample.metadata", "sample");
        assertEquals("Dump deleted successfully.", delete(resourceId("broken.metadata"), "metadata").getString("message"));
        assertTrue(spark.catalog().databaseExists("51sample_set"));
    }

    @Test
    @Order(6)
    void tablesAreQualifiedByTheCatalogAndSchemaOfTheirDatabase() throws Exception {
        // A catalog element placed before the tables makes the deep phase qualify tables with
        // "shop.".
        metadata("catalog", 9106, database("51", "Shop", "orders").replace("<tables>", "<catalog>shop</catalog><tables>"));
        assertEquals("shop.", new DeepStoragePhase(MetadataDBUtility.getMetadata(LOCATION, "catalog.metadata"))
                .getFullyQualified());
    }

    /** A file of the folder the file loaders read (the first storage location of drillConfig.xml). */
    private static Path file(String name) {
        // Files of the "files" folder in the system directory.
        return Paths.get(ApplicationProperties.getInstance().getSystemDirectory(), "files", name);
    }

    private static JSONObject connection(int id, String driver, String url) {
        JSONObject connection = new JSONObject();
        connection.put("id", id);
        connection.put("type", "jdbc");
        connection.put("driverClassName", driver);
        connection.put("url", url);
        connection.put("userName", "sa");
        // The password is written encrypted, the same form used for the other connections in the
        // file.
        connection.put("password", DataSourceEncrypt.encrypt("secret"));
        return connection;
    }

    /** A connection and its database; a table "name:view" is a view. */
    private static String database(String connectionId, String name, String... tables) {
        StringBuilder xml = new StringBuilder("<connectionDetails><connectionId>" + connectionId
                + "</connectionId><connectionType>jdbc</connectionType></connectionDetails><database><name>" + name
                + "</name><tables>");
        for (String table : tables) {
            // Appending ":table" supplies the default type: "orders" gives [orders, table], and
            // "missing_view:view" gives [missing_view, view, table], of which only the first two
            // are read.
            String[] parts = (table + ":table").split(":");
            // The id keeps the full entry, including any ":view" suffix, while name and type come
            // from the split.
            xml.append("<table><id>").append(table).append("</id><name>").append(parts[0]).append("</name><type>")
                    .append(parts[1]).append("</type><columns/></table>");
        }
        return xml.append("</tables></database>").toString();
    }

    private static void metadata(String name, int id, String main, String... extras) throws Exception {
        // fileName becomes "Title " plus the name, which the deep test reads back as the dump
        // title.
        StringBuilder xml = new StringBuilder("<metadata><metadataId>" + id + "</metadataId><fileName>Title " + name
                + "</fileName>" + main + "<connections>");
        for (String extraDatabase : extras) {
            xml.append("<connectionDatabase>").append(extraDatabase).append("</connectionDatabase>");
        }
        xml.append("</connections></metadata>");
        Path folder = Files.createDirectories(Paths.get(ApplicationProperties.getInstance().getSolutionDirectory(),
                LOCATION));
        // Each metadata file is saved as name plus ".metadata" in the run's folder, the names that
        // save and resourceId use.
        Files.write(folder.resolve(name + ".metadata"), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject save(String metadataFileName, String dumpType) {
        return request("save", "location", LOCATION, "metadataFileName", metadataFileName, "dumpType", dumpType);
    }

    private static JSONObject delete(Integer resourceId, String type) {
        return request("delete", "id", String.valueOf(resourceId), "type", type);
    }

    private static JSONObject request(String id, String... keysAndValues) {
        JSONObject request = new JSONObject();
        // Arguments are taken as key-value pairs; an odd count would index past the end of the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The first argument picks the dump action of the dispatch: save, delete or cancel.
        return (JSONObject) TestSupport.dispatch("dice", "dump", id, request);
    }

    private static Set<String> tables(String database) {
        // Temporary views are excluded; Set.equals compares the names regardless of the TreeSet's
        // order.
        return new TreeSet<>(spark.sql("show tables in " + database).where("not isTemporary").select("tableName")
                .as(Encoders.STRING()).collectAsList());
    }

    private static Integer resourceId(String metadataFileName) {
        // Each dump's resource is found by its URL, the location joined with the metadata file
        // name.
        return ApplicationContextAccessor.getBean(HIResourceServiceDB.class)
                .getResourceByUrl(LOCATION + "/" + metadataFileName).getResourceId();
    }

    private static HIResourcePhaseStatus phaseStatus(String metadataFileName) {
        // After a delete or a cancel this returns null, as the tests assert.
        return ApplicationContextAccessor.getBean(PhaseDetailsService.class)
                .findHIResourcePhaseStatusByResourceId(resourceId(metadataFileName));
    }

    /** The first column of a query of the resource database. */
    private static List<String> rows(String sql, Object parameter) throws Exception {
        List<String> rows = new ArrayList<>();
        // The connection and statement are both closed on return; the query takes exactly one
        // bound parameter.
        try (Connection connection = DBProcessor.getConnection();
             PreparedStatement select = connection.prepareStatement(sql)) {
            select.setObject(1, parameter);
            try (ResultSet resultSet = select.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(resultSet.getString(1));
                }
            }
        }
        return rows;
    }
}
