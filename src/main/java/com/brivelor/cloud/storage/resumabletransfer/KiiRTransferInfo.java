package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Status and progress of a resumable transfer.
 *
 */
public interface KiiRTransferInfo {

    /**
     * @return status of the transfer.
     */
    KiiRTransferStatus getStatus();

    /**
     * @return bytes transferred so far.
     */
    long getCompletedSizeInBytes();

    /**
     * @return total bytes of data to be transferred.
     */
    long getTotalSizeInBytes();
}
