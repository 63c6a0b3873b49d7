package com.brivelor.cloud.storage.resumabletransfer;

/**
 * A callback class that is passed to resumable transfer operations.
 *
 */
public abstract class KiiRTransferCallback implements KiiRTransferProgressCallback {

    /**
     * Callback method that gets called when upload/download progresses.
     * @param uploader uploader
     * @param completedLength bytes uploaded so far.
     * @param totalLength total bytes of data to be uploaded
     */
    @Override
    public void onProgress(KiiRTransfer uploader, long completedLength, long totalLength) {
    }

    /**
     * Callback method that gets called when suspending has completed.
     * @param uploader uploader
     * @param exception exception object which specifies error. If null, no error occured.
     */
    public void onSuspendCompleted(KiiRTransfer uploader, Exception exception) {
    }

    /**
     * Callback method that gets called when uploader starts uploading remote.
     * @param uploader uploader
     */
    public void onStart(KiiRTransfer uploader) {
    }

    /**
     * Callback method that gets called when the transfer has completed.
     * @param uploader uploader
     * @param exception exception object which specifies error. If null, no error occured.
     */
    public void onTransferCompleted(KiiRTransfer uploader, Exception exception) {
    }

    /**
     * Callback method that gets called when retrieving the transfer info has completed.
     * @param uploader uploader
     * @param info uploader info.
     * @param exception exception object which specifies error. If null, no error occured.
     */
    public void onInfoCompleted(KiiRTransfer uploader, KiiRTransferInfo info, Exception exception) {
    }

    /**
     * Callback method that gets called when terminating has completed.
     * @param uploader uploader
     * @param exception exception object which specifies error. If null, no error occured.
     */
    public void onTerminateCompleted(KiiRTransfer uploader, Exception exception) {
    }
}
