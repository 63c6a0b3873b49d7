package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when accessed app state management database and has failed.
 *
 */
public class StateStoreAccessException extends Exception {

    /**
     * Fixed so serialized instances stay compatible with this class's layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for StateStoreAccessException
     * @param detailMessage message for the exception error
     */
    public StateStoreAccessException(String detailMessage) {
        super(detailMessage);
    }
}
