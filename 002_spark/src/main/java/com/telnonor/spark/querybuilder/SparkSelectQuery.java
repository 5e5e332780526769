/*
 * Calls Spark's Dataset select and Window partitionBy APIs from a single method that takes nothing
 * and returns nothing.
 */
package com.telnonor.spark.querybuilder;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.expressions.Window;

public class SparkSelectQuery {

    public void select() {
        Dataset dataFrame = null;
        dataFrame.select("");
        Window.partitionBy();

    }

}
