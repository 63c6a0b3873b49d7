package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Thrown when a file or a body has changed while it was being transferred.
 */
public class FileModifiedException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileModifiedException(String detailMessage) {
        super(detailMessage);
    }
}
