package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown if a transfers is already in progress.
 *
 */
public class AlreadyStartedException extends Exception {

    /**
     * Fixed so serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor of AlreadyStartedException
     * @param detailMessage message for the exception error
     */
    public AlreadyStartedException(String detailMessage) {
        super(detailMessage);
    }
}
