package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 400 (Bad Request).
 */
public class BadRequestException extends AppException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String detailMessage) {
        super(detailMessage);
    }
}
