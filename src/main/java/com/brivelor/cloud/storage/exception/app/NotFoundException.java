package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 404 (Not Found).
 */
public class NotFoundException extends AppException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
