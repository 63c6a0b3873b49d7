package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 409 (Conflict).
 */
public class ConflictException extends AppException {

    private static final long serialVersionUID = 1L;

    public ConflictException(String detailMessage) {
        super(detailMessage);
    }
}
