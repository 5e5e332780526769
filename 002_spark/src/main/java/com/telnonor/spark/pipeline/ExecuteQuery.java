/*
 * An empty class in the pipeline package, with no fields or methods.
 */
package com.telnonor.spark.pipeline;

public class ExecuteQuery {

}
