package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown if a KiiTransfer callback is called on the wrong handler thread.
 *
 */
public class InvalidHolderException extends Exception {

    /**
     * Fixed so serialized instances stay compatible with this class's layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor of InvalidHolderException
     * @param detailMessage message for the exception error
     */
    public InvalidHolderException(String detailMessage) {
        super(detailMessage);
    }
}
