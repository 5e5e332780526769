/*
 * Unchecked exception type that carries only a caller-supplied message string.
 */
package com.telnonor.spark.exception;

public class InMemoryServicesException extends RuntimeException {
    public InMemoryServicesException(String message) {
        super(message);
    }

}
