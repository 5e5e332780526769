/*
 * Unchecked exception type that carries only a caller-supplied message string.
 */
package com.telnonor.spark.exception;

public class MissingParameterException extends RuntimeException {
    public MissingParameterException(String message) {
        super(message);
    }
}
