package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown if a recoverble error happens during transfer.
 *
 */
public class SuspendedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for SuspendedException
     * @param throwable throwable object which conatins the reason.
     */
    public SuspendedException(Throwable throwable) {
        // The detail message becomes the cause's toString(), as Throwable does for a non-null
        // cause.
        super(throwable);
    }

    /**
     * Constructor for SuspendedException
     * @param detailMessage message for the exception error
     */
    public SuspendedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructor for SuspendedException
     * @param detailMessage message for the exception error
     * @param throwable throwable object which conatins the reason.
     */
    public SuspendedException(String detailMessage, InterruptedException throwable) {
        // The cause can only be an InterruptedException, as when a thread waiting on a transfer is
        // interrupted.
        super(detailMessage, throwable);
    }

}
