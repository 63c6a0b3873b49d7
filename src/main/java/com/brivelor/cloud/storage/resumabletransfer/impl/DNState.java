package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * State of a KiiDownloaderImpl: no entry, on going or suspended. The downloader hands each call
 * to its current state, and DownloaderCommonLogic reports failures to the state that started the
 * task.
 */
public interface DNState {

    /**
     * Downloads the body into the destination file. Blocks until the download ends.
     *
     * @param downloader downloader.
     * @throws AlreadyStartedException a transfer is already running.
     * @throws TerminatedException the download can not be resumed.
     * @throws SuspendedException the download has been suspended and can be resumed.
     */
    void transfer(KiiDownloaderImpl downloader) throws AlreadyStartedException, TerminatedException,
            SuspendedException;

    /**
     * Suspends the running download and keeps its entry.
     *
     * @param downloader downloader.
     * @throws NoEntryException there is nothing to suspend.
     */
    void suspend(KiiDownloaderImpl downloader) throws NoEntryException;

    /**
     * Stops the download and removes its entry.
     *
     * @param downloader downloader.
     * @throws NoEntryException there is nothing to terminate.
     * @throws StateStoreAccessException the entry could not be removed.
     */
    void terminate(KiiDownloaderImpl downloader) throws NoEntryException, StateStoreAccessException;

    /**
     * Called when getting the body length or downloading a chunk has failed.
     *
     * @param downloader downloader.
     * @param t cause of the failure.
     * @throws SuspendedException the failure is recoverable.
     * @throws TerminatedException the failure is not recoverable.
     */
    void abortChunkDownloading(KiiDownloaderImpl downloader, Throwable t) throws SuspendedException,
            TerminatedException;

    /**
     * Called when the check of the body's ETag has failed.
     *
     * @param downloader downloader.
     * @param t cause of the failure.
     * @throws TerminatedException the failure is not recoverable.
     * @throws SuspendedException the failure is recoverable.
     */
    void abortResumableCheck(KiiDownloaderImpl downloader, Throwable t) throws TerminatedException,
            SuspendedException;
}
