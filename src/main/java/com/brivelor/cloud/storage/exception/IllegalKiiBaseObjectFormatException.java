package com.brivelor.cloud.storage.exception;

/**
 * Thrown when a response from the server does not have the expected format.
 */
public class IllegalKiiBaseObjectFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalKiiBaseObjectFormatException(String detailMessage) {
        super(detailMessage);
    }
}
