/*
 * Builds a five-row dataset of region, city and amount, in which one city is null, and runs
 * MainPipeline over it. Each form is written as single-quoted JSON. context() turns a form into an
 * HISqlContext, and run() hands that context, its form data and a starting dataset to a fresh
 * pipeline, returning processPipeline's result. rows() renders each row joined by "|", so every
 * assertion compares plain strings. The tests cover where filters, group by with a running sum,
 * rollup and cube totals, cache storage levels, select and order by, and the three retrieval
 * classes.
 */
package com.telnonor.spark;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnonor.TestSupport;
import com.telnonor.spark.data.QueryTemporaryTable;
import com.telnonor.spark.data.impl.SimpleSelect;
import com.telnonor.spark.data.impl.SparkApi;
import com.telnonor.spark.model.HISqlContext;
import com.telnonor.spark.pipeline.MainPipeline;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The analytics steps that MainPipeline looks up by bean name, and the retrievals over a given
 * dataset, on a small dataset of (region, city, amount).
 */
@Order(4)
@ExtendWith(TestSupport.class)
class PipelineStepsTest {

    /**
     * Built once from an inline VALUES query; the amounts total 43, made up of east 30, west 12
     * and north 1.
     */
    private static Dataset<Row> orders;

    @BeforeAll
    static void makeDataset() {
        orders = TestSupport.spark().sql("select * from values"
                + " ('east', 'Pune', 10), ('east', 'Goa', 20), ('west', 'Agra', 5), ('west', null, 7),"
                + " ('north', 'Delhi', 1) as t(region, city, amount)");
    }

    /** The context of a form written with single quotes; columns and functions default to empty. */
    private static HISqlContext context(String form) {
        JsonObject json = JsonParser.parseString(form).getAsJsonObject();
        // HISqlContext is always given both keys: a form that omits them gets an empty array for
        // columns and an empty object for functions.
        if (!json.has("columns")) {
            json.add("columns", new JsonArray());
        }
        if (!json.has("functions")) {
            json.add("functions", new JsonObject());
        }
        return new HISqlContext(json.toString());
    }

    private static Dataset<Row> run(Dataset<Row> dataset, String form) {
        HISqlContext context = context(form);
        // A new MainPipeline on every run, so no state carries over from one form to the next.
        MainPipeline pipeline = new MainPipeline();
        pipeline.setHiSqlContext(context);
        // Context and form data come from the same parsed form, so one string sets up the whole
        // pipeline.
        pipeline.setFormData(context.getFormDataJson());
        pipeline.setIntialDataset(dataset);
        return pipeline.processPipeline();
    }

    private static List<String> rows(Dataset<Row> dataset) {
        // mkString prints a null value as "null", which is why the null-city row reads
        // "west|null|7".
        return dataset.collectAsList().stream().map(row -> row.mkString("|")).collect(Collectors.toList());
    }

    private static List<String> where(String filters) {
        // Wraps the given filters in a form whose only analytics step is wherePipe.
        return rows(run(orders, "{'analytics':[{'wherePipe':true}],'filters':[" + filters + "]}"));
    }

