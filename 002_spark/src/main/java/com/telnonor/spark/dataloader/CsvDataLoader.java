/*
 * Reads a CSV file from the warehouse directory into a Spark dataset and stamps each row with the
 * load date. The first line supplies the column names.
 */
package com.telnonor.spark.dataloader;

import com.telnonor.spark.SparkWrapper;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CsvDataLoader implements IDataLoader {

    @Autowired
    private SparkWrapper sparkWrapper;

    @Override
    public Dataset<Row> load(String fileName) {
        SparkSession sparkSession = sparkWrapper.getSparkSession();
        String filePath = findWarehousePath(fileName);
        // With header set, the first line names the columns; every column is read as a string.
        Dataset<Row> df = sparkSession.read().option("header", true).csv(filePath);
        // current_date is evaluated once per query, so all rows of one run share the same
        // hi_dump_date value.
        Dataset<Row> rowDataset = df.withColumn("hi_dump_date", functions.current_date());
        return rowDataset;
    }
}
