/*
 * Handles a running download. A second transfer is rejected, while suspend and terminate cancel
 * the running future through the downloader's executor. If the future has already finished,
 * AlreadyDoneException is turned into NoEntryException after the cancel request is marked done.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public class DNOnGoing implements DNState {

    @Override
    public void transfer(KiiDownloaderImpl downloader) throws AlreadyStartedException,
            TerminatedException, SuspendedException {
        throw new AlreadyStartedException("Transfer has already started.");
    }

    @Override
    public void suspend(KiiDownloaderImpl downloader) throws NoEntryException {
        DownloadFutureExecutor executor = downloader.getDownloadFutureExecutor();
        try {
            // This waits up to 2000 ms for the task to stop. The blocked transfer call then sees
            // the CancellationException and sets its own final state.
            executor.cancelFuture();
            downloader.setState(new DNSuspended());

        } catch (DownloadFutureExecutor.AlreadyDoneException e) {
            downloader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    @Override
    public void terminate(KiiDownloaderImpl downloader) throws NoEntryException, StateStoreAccessException {
        DownloadFutureExecutor executor = downloader.getDownloadFutureExecutor();
        try {
            executor.cancelFuture();
            // The entry is removed only after the cancel, so the stopped task cannot act on a
            // deleted entry.
            downloader.getTransferStore().remove(downloader);
            downloader.setState(new DNNoEntry());
        } catch (StoreException e) {
            // The entry is still stored, so the download stays resumable.
            downloader.setState(new DNSuspended());
            throw new StateStoreAccessException("Failed to change status on database");

        } catch (DownloadFutureExecutor.AlreadyDoneException e) {
            downloader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    @Override
    public void abortChunkDownloading(KiiDownloaderImpl downloader, Throwable t)
            throws SuspendedException, TerminatedException {
        // Abort callbacks go to the state object the running task was built with, never to this
        // one.
        throw new IllegalStateException("Unexpected state.");
    }

    @Override
    public void abortResumableCheck(KiiDownloaderImpl downloader, Throwable t)
            throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

}
