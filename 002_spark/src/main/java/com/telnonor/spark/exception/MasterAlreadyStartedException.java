/*
 * Unchecked exception type that carries only a caller-supplied message string.
 */
package com.telnonor.spark.exception;

public class MasterAlreadyStartedException extends RuntimeException {
    public MasterAlreadyStartedException(String message) {
        super(message);
    }
}
