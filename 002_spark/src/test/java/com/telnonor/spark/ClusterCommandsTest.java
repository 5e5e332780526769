package com.telnonor.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonor.TestSupport;

import net.sf.json.JSONObject;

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
        request.put("config", JSONObject.fromObject("{\"spark.dice.test\":\"on\"}"));
        JSONObject config = (JSONObject) TestSupport.dispatch("dice", "spark", "command", request);
        assertEquals("Updated Configuration Successfully", config.getString("message"));

        JSONObject info = TestSupport.command("GET_INFO");
        assertTrue(info.getBoolean("master"));
        assertTrue(info.getBoolean("worker"));
        assertTrue(info.getBoolean("spark"));
        assertEquals("on", info.getJSONObject("config").getString("spark.dice.test"));
    }
}
