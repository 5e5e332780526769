/*
 * Before any test, starts an H2 TCP server with a small sales database, points the application's
 * connection file at it, and starts the thrift server on the running master. The tests then check
 * the status read, the QUERY command, and the SYNC_METADATA and CLEAR_SYNC_METADATA commands on
 * that endpoint. The connection and metadata files are read beforehand and written back after all
 * tests, and the thrift process is ended through its cached handle. A static counter records how
 * many rows the source view served, which shows whether a sync read data.
 */
package com.telnonor.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonor.TestSupport;
import com.telnonor.adhoc.metadata.jaxb.ConnectionDetails;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.admin.customauth.DataSourceEncrypt;
import com.telnonor.datasource.ConnectionProviderFactory;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.utility.JaxbUtils;
import com.telnonor.efw.utility.JsonUtils;
import com.telnonor.efw.utility.TempDirectoryCleaner;
import com.telnonor.spark.cli.ThriftServerHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The in-memory JDBC endpoint (Spark's thrift server, started by ThriftServerHandler on the
 * running master), the QUERY command and the metadata sync, with the application's status. The
 * source database of the sync is an H2 TCP server on 127.0.0.1.
 */
@Order(5)
@ExtendWith(TestSupport.class)
public class InMemoryEndpointTest {

    /**
     * DIR and FILE name the metadata file, under the solution directory, that the sync reads and
     * rewrites.
     */
    private static final String DIR = "1569847635110";
    private static final String FILE = "9942d48f-2117-4d63-b741-0f0eb261ff62.metadata";

    private static Server source;
    private static Path connections;
    /**
     * The original bytes are kept so that stopEndpointAndSource restores each file exactly.
     */
    private static byte[] originalConnections;
    private static Path metadataFile;
    private static byte[] originalMetadata;
    /**
     * H2 runs in this JVM and calls the static read method through its alias. The counter is
     * atomic because those calls come from the server's threads, not the test thread.
     */
    private static final AtomicInteger reads = new AtomicInteger();

    /** Run by the source database for each row that its view "orders" reads. */
    public static int read(int id) {
        // One call per row the view filters: order_rows has two rows, so a full read adds 2.
        reads.incrementAndGet();
        return id;
    }

