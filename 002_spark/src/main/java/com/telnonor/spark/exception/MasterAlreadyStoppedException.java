/*
 * Unchecked exception type that carries only a caller-supplied message string.
 */
package com.telnonor.spark.exception;

public class MasterAlreadyStoppedException extends RuntimeException {
    public MasterAlreadyStoppedException(String message) {
        super(message);
    }
}
