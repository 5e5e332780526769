/*
 * Sends dump deletes through the dispatch and checks the error answered for each kind of bad
 * request, starting with the case where the application was never started. It also runs an
 * aggregate phase and checks the name cleaning used for Spark database names. Order 2 places the
 * class ahead of the classes that start the application.
 */
package com.telnonor.spark.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonor.TestSupport;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.resourcedb.processor.DBProcessor;
import com.telnonor.spark.exception.DumpDeleteException;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * What of the dumps needs no running computation; it runs before the computation starts.
 */
@Order(2)
class DumpBeforeStartTest {

    @Test
    void deleteIsRefusedBeforeDiceStartsAndForAnEmptyIdOrAnUnknownType() {
        // A well-formed id and type still fail, only because the application has not been started.
        DumpDeleteException notStarted = assertThrows(DumpDeleteException.class, () -> delete("1", "metadata"));
        assertEquals("DICE not started.", notStarted.getMessage());

        // An empty id fails with a message that need only mention "id".
        EfwServiceException emptyId = assertThrows(EfwServiceException.class, () -> delete("", "cube"));
        assertTrue(emptyId.getMessage().contains("id"), emptyId.getMessage());
        // An unknown type fails on the bean lookup for that type.
        EfwServiceException unknownType = assertThrows(EfwServiceException.class, () -> delete("1", "report"));
        assertEquals("Bean for report not exists in container", unknownType.getMessage());
    }

    @Test
    void aggregatePhaseFindsTheMeasuresOfTheShippedCube() {
        assertTrue(new AggregateDataStoragePhase().executePhase());
    }

    @Test
    void namesForSparkKeepLettersDigitsAndUnderscoresInLowerCase() {
        // Lowercasing gives 7sales, and the space, hyphen, dot and both parentheses each become
        // one underscore, giving "7sales_db_2024_q_1_".
        assertEquals("7sales_db_2024_q_1_", DBProcessor.checkAndReplaceSpecialChars("7Sales DB-2024.Q(1)"));
    }

    private static Object delete(String id, String type) {
        // The id is passed as a string, which is how every delete request is built.
        JSONObject request = new JSONObject();
        request.put("id", id);
        request.put("type", type);
        return TestSupport.dispatch("dice", "dump", "delete", request);
    }
}
