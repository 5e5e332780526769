/*
 * Reads a tab-separated file from the warehouse directory through Spark's CSV reader. It adds an
 * hi_dump_date column holding the load date.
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
public class TsvDataLoader implements IDataLoader {

    @Autowired
    private SparkWrapper sparkWrapper;

    @Override
    public Dataset<Row> load(String fileName) {
        SparkSession sparkSession = sparkWrapper.getSparkSession();
        String filePath = findWarehousePath(fileName);
        // No header option is set, so the first line is read as data and columns get Spark's
        // default names _c0, _c1 and so on.
        Dataset<Row> df = sparkSession.read().option("sep", "\t").csv(filePath);
        // The date column is added after reading, so it follows every column from the file.
        Dataset<Row> rowDataset = df.withColumn("hi_dump_date", functions.current_date());
        return rowDataset;
    }
}
