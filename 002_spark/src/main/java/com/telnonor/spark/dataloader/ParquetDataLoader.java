/*
 * Reads Parquet data from the warehouse directory into a Spark dataset. The schema is the one
 * stored in the files themselves, and each row is stamped with the load date in hi_dump_date.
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
public class ParquetDataLoader implements IDataLoader {

    @Autowired
    private SparkWrapper sparkWrapper;

    @Override
    public Dataset<Row> load(String fileName) {
        SparkSession sparkSession = sparkWrapper.getSparkSession();
        String filePath = findWarehousePath(fileName);
        // Parquet carries its own column names and types, so no header or separator options apply
        // here.
        Dataset<Row> df = sparkSession.read().parquet(filePath);
        Dataset<Row> rowDataset = df.withColumn("hi_dump_date", functions.current_date());
        return rowDataset;
    }
}
