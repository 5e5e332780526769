/*
 * Reads a JSON file from the warehouse directory into a Spark dataset, with the schema taken from
 * the data. Each row is then stamped with the load date in hi_dump_date.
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
public class JsonDataLoader implements IDataLoader {

    @Autowired
    private SparkWrapper sparkWrapper;

    @Override
    public Dataset<Row> load(String fileName) {
        SparkSession sparkSession = sparkWrapper.getSparkSession();

        String filePath = findWarehousePath(fileName);
        // multiline lets one JSON document span many lines instead of requiring one object per
        // line.
        Dataset<Row> df = sparkSession.read().option("multiline", true).json(filePath);
        Dataset<Row> rowDataset = df.withColumn("hi_dump_date", functions.current_date());
        return rowDataset;
    }
}
