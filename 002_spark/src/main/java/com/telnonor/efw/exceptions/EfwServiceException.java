/*
 * Unchecked exception carrying only a message, thrown by the dispatch, factory and settings
 * helpers.
 */
package com.telnonor.efw.exceptions;

/**
 * Thrown when a service of the framework or a component cannot do what it was asked.
 */
public class EfwServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EfwServiceException(String message) {
        super(message);
    }
}
