package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers a request with an error status.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param detailMessage message for the exception error
     */
    public AppException(String detailMessage) {
        super(detailMessage);
    }
}
