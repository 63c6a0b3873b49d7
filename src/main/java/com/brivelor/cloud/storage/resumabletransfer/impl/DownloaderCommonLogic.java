package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Steps of a download, run on the download task's thread: body length, chunks and the resumable
 * check. Failures are reported to the state that started the task, which decides between
 * suspending and terminating.
 */
public class DownloaderCommonLogic {

    /**
     * Set when the task has been cancelled by suspend or terminate.
     */
    private volatile boolean cancelled = false;

    /**
     * Gets the body length by HEAD /body and keeps it as the total size of the download.
     *
     * @param downloader downloader.
     * @param state state that started the task.
     * @throws SuspendedException recoverable failure.
     * @throws TerminatedException unrecoverable failure.
     */
    void getBodyLengthInBytes(KiiDownloaderImpl downloader, DNState state) throws SuspendedException,
            TerminatedException {
        try {
            downloader.setTotalInBytes(ResumableTransferApi.getBodyLengthInBytes(downloader));
        } catch (Exception e) {
            state.abortChunkDownloading(downloader, e);
        }
    }

    /**
     * Downloads the remaining chunks from the completed offset. Progress is saved to the store and
     * reported after each chunk; the entry is removed once the whole body has arrived.
     *
     * @param downloader downloader.
     * @param state state that started the task.
     * @throws SuspendedException recoverable failure.
     * @throws TerminatedException unrecoverable failure.
     */
    void chunkDownload(KiiDownloaderImpl downloader, DNState state) throws SuspendedException,
            TerminatedException {
        try {
            if (downloader.getCompletedInBytes() == 0) {
                // A fresh download starts from an empty destination file.
                new FileOutputStream(downloader.getDestFile()).close();
            }
            while (downloader.getCompletedInBytes() < downloader.getTotalInBytes() && !cancelled()) {
                long completed = ResumableTransferApi.download(downloader, this);
                // A cancelled chunk may be partial, so its progress is not kept.
                if (cancelled()) {
                    return;
                }
                downloader.setCompletedInBytes(completed);
                downloader.getTransferStore().save(downloader);
                downloader.executeProgressCallbackOnMainThread();
            }
            if (!cancelled()) {
                downloader.getTransferStore().remove(downloader);
            }
        } catch (Exception e) {
            // After a cancel, the suspend or terminate call decides the state.
            if (!cancelled()) {
                state.abortChunkDownloading(downloader, e);
            }
        }
    }

    /**
     * Checks that the body in the cloud is still the one the stored chunks came from.
     *
     * @param downloader downloader.
     * @param state state that started the task.
     * @return true when the body's ETag equals the stored ETag.
     * @throws TerminatedException unrecoverable failure.
     * @throws SuspendedException recoverable failure.
     */
    boolean resumable(KiiDownloaderImpl downloader, DNState state) throws TerminatedException,
            SuspendedException {
        try {
            String etag = ResumableTransferApi.getBodyEtag(downloader);
            return etag != null && etag.equals(downloader.getEtag());
        } catch (Exception e) {
            state.abortResumableCheck(downloader, e);
            return false;
        }
    }

    void setCancelled() {
        this.cancelled = true;
    }

    /**
     * @return true when the task has been cancelled or its thread interrupted.
     */
    public boolean cancelled() {
        return cancelled || Thread.currentThread().isInterrupted();
    }

    /**
     * Connection errors can be retried later. A missing file, a body changed in the cloud
     * (FileModifiedException) and server errors can not.
     *
     * @param t cause of a failure.
     * @return true when the download can be resumed after this failure.
     */
    static boolean isRecoverble(Throwable t) {
        return (t instanceof IOException) && !(t instanceof FileNotFoundException);
    }
}
