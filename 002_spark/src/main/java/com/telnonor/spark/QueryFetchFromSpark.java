/*
 * Answers query requests against the sample Spark dataset in two forms: executeComponent returns
 * formatted text, and componentLogic returns a ResultSet. Both parse the JSON request and take the
 * SQL from its "query" key, or generate it. They store a generated query back into the request,
 * then call fetchDataset. fetchDataset gets the SparkWrapper and DirectQueryUsingConnection beans
 * from the application context, gives the second one the sample dataset and a context built from
 * the request, and returns its result.
 */
package com.telnonor.spark;

import com.telnonor.adhoc.DatabaseQueryGenerator;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.serviceframework.IComponent;
import com.telnonor.spark.data.DirectQueryUsingConnection;
import com.telnonor.spark.model.HISqlContext;
import com.telnonor.spark.utils.ResponseUtils;

import java.sql.ResultSet;

import net.sf.json.JSONObject;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Builds the query (or takes the given one) and runs it against the sample
 * Spark dataset, returning the result to the client.
 */
public class QueryFetchFromSpark implements IComponent {

    @Override
    public String executeComponent(String input) {
        JSONObject jsonObject = JSONObject.fromObject(input);
        String query = buildQuery(jsonObject);
        // The marker text is returned to the caller as the response here, whereas componentLogic
        // throws it as an error.
        if ("No Columns Selected".equals(query)) {
            return "No Columns Selected";
        }

        // A generated query has to be added here because buildQuery changes only its own local
        // copy of the request. accumulate on an absent key simply stores the value.
        if (!jsonObject.has("query")) {
            jsonObject.accumulate("query", query);
        }

        Dataset<Row> dataSet = fetchDataset(jsonObject);

        return ResponseUtils.convertDataSetToRequiredFormat(dataSet);
    }

    @Override
    public ResultSet componentLogic(String input) {
        JSONObject jsonObject = JSONObject.fromObject(input);
        String query = buildQuery(jsonObject);
        if ("No Columns Selected".equals(query)) {
            throw new EfwServiceException("No Columns Selected");
        }

        if (!jsonObject.has("query")) {
            jsonObject.accumulate("query", query);
        }

        Dataset<Row> dataSet = fetchDataset(jsonObject);

        return ResponseUtils.convertDatasetToResultSet(dataSet);
    }

    /**
     * Runs the query described by the given json against the sample dataset.
     *
     * @param jsonObject the request including the query
     * @return the resulting dataset
     */
    private static Dataset<Row> fetchDataset(JSONObject jsonObject) {
        SparkWrapper sparkWrapper = ApplicationContextAccessor.getBean(SparkWrapper.class);

        Dataset<Row> sampleDataset = sparkWrapper.getSampleDataSet();


        // The context is built after the query has been added, so it carries the SQL that will
        // run.
        HISqlContext hiSqlContext = new HISqlContext(jsonObject.toString());

        DirectQueryUsingConnection directQueryUsingConnection =
                ApplicationContextAccessor.getBean(DirectQueryUsingConnection.class);

        // Both setters must be called before getResultSet, which runs the request's query over
        // this dataset.
        directQueryUsingConnection.setDataset(sampleDataset);

        directQueryUsingConnection.setHiSqlContext(hiSqlContext);

        return directQueryUsingConnection.getResultSet();
    }

    private static String buildQuery(JSONObject jsonObject) {
        String query = null;
        if (jsonObject.has("query")) {

            query = jsonObject.getString("query");

            // The trim check rejects strings that are empty or contain only whitespace, such as "
            // ".
            if (query == null || "".equals(query) || query.trim().length() == 0) {
                throw new EfwServiceException(
                        "The provided query is null or empty.");
            }

        } else {
            // No query given: generate it from the request
            DatabaseQueryGenerator databaseQueryGenerator = new DatabaseQueryGenerator();

            String queryJson = databaseQueryGenerator.executeComponent(jsonObject
                    .toString());

            // Only the local variable is replaced, so the caller's object still has no "query"
            // key.
            jsonObject = JSONObject.fromObject(queryJson);
            query = jsonObject.getString("query");
        }
        return query;
    }

    /**
     * Returns false, which marks this component as not fit to be cached for shared use across
     * threads.
     */
    public boolean isThreadSafeToCache() {
        return false;
    }
}
