package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when a resume is not possible for some reason.
 *
 */
public class TerminatedException extends Exception {

    /**
     * Fixed so serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor of TerminatedException
     * @param detailMessage message for the exception error
     */
    public TerminatedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructor of TerminatedException
     * @param detailMessage message for the exception error
     * @param throwable throwable object which conatins the reason.
     */
    public TerminatedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructor of TerminatedException
     * @param throwable throwable object which conatins the reason.
     */
    public TerminatedException(Throwable throwable) {
        // The detail message becomes the cause's toString(), as Throwable does for a non-null
        // cause.
        super(throwable);
    }

}
