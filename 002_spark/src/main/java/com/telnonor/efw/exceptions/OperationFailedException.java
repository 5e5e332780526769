/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.telnonor.efw.exceptions;

/**
 * Thrown when an operation ran but did not reach its goal.
 */
public class OperationFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OperationFailedException(String message) {
        super(message);
    }
}
