/*
 * Creates database q4sales, holding a parquet table orders with the same five rows, and makes it
 * current. It switches back to the earlier database and drops q4sales after all tests. Every
 * request names sales as the metadata database; the job strips that qualifier, so its queries
 * reach q4sales.orders. One test reads the JSON data and metadata answered through the dispatch,
 * one reads the ResultSet from componentLogic, and one checks the refusals for missing columns and
 * an empty query.
 */
package com.telnonor.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telnonor.TestSupport;
import com.telnonor.efw.exceptions.EfwServiceException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The query job (dice.spark.query) over a table of a Spark database. The job strips the metadata's
 * database name from the query and runs it in the session's current database: as a dump does
 * ("create database" and "use" of its connection id and database name), the test makes and
 * selects a database whose name differs from the metadata's.
 */
@Order(4)
@ExtendWith(TestSupport.class)
class QueryFetchFromSparkTest {

    /**
     * Prefix of every request, left unclosed so each test appends its own keys and the closing
     * brace.
     */
    private static final String DB = "{'metadataFileJson':{'database':{'name':'sales'}},";

    private static SparkSession spark;
    /**
     * Spark refuses to drop the current database, so dropTable switches back to this one before
     * dropping q4sales.
     */
    private static String previousDatabase;

    @BeforeAll
    static void makeTable() {
        spark = TestSupport.spark();
        previousDatabase = spark.catalog().currentDatabase();
        spark.sql("create database if not exists q4sales");
        spark.sql("use q4sales");
        // Dropping first keeps create table from failing on a table left behind by an earlier run.
        spark.sql("drop table if exists orders");
        spark.sql("create table orders using parquet as select * from values ('east', 'Pune', 10),"
                + " ('east', 'Goa', 20), ('west', 'Agra', 5), ('west', null, 7), ('north', 'Delhi', 1)"
                + " as t(region, city, amount)");
    }

    @AfterAll
    static void dropTable() {
        spark.sql("use " + previousDatabase);
        spark.sql("drop database if exists q4sales cascade");
    }

    private static JSONObject request(String json) {
        return JSONObject.fromObject(json);
    }

    private static Object query(String json) {
        return TestSupport.dispatch("dice", "spark", "query", request(json));
    }

    @Test
    void queryJobAnswersTheRowsAndMetadataThroughTheDispatch() {
        // IS_ONE_OF east and west plus NOT_NULL city leave Goa 20, Pune 10 and Agra 5, ordered by
        // amount descending.
        JSONObject answer = (JSONObject) query(DB + "'columns':[{'column':'sales.orders.region','alias':'region'},"
                + "{'column':'sales.orders.city','alias':'city'},{'column':'sales.orders.amount','alias':'amount'}],"
                + "'functions':{'orderBy':[{'alias':'amount','order':'desc'}]},"
                + "'filters':[{'label':'region','condition':'IS_ONE_OF','values':['east','west']},"
                + "{'label':'city','condition':'NOT_NULL'}],'limitBy':10}");
        List<String> rows = new ArrayList<>();
        for (Object row : answer.getJSONArray("data")) {
            JSONObject r = (JSONObject) row;
            rows.add(r.get("region") + "|" + r.get("city") + "|" + r.get("amount"));
        }
        assertEquals(List.of("east|Goa|20", "east|Pune|10", "west|Agra|5"), rows);
        JSONArray metadata = answer.getJSONArray("metadata");
        // The first metadata element maps each 1-based column position to its name and type; the
        // second element holds the row count.
        assertEquals(request("{'1':{'name':'region','type':'text'},'2':{'name':'city','type':'text'},"
                + "'3':{'name':'amount','type':'numeric'}}"), metadata.getJSONObject(0));
        assertEquals(3, metadata.getJSONObject(1).getInt("rows"));

        // a given query runs as it is, less the database qualifier
        answer = (JSONObject) query(DB + "'query':'select `city` from `sales`.`orders` where `amount` = 5',"
                + "'columns':[],'functions':{}}");
        // The backticked sales qualifier is removed, and amount = 5 matches only Agra.
        assertEquals("[{\"city\":\"Agra\"}]", answer.getJSONArray("data").toString());
    }

    @Test
    void componentLogicAnswersTheRowsAfterTheAnalyticsStep() throws Exception {
        // componentLogic takes the request as a JSON string and returns a JDBC ResultSet over the
        // result rows.
        ResultSet rows = new QueryFetchFromSpark().componentLogic((DB
                + "'columns':[{'column':'sales.orders.region','alias':'region'}],"
                + "'functions':{'groupBy':[{'column':'region'}],'aggregate':[{'column':'sales.orders.amount',"
                + "'alias':'total','function':'db.generic.aggregate.sum'}]},'limitBy':10,"
                + "'analytics':[{'subTotals':true}]}"));
        ResultSetMetaData metaData = rows.getMetaData();
        assertEquals("region", metaData.getColumnLabel(1));
        assertEquals("total", metaData.getColumnLabel(2));
        List<String> read = new ArrayList<>();
        while (rows.next()) {
            read.add(rows.getString(1) + "|" + rows.getLong(2));
        }
        // subTotals over one group column gives the grand total 43, marked "---", followed by the
        // region totals 30, 12 and 1.
        assertEquals(List.of("---|43", "east|30", "west|12", "north|1"), read);
    }

    @Test
    void requestsWithoutColumnsOrWithAnEmptyQueryAreRefused() {
        // Through the dispatch, a request with no columns is answered with the message as a plain
        // string; componentLogic called directly throws it instead.
        assertEquals("No Columns Selected", query(DB + "'columns':[],'functions':{}}"));
        QueryFetchFromSpark component = new QueryFetchFromSpark();
        EfwServiceException noColumns = assertThrows(EfwServiceException.class,
                () -> component.componentLogic("{\"columns\":[]}"));
        assertEquals("No Columns Selected", noColumns.getMessage());
        // A query of only spaces counts as empty and is refused with an exception.
        EfwServiceException empty = assertThrows(EfwServiceException.class,
                () -> query(DB + "'query':'  ','columns':[],'functions':{}}"));
        assertEquals("The provided query is null or empty.", empty.getMessage());
    }
}
