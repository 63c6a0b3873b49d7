package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when no corresponding data is stored in the state management database.
 *
 */
public class NoEntryException extends Exception {

    /**
     * Fixed so serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor of NoEntryException
     * @param detailMessage message for the exception error
     */
    public NoEntryException(String detailMessage) {
        super(detailMessage);
    }
}
