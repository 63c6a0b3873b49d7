package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Status of a resumable transfer.
 *
 */
public enum KiiRTransferStatus {
    /**
     * No entry is stored: the transfer has not started, has completed or has been terminated.
     */
    NOENTRY,
    /**
     * The transfer is in progress.
     */
    ONGOING,
    /**
     * The transfer has been suspended and can be resumed.
     */
    SUSPENDED
}
