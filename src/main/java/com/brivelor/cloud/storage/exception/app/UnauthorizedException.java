package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the server answers 401 (Unauthorized).
 */
public class UnauthorizedException extends AppException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String detailMessage) {
        super(detailMessage);
    }
}
