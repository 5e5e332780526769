/*
 * Unchecked exception built from a message or from a cause; with a cause, the message becomes
 * cause.toString().
 */
package com.telnonor.efw.exceptions;

/**
 * Thrown when a driver or data source cannot be used.
 */
public class EfwdServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EfwdServiceException(String message) {
        super(message);
    }

    public EfwdServiceException(Throwable cause) {
        super(cause);
    }
}
