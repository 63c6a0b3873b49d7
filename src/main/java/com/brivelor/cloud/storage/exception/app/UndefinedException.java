package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers any other error status.
 */
public class UndefinedException extends AppException {

    private static final long serialVersionUID = 1L;

    public UndefinedException(String detailMessage) {
        super(detailMessage);
    }
}
