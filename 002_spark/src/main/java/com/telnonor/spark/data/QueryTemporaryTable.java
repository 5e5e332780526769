/*
 * Takes the query text from the HISqlContext, and that text must refer to the view as
 * travel_details. The query runs in the SQL context that owns the dataset, and its result is
 * returned unchanged.
 */
package com.telnonor.spark.data;

import com.telnonor.spark.model.HISqlContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;

/*
Registers the dataset as a temporary view and runs the query against it.
 */
public class QueryTemporaryTable implements ISparkDataRetrieval {

    private HISqlContext hiSqlContext;
    private Dataset<Row> dataset;


    public QueryTemporaryTable(HISqlContext hiSqlContext, Dataset<Row> dataset) {
        this.hiSqlContext = hiSqlContext;
        this.dataset = dataset;
    }

    @Override
    public Dataset<Row> getResultSet() {
        // createOrReplaceTempView replaces any earlier view of this name in the same session, so
        // the most recent registration is the one a query sees.
        dataset.createOrReplaceTempView("travel_details");
       String query = hiSqlContext.getQuery();
        SQLContext sqlContext = dataset.sqlContext();
        Dataset<Row> sqlResult = sqlContext.sql(query);
        return sqlResult;
    }
}
