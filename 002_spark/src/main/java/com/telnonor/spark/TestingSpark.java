/*
 * Creates or reuses a Hive-enabled SparkSession with HISparkContext's master and app name and runs
 * nothing on it.
 */
package com.telnonor.spark;

import com.telnonor.efw.utility.HISparkContext;

import org.apache.spark.sql.SparkSession;

public class TestingSpark {

  public static void main(String[] args) {
      SparkSession.builder().master(HISparkContext.getMaster()).appName(HISparkContext.getAppName()).enableHiveSupport().getOrCreate();
  }
}
