/*
 * Runs against the computation that TestSupport starts for the run. It reads the Spark version,
 * sets one configuration entry and reads it back through GET_INFO, and checks that second starts
 * of the master, worker and Spark are refused with their messages. It also runs a small job on the
 * shared session.
 */
package com.telnonor.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonor.TestSupport;
import com.telnonor.efw.exceptions.EfwServiceException;

import net.sf.json.JSONObject;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The cluster commands through the dispatch, on the computation the test run starts.
 */
@Order(3)
@ExtendWith(TestSupport.class)
class ClusterCommandsTest {

    @Test
    void runningComputationAnswersVersionConfigAndInfo() {
        assertEquals("3.5.1", TestSupport.command("SPARK_VERSION").getString("version"));

        JSONObject request = new JSONObject();
        request.put("command", "CONFIG");
        // A key of the test's own lets the later GET_INFO show that CONFIG stored exactly this
        // entry.
        request.put("config", JSONObject.fromObject("{\"spark.dice.test\":\"on\"}"));
        JSONObject config = TestSupport.command(request);
        assertEquals("Updated Configuration Successfully", config.getString("message"));

        JSONObject info = TestSupport.command("GET_INFO");
        assertTrue(info.getBoolean("master"));
        assertTrue(info.getBoolean("worker"));
        assertTrue(info.getBoolean("spark"));
        // The entry set above must come back unchanged in the configuration that GET_INFO reports.
        assertEquals("on", info.getJSONObject("config").getString("spark.dice.test"));
    }

    @Test
    void secondStartsAreRefused() {
        assertEquals("Master instance is already running",
                assertThrows(EfwServiceException.class, () -> TestSupport.command("START_MASTER")).getMessage());
        assertEquals("The Worker is already started",
                assertThrows(EfwServiceException.class, () -> TestSupport.command("START_WORKER")).getMessage());
        assertEquals("Spark already started",
                assertThrows(EfwServiceException.class, () -> TestSupport.command("START_SPARK")).getMessage());
    }

    @Test
    void executorsOfTheWorkerRunAJobOfTheSession() {
        SparkSession session = TestSupport.spark();
        // range's end is exclusive, so range(1, 101) covers 1 to 100, whose sum is 5050.
        assertEquals(5050L, session.range(1, 101).selectExpr("sum(id)").first().getLong(0));
        // getExecutorInfos also lists the driver, so more than one entry means at least one
        // executor of the worker has joined.
        assertTrue(session.sparkContext().statusTracker().getExecutorInfos().length > 1);
    }
}
