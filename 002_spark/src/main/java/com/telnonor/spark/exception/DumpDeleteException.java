/*
 * Unchecked exception carrying only a message, with a fixed serialization version identifier.
 */
package com.telnonor.spark.exception;

public class DumpDeleteException extends  RuntimeException {

    private static final long serialVersionUID = 1L;

    public DumpDeleteException(String message) {
        super(message);
    }

}
