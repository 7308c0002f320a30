package com.lansatec.yalgaar_api.exception;

/**
 * An argument of a call is not valid; the message tells which.
 */
public class ArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ArgumentException(String message) {
        super(message);
    }
}
