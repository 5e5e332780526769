/*
 * Drops a Spark database with all its tables through CASCADE. The if exists clause means a missing
 * database causes no error, and any failure is rethrown as a DumpDeleteException carrying the
 * original message.
 */
package com.telnonor.spark.service;

import com.telnonor.spark.SparkWrapper;
import com.telnonor.spark.exception.DumpDeleteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SparkDeleteService {

    @Autowired
    private SparkWrapper sparkWrapper;

    public  void delete(String dbName){
        try {
            sparkWrapper.getSparkSession().sql("drop database if exists " + dbName + " CASCADE");
        }catch (Exception e){
            throw new DumpDeleteException("Error occurred during dump delete : " + e.getMessage());
        }

    }
}
