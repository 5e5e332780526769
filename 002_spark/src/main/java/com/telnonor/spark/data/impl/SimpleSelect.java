/*
 * Picks the travel_date column of the wrapped dataset, adds a copy formatted month-day-year with
 * dashes under the alias "Dt Format", and keeps at most ten rows.
 */
package com.telnonor.spark.data.impl;

import com.telnonor.spark.data.ISparkDataRetrieval;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class SimpleSelect implements ISparkDataRetrieval {

    private Dataset<Row> dataset;

    public SimpleSelect(Dataset<Row> dataset) {
        this.dataset = dataset;
    }

    @Override
    public Dataset<Row> getResultSet() {
        Column dateCol=dataset.col("travel_date");
        // The dataset must contain a travel_date column, or col fails here before any select runs.
        return dataset.select(dateCol,functions.date_format(dateCol,"MM-dd-yyyy").as("Dt Format")).limit(10);
    }
}