    @Test
    void filterConditionsAreJoinedWithAnd() {
        // Only Pune and Goa satisfy both region EQUALS east and city NOT_NULL, which shows the
        // conditions are combined with AND.
        assertEquals(List.of("east|Pune|10", "east|Goa|20"), where("{'label':'region','condition':'EQUALS',"
                + "'values':'east'},{'label':'city','condition':'NOT_NULL'}"));
        assertEquals(List.of("west|null|7"), where("{'label':'city','condition':'IS_NULL'}"));
        // Goa and Agra contain "a"; Pune and Delhi do not, and the null city is not matched.
        assertEquals(List.of("east|Goa|20", "west|Agra|5"), where("{'label':'city','condition':'CONTAINS',"
                + "'values':'a'}"));
        assertEquals(List.of("east|Pune|10"), where("{'label':'city','condition':'STARTS_WITH','values':'Pu'}"));
        assertEquals(List.of("west|Agra|5"), where("{'label':'city','condition':'ENDS_WITH','values':'ra'}"));
        // a null city is neither one of nor not one of the values
        assertEquals(List.of("north|Delhi|1"), where("{'label':'region','condition':'IS_ONE_OF','values':"
                + "['north','west']},{'label':'city','condition':'IS_NOT_ONE_OF','values':['Agra']}"));
        // a step switched off, or no analytics, leaves the rows as they are
        String equalsEast = "'filters':[{'label':'region','condition':'EQUALS','values':'east'}]}";
        // With wherePipe false the EQUALS filter is not applied, so all five rows remain.
        assertEquals(5, run(orders, "{'analytics':[{'wherePipe':false}]," + equalsEast).count());
        // With no analytics key at all, the very same Dataset object comes back, checked by
        // identity rather than by content.
        assertSame(orders, run(orders, "{" + equalsEast));
    }

    @Test
    void groupByAggregatesOrSumsAndRunningSumReadsTheSums() {
        // East has the maximum of 10 and 20, which is 20, and a count of 2; west counts 1 because
        // count skips its null city.
        Dataset<Row> aggregated = run(orders, "{'analytics':[{'groupByPipe':true}],'functions':{'groupBy':"
                + "[{'column':'region'}],'aggregate':[{'column':'o.amount','alias':'amount','function':"
                + "'db.generic.aggregate.max'},{'column':'o.city','alias':'city','function':'count'}]}}");
        assertEquals(List.of("east|20|2", "north|1|1", "west|7|1"),
                rows(aggregated.select("region", "amount", "city").orderBy("region")));

        // Without an aggregate list, grouping sums amount into a column named sum(amount), as
        // asserted next.
        Dataset<Row> summed = run(orders, "{'analytics':[{'groupByPipe':true}],'functions':{'groupBy':"
                + "[{'column':'region'}]}}");
        assertArrayEquals(new String[] {"region", "sum(amount)"}, summed.columns());
        // The alias amount makes the step read the sum(amount) column. The result holds one column
        // whose values, in order, are 1, 12 and 30.
        Dataset<Row> running = run(summed, "{'analytics':[{'runningSum':true,'column':{'alias':'amount'}}]}");
        assertEquals(List.of("1", "12", "30"), rows(running.orderBy("sum(amount)")));
    }

    @Test
    void rollupAndCubeMarkTheirTotalsWithDashes() {
        // Shared by both runs: group by region and then city, summing amount under the alias
        // amount.
        String functions = "'functions':{'groupBy':[{'column':'region'},{'column':'city'}],'aggregate':"
                + "[{'column':'o.amount','alias':'amount','function':'db.generic.aggregate.sum'}]}}";
        // A rollup adds a grand total and per-region totals; rows are sorted by the total, highest
        // first.
        List<String> rollup = rows(run(orders, "{'analytics':[{'subTotals':true}]," + functions));
        // sorted by the total, highest first; a null city of the data is marked as well
        assertEquals(List.of("---|---|43", "east|---|30", "east|Goa|20", "west|---|12", "east|Pune|10",
                "west|---|7", "west|Agra|5"), rollup.subList(0, 7));
        // The 9 rows are 1 grand total, 3 region totals and 5 region-and-city rows; the last two,
        // both worth 1, belong to north.
        assertEquals(9, rollup.size());

        List<String> cube = rows(run(orders, "{'analytics':[{'rowSubTotals':true}]," + functions));
        assertEquals("---|---|43", cube.get(0));
        // A cube adds per-city totals as well: 1 grand total, 3 region totals, 5 city totals
        // including the null city, and 5 region-and-city rows make 14.
        assertEquals(14, cube.size());
        assertTrue(cube.containsAll(List.of("---|Goa|20", "---|Pune|10", "---|Agra|5", "---|Delhi|1",
                "north|---|1")));
    }

