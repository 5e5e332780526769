/*
 * Starts an in-memory MongoDB server on a free loopback port before all tests and seeds
 * shop.orders with two documents, qty 3 and 4. It shuts the server down after all tests, and every
 * test builds its connection from the shared static uri. The load test first sends LOAD_MONGO
 * through TestSupport.command, then has the "mongoDb" bean load the collection and checks the
 * Spark table by SQL. The other tests cover testConnection for reachable and unreachable servers,
 * and the exceptions raised when a loader lacks its wrapper, a running application or a template.
 */
package com.telnonor.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.telnonor.TestSupport;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.spark.exception.InMemoryServicesException;
import com.telnonor.spark.exception.MissingParameterException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import net.sf.json.JSONObject;

import org.apache.spark.sql.Row;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Loading a MongoDB collection into the running Spark: LOAD_MONGO, then the "mongoDb" loader. The
 * MongoDB server is mongo-java-server, in this JVM, on 127.0.0.1.
 */
@Order(4)
@ExtendWith(TestSupport.class)
class MongoLoadTest {

    /**
     * Bound once in startMongo and shut down in stopMongo; all tests of the class share it and the
     * uri.
     */
    private static MongoServer server;
    private static String uri;

    @BeforeAll
    static void startMongo() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, so the real port is read back from
        // getLocalAddress to build the uri.
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        uri = "mongodb://127.0.0.1:" + address.getPort();
        // The seeding client is closed at once; the server keeps the two documents in its memory
        // backend until shutdownNow.
        try (MongoClient client = MongoClients.create(uri)) {
            client.getDatabase("shop").getCollection("orders").insertMany(Arrays.asList(
                    new Document("item", "pen").append("qty", 3), new Document("item", "ink").append("qty", 4)));
        }
    }

    @AfterAll
    static void stopMongo() {
        server.shutdownNow();
    }

    /**
     * Looked up by bean name from the test context on each call, so every test gets the context's
     * own configured loader.
     */
    private static NoSQLHelper loader() {
        return (NoSQLHelper) TestSupport.context().getBean("mongoDb");
    }

    /**
     * The jdbcUrl gets "/shop" appended; the same connection form serves both the load and the
     * connection test.
     */
    private static JSONObject connection(String url) {
        return JSONObject.fromObject("{'jdbcUrl':'" + url + "/shop','database':'shop','collection':'orders'}");
    }

    @Test
    void collectionIsLoadedIntoSparkAndQueried() {
        JSONObject request = JSONObject.fromObject("{'command':'LOAD_MONGO','inputUri':'" + uri + "/shop.orders',"
                + "'outputUri':'" + uri + "/shop.orders'}");
        JSONObject answer = TestSupport.command(request);
        assertEquals("Mongo Loaded successfully", answer.getString("message"));

        // The load returns true once the collection is registered in Spark, which is what lets the
        // SQL below find shop.orders.
        assertTrue(loader().loadToMiddleWare(connection(uri)));

        Row row = TestSupport.spark().sql("select count(*), sum(qty) from shop.orders").first();
        assertEquals(2L, row.getLong(0));
        // Two documents give count 2, and qty 3 + 4 gives 7; reading through Number avoids
        // depending on the exact numeric type Spark picks for the sum.
        assertEquals(7L, ((Number) row.get(1)).longValue());
    }

    @Test
    void connectionTestAnswersWhetherMongoDbListens() throws Exception {
        int freePort;
        // Binding port 0 on the loopback and closing the socket at once leaves a port number that
        // nothing is listening on.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            freePort = socket.getLocalPort();
        }
        JSONObject absent = connection("mongodb://127.0.0.1:" + freePort);
        absent.put("timeOut", 1000);

        JSONObject noDatabasePath = connection(uri);
        // Replacing jdbcUrl with the bare uri drops the "/shop" path, so this form names its
        // database only through the database entry.
        noDatabasePath.put("jdbcUrl", uri);
        JSONObject byHost = JSONObject.fromObject("{'database':'shop','host':'" + uri.substring("mongodb://".length()) + "'}");

        assertTrue(loader().testConnection(connection(uri)));
        assertTrue(loader().testConnection(noDatabasePath));
        assertTrue(loader().testConnection(byHost));
        assertFalse(loader().testConnection(absent));
    }

    @Test
    void loadingNeedsRunningSparkAndATemplate() {
        // A loader made with new, outside the context, has no sparkWrapper, so processSync fails
        // with InMemoryServicesException.
        MongoDbLoader stopped = new MongoDbLoader();
        assertThrows(InMemoryServicesException.class, () -> stopped.processSync(new JSONObject()));
        // Once given a SparkWrapper that was never started, the loader gets past that check and
        // fails on the application not running.
        stopped.sparkWrapper = new SparkWrapper();
        EfwServiceException notRunning = assertThrows(EfwServiceException.class,
                () -> stopped.loadToMiddleWare(connection(uri)));
        assertEquals("DICE Application is not running", notRunning.getMessage());

        // The context's loader has its wrapper, so an empty request fails on the missing template
        // instead.
        assertThrows(MissingParameterException.class, () -> loader().processSync(new JSONObject()));
    }
}
