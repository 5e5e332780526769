/*
 * Common contract for classes that turn a query context into a Spark row dataset.
 */
package com.telnonor.spark.data;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public interface ISparkDataRetrieval {

    public Dataset<Row> getResultSet();

}
