/*
 * Runs a user query directly through the Spark SQL context and then passes the result through the
 * processing pipeline. getResultSet reads the query and form JSON from the HISqlContext and takes
 * the database name and quote characters from the context built by GenericSqlQueryGenerator. It
 * strips the quoted database qualifier and a preview limit from the query, runs it, and hands the
 * rows to getResultData, which feeds them to MainPipeline together with the form data and context.
 * The bean is prototype-scoped, so each injection gets its own instance. Both sparkWrapper and
 * hiSqlContext must be set before getResultSet is called; an instance made with the two-argument
 * constructor also needs setSparkWrapper.
 */
package com.telnonor.spark.data;

import com.google.gson.JsonObject;
import com.telnonor.adhoc.genericsql.GenericSqlQueryGenerator;
import com.telnonor.adhoc.genericsql.SqlQueryContext;
import com.telnonor.spark.SparkWrapper;
import com.telnonor.spark.model.HISqlContext;
import com.telnonor.spark.pipeline.MainPipeline;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DirectQueryUsingConnection implements ISparkDataRetrieval {

    private HISqlContext hiSqlContext;
    private Dataset<Row> dataset;

    @Autowired
    private SparkWrapper sparkWrapper;

    public DirectQueryUsingConnection() {
    }

    public DirectQueryUsingConnection(HISqlContext hiSqlContext, Dataset<Row> dataset) {
        this.hiSqlContext = hiSqlContext;
        this.dataset = dataset;
    }

    public HISqlContext getHiSqlContext() {
        return hiSqlContext;
    }

    public void setHiSqlContext(HISqlContext hiSqlContext) {
        this.hiSqlContext = hiSqlContext;
    }

    public Dataset<Row> getDataset() {
        return dataset;
    }

    public void setDataset(Dataset<Row> dataset) {
        this.dataset = dataset;
    }

    public SparkWrapper getSparkWrapper() {
        return sparkWrapper;
    }

    public void setSparkWrapper(SparkWrapper sparkWrapper) {
        this.sparkWrapper = sparkWrapper;
    }

    @Override
    public Dataset<Row> getResultSet() {
        SQLContext sqlContext = sparkWrapper.getSql();
        String query = hiSqlContext.getQuery();
        JsonObject json = hiSqlContext.getFormDataJson();
        // The form JSON must contain metadataFileJson.database.name, or one of these lookups
        // throws a NullPointerException. The name read here is overwritten a few lines below, so
        // here it serves only as that check.
        JsonObject metaFileData = json.getAsJsonObject("metadataFileJson");
        JsonObject database = metaFileData.getAsJsonObject("database");
        String databaseName = database.get("name").getAsString();

        sparkWrapper.getSparkSession();
        GenericSqlQueryGenerator queryGenerator = new GenericSqlQueryGenerator();
        SqlQueryContext sqlQueryContext = queryGenerator.getSqlQueryContext(json);
        databaseName = sqlQueryContext.getDatabaseName();
        sqlQueryContext.getRequestedTables();
        String closeQuote = sqlQueryContext.getCloseQuote();
        String openQuote = sqlQueryContext.getOpenQuote();
        // Example: with backquotes as the quote characters and database sales, the qualifier
        // becomes `sales`, and the next step turns `sales`.orders into orders, so the table
        // resolves in the Spark SQL context.
        databaseName = openQuote + databaseName + closeQuote;
        // strip the database qualifier and the preview limit before querying
        query = query.replace(databaseName + ".", "");
        // Only the exact lowercase text "limit 10" is removed. "LIMIT 10" or other limits, such as
        // "limit 100", are left in place.
        query = query.replaceAll("limit 10(?!\\d)", "");
        Dataset<Row> resultRowDataset = sqlContext.sql(query);
        return getResultData(resultRowDataset);
    }

    public void dumpTables(HISqlContext hiSqlContext) {

    }

    /**
     * Reads the hiSqlContext field, not a parameter, so the field must already be set. The
     * pipeline's result is returned as a raw Dataset.
     */
    public Dataset getResultData(Dataset<Row> resultRowDataset) {
        MainPipeline  mainPipeline = new MainPipeline();
        mainPipeline.setFormData(hiSqlContext.getFormDataJson());
        mainPipeline.setIntialDataset(resultRowDataset);
        mainPipeline.setHiSqlContext(hiSqlContext);
        return mainPipeline.processPipeline();
    }
}
