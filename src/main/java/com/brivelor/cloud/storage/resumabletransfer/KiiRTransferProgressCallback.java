package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Receives the progress of a transfer.
 *
 */
public interface KiiRTransferProgressCallback {

    /**
     * Callback method that gets called when upload/download progresses.
     * @param transfer the transfer
     * @param completedInBytes bytes transferred so far.
     * @param totalSizeInBytes total bytes of data to be transferred.
     */
    void onProgress(KiiRTransfer transfer, long completedInBytes, long totalSizeInBytes);
}
