package com.lansatec.yalgaar_api.exception;

/**
 * The call could not reach the server.
 */
public class ConnectFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectFailureException(String message) {
        super(message);
    }
}