    @Test
    void cacheTypesSelectTheStorageLevelAndClearCacheDropsAll() {
        // Each run caches a differently filtered plan, so that no two runs share a cached dataset
        // and each keeps its own storage level.
        Dataset<Row> memory = run(orders.filter("amount > 0"),
                "{'analytics':[{'cacheDataset':true,'cacheType':'MEMORY'}]}");
        assertEquals(StorageLevel.MEMORY_ONLY(), memory.storageLevel());
        assertEquals(StorageLevel.DISK_ONLY(), run(orders.filter("amount > 1"),
                "{'analytics':[{'cacheDataset':true,'cacheType':'DISK'}]}").storageLevel());
        // the cache type is matched case-sensitively; other values keep memory and disk
        assertEquals(StorageLevel.MEMORY_AND_DISK(), run(orders.filter("amount > 2"),
                "{'analytics':[{'cacheDataset':true,'cacheType':'memory'}]}").storageLevel());
        Dataset<Row> cleared = run(orders.filter("amount > 3"),
                "{'analytics':[{'cacheDataset':true,'cacheType':'CLEAR_CACHE'}]}");
        // CLEAR_CACHE leaves its own dataset uncached and also drops the cache of the earlier
        // MEMORY run.
        assertEquals(StorageLevel.NONE(), cleared.storageLevel());
        assertEquals(StorageLevel.NONE(), memory.storageLevel());
    }

    @Test
    void selectTakesTheAliasesAndOrderByAnyOtherThanAscIsDescending() {
        // distinctResults is on whenever it is there, whatever its value; without limitBy all rows stay
        String select = "{'analytics':[{'selectPipe':true}],'columns':[{'column':'db.orders.region','alias':'area'}],"
                + "'distinctResults':false";
        Dataset<Row> selected = run(orders, select + "}");
        assertArrayEquals(new String[] {"area"}, selected.columns());
        assertEquals(List.of("east", "north", "west"), rows(selected.orderBy("area")));
        // limitBy 2 cuts the three distinct regions down to two.
        assertEquals(2, run(orders, select + ",'limitBy':2}").count());

        // Region sorts ascending. The order "down" sorts amount descending, so east 20 comes
        // before 10 and west 7 before 5.
        assertEquals(List.of("east|Goa|20", "east|Pune|10", "north|Delhi|1", "west|null|7", "west|Agra|5"),
                rows(run(orders, "{'analytics':[{'orderby':true}],'functions':{'orderBy':[{'alias':'region',"
                        + "'order':'ASC'},{'alias':'amount','order':'down'}]}}")));
    }

    @Test
    void retrievalsQueryTheGivenDataset() {
        // The query names travel_details, yet the rows come from the given dataset: amount > 9
        // keeps Pune and Goa, ordered by city.
        Dataset<Row> viewed = new QueryTemporaryTable(context("{'query':'select city from travel_details"
                + " where amount > 9 order by city'}"), orders).getResultSet();
        assertEquals(List.of("Goa", "Pune"), rows(viewed));

        Dataset<Row> selected = new SparkApi(context("{'columns':[{'column':'db.orders.city','alias':'c'},"
                + "{'column':'db.orders.amount','alias':'a'}],'limitBy':2}"), orders).getResultSet();
        // The columns keep their source names city and amount, not the aliases c and a. limitBy 2
        // keeps the first two rows in dataset order.
        assertArrayEquals(new String[] {"city", "amount"}, selected.columns());
        assertEquals(List.of("Pune|10", "Goa|20"), rows(selected));

        Dataset<Row> travel = TestSupport.spark().sql("select date'2024-03-05' as travel_date");
        // SimpleSelect follows the date column with the same date rendered as month-day-year.
        assertEquals(List.of("2024-03-05|03-05-2024"), rows(new SimpleSelect(travel).getResultSet()));
    }
}
