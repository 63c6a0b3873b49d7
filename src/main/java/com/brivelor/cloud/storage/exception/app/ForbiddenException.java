package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 403 (Forbidden).
 */
public class ForbiddenException extends AppException {

    private static final long serialVersionUID = 1L;

    public ForbiddenException(String detailMessage) {
        super(detailMessage);
    }
}