    @BeforeAll
    static void startEndpointAndSource() throws Exception {
        // Port 0 lets the system pick a free port, and -ifNotExists lets the first connection
        // create the in-memory database.
        source = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        // DB_CLOSE_DELAY=-1 keeps mem:sales alive after this setup connection closes, so the sync
        // can still read it later.
        String url = "jdbc:h2:tcp://127.0.0.1:" + source.getPort() + "/mem:sales;DB_CLOSE_DELAY=-1";
        try (Connection connection = java.sql.DriverManager.getConnection(url, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("create table order_rows(id int, region varchar(10), amount double)");
            statement.execute("insert into order_rows values (1, 'east', 2.5), (2, 'west', 4.0)");
            statement.execute("create alias read_row for 'com.telnonor.spark.InMemoryEndpointTest.read'");
            // Every row read through the view calls read_row, which is how the counter in read
            // tracks the rows served.
            statement.execute("create view orders as select * from order_rows where read_row(id) = id");
        }
        connections = Paths.get(JsonUtils.getConnectionsPath());
        originalConnections = Files.readAllBytes(connections);
        JSONObject entry = JSONObject.fromObject("{'id':1,'type':'jdbc','driverClassName':'org.h2.Driver','userName':'sa'}");
        entry.put("url", url);
        // The password field is written through DataSourceEncrypt.encrypt, here for the empty
        // password that sa uses.
        entry.put("password", DataSourceEncrypt.encrypt(""));
        // The whole connections file is replaced by this single entry with id 1 for the H2 source.
        Files.write(connections, ("{\"connections\":[" + entry + "]}").getBytes(StandardCharsets.UTF_8));
        metadataFile = Paths.get(ApplicationProperties.getInstance().getSolutionDirectory(), DIR, FILE);
        originalMetadata = Files.readAllBytes(metadataFile);

        // The thrift server keeps its metastore and warehouse in the working folder: start afresh.
        FileUtils.deleteDirectory(new File("metastore_db"));
        // Both folders are removed so that the thrift server starts on a fresh metastore and
        // warehouse.
        FileUtils.deleteDirectory(new File("spark-warehouse"));
        new ThriftServerHandler().start();
        // The endpoint is polled with real connections, for up to three minutes, before any test
        // runs.
        TestSupport.await(InMemoryEndpointTest::endpointAnswers, "the in-memory endpoint answers");
    }

    @AfterAll
    static void stopEndpointAndSource() throws Exception {
        // The thrift process is found under the thriftProcess cache key; end ignores null.
        TestSupport.end((Process) SparkUtility.getFromCache("thriftProcess"));
        source.stop();
        Files.write(connections, originalConnections);
        Files.write(metadataFile, originalMetadata);
    }

    private static Connection endpoint() throws Exception {
        // Every endpoint connection comes from the noSqlDataSource provider with an empty request
        // object.
        return ConnectionProviderFactory.getConnection(new JSONObject(), "noSqlDataSource").getConnection();
    }

    private static boolean endpointAnswers() {
        try (Connection ignored = endpoint()) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    private static long count(String sql) throws Exception {
        try (Connection connection = endpoint(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            // Only the first column of the first row is read, such as the single value of a select
            // count(*).
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    private static JSONObject command(String json) {
        return TestSupport.command(JSONObject.fromObject(json));
    }

    @Test
    void statusShowsTheRunningServices() {
        JSONObject status = (JSONObject) TestSupport.dispatch("dice", "config", "read",
                JSONObject.fromObject("{'appStat':true}"));
        assertTrue(status.getBoolean("master") && status.getBoolean("worker") && status.getBoolean("spark"));
        assertEquals("8090", status.getString("WEB_UI_PORT_MASTER"));
        assertEquals("8091", status.getString("WEB_UI_PORT_WORKER"));
        // Spark's UI URL must end with the Spark web UI port the status reports.
        assertTrue(TestSupport.spark().sparkContext().uiWebUrl().get().endsWith(":" + status.getString("WEB_UI_PORT_SPARK")));
        assertTrue(status.has("computation"));
    }

    @Test
    void queryCommandRunsItsStatementOnTheEndpoint() throws Exception {
        // A global temporary view is used because it outlives the QUERY command's own connection
        // and stays visible to any later connection under global_temp.
        JSONObject answer = command("{'command':'QUERY','inputQuery':"
                + "'create or replace global temporary view dice_query as select 1 as one union all select 2'}");
        assertEquals("Query executed successfully", answer.getString("message"));
        // The union of two selects gives 2 rows.
        assertEquals(2, count("select count(*) from global_temp.dice_query"));
    }

    @Test
    void metadataIsSyncedToTheEndpointAndCleared() throws Exception {
        String sync = "{'command':'SYNC_METADATA','dir':'" + DIR + "','file':'" + FILE + "','inmemory':{'persist':'true',";
        // Without the cache option the sync reads no row of the source; with it, the table is cached at once.
        int before = reads.get();
        JSONObject answer = command(sync + "'cache':'false'}}");
        assertEquals("Metadata synchronized successfully", answer.getString("message"));
        // An unchanged counter shows that the sync with cache false read no row of the view.
        assertEquals(before, reads.get());
        // With cache false, no cache value is written into the metadata file.
        assertNull(JaxbUtils.unMarshal(Metadata.class, metadataFile.toFile()).getConnectionDetails().getCache());
        command(sync + "'cache':'true'}}");
        // The cached sync reads each of the two source rows once, so the counter rises by exactly
        // 2.
        assertEquals(before + 2, reads.get());
        // sales.orders on the endpoint is the view synced from the source, with its two rows.
        assertEquals(2, count("select count(*) from sales.orders"));
        ConnectionDetails synced = JaxbUtils.unMarshal(Metadata.class, metadataFile.toFile()).getConnectionDetails();
        assertEquals("cache", synced.getFetchMode());
        assertEquals("true", synced.getPersist());
        assertEquals("true", synced.getCache());

        // CLEAR_SYNC_METADATA with a uuid acts on the file named uuid plus the metadata extension
        // in the temp directory, so a copy of the synced file is placed there as a1b2.
        File temporary = new File(TempDirectoryCleaner.getTempDirectory(), "a1b2." + JsonUtils.getMetadataExtension());
        Files.copy(metadataFile, temporary.toPath());
        try {
            answer = command("{'command':'CLEAR_SYNC_METADATA','uuid':'a1b2'}");
            assertEquals("Metadata cleared successfully", answer.getString("message"));
            ConnectionDetails cleared = JaxbUtils.unMarshal(Metadata.class, temporary).getConnectionDetails();
            assertNull(cleared.getFetchMode());
            assertNull(cleared.getPersist());
            assertNull(cleared.getCache());
        } finally {
            // The copy is deleted whether or not the assertions pass.
            temporary.delete();
        }

        EfwServiceException outside = assertThrows(EfwServiceException.class,
                () -> command("{'command':'CLEAR_SYNC_METADATA','dir':'..','file':'admin/noSql.xml'}"));
        assertEquals("The requested file is outside of the permitted directory", outside.getMessage());
    }
}
