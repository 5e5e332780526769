/*
 * Exposes one no-argument method that hands back generated code as a string.
 */
package com.telnonor.spark.querybuilder;

public class SparkCodeGenerator {

    public String generateCode() {
        return "";
    }
}
