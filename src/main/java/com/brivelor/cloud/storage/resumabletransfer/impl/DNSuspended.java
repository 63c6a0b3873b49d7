package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * This state is for a download with a stored entry and no running task. Transfer resumes it, and
 * terminate removes the entry.
 */
public class DNSuspended implements DNState {

    @Override
    public void transfer(final KiiDownloaderImpl downloader) throws AlreadyStartedException,
            TerminatedException, SuspendedException {
        // The state is switched before submitting the task, so the on-going state's rules apply
        // while future.get() blocks.
        downloader.setState(new DNOnGoing());
        DownloadFutureExecutor executor = downloader.getDownloadFutureExecutor();
        final DownloaderCommonLogic commonLogic = new DownloaderCommonLogic();
        DownloadFuture future = new DownloadFuture(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // a partial download can only be resumed if the remote body is unchanged
                if(downloader.getCompletedInBytes() > 0){
                    if(!commonLogic.resumable(downloader, DNSuspended.this)) {
                        // Progress resets to zero, the stored entry is removed and the entry state
                        // becomes DNNoEntry, all on the worker thread, before the error surfaces.
                        downloader.setCompletedInBytes(0L);
                        downloader.getTransferStore().remove(downloader);
                        downloader.setState(new DNNoEntry());
                        // This exception reaches the caller wrapped in an ExecutionException and
                        // is rethrown unwrapped below.
                        throw new TerminatedException("File body changed in the cloud");
                    }
                }
                commonLogic.chunkDownload(downloader, DNSuspended.this);
                // chunkDownload removes the entry once every chunk has arrived; a task cancelled
                // by suspend keeps it for the next resume.
                return null;
            }

        });

        try {
            executor.executeFuture(future);
            // This blocks until the task ends. Exceptions thrown inside the task arrive wrapped in
            // an ExecutionException.
            future.get();
            //download done
            downloader.setState(new DNNoEntry());

        } catch (InterruptedException e) {
            // The caller stops waiting: the download is cancelled and kept for a resume, as by
            // suspend().
            commonLogic.setCancelled();
            future.cancel(true);
            downloader.setState(new DNSuspended());
            throw new SuspendedException("Transfer has suspended.", e);

        } catch (ExecutionException e) {
            // Only TerminatedException and SuspendedException pass through. Any other cause
            // becomes a RuntimeException, and the download, whose entry is still stored, stays
            // suspended.
            Throwable t = e.getCause();
            if (t instanceof TerminatedException) {
                throw (TerminatedException)t;
            }
            if (t instanceof SuspendedException) {
                throw (SuspendedException)t;
            }
            downloader.setState(new DNSuspended());
            throw new RuntimeException("Unexpected error", t);
        } catch (CancellationException e) {

            // mark the download logic as cancelled
            commonLogic.setCancelled();

            if (downloader.cancelledByTermination()) {
                try {
                    downloader.getTransferStore().remove(downloader);
                    // The TerminatedException below is not caught by the StoreException handler.
                    // If removal fails, the download stays suspended instead.
                    downloader.setState(new DNNoEntry());
                    // terminated
                    throw new TerminatedException("transfer has terminated");
                } catch (StoreException ex) {
                    downloader.setState(new DNSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            } else {
                // cancelled by suspend()
                downloader.setState(new DNSuspended());
                throw new SuspendedException("transfer is suspended");
            }
        } finally {
            // This runs on every exit path so a waiting cancel request is always released.
            downloader.cancelDone();
        }
    }

    @Override
    public void suspend(KiiDownloaderImpl downloader) throws NoEntryException {
        // already suspended; only signal that the cancel request is done
        downloader.cancelDone();
    }

    @Override
    public void terminate(KiiDownloaderImpl downloader) throws NoEntryException, StateStoreAccessException {

        try {
            // No task is running, so only the stored entry has to go.
            downloader.getTransferStore().remove(downloader);
            downloader.setState(new DNNoEntry());
        } catch (StoreException e) {
            // The state is left suspended when removal fails, matching the entry still in the
            // store.
            throw new StateStoreAccessException("Failed to delete entry in database");
        } finally {
            // This runs whether or not removal succeeds.
            downloader.cancelDone();
        }
    }


    @Override
    public void abortChunkDownloading(KiiDownloaderImpl downloader, Throwable t) throws SuspendedException,
            TerminatedException {

        // Recoverable errors keep the entry for a later resume. Other errors remove it.
        if (DownloaderCommonLogic.isRecoverble(t)) {
            downloader.setState(new DNSuspended());
            throw new SuspendedException(t);
        }
        try {
            downloader.getTransferStore().remove(downloader);
            downloader.setState(new DNNoEntry());
            // terminated
            throw new TerminatedException(t);
        } catch (StoreException e) {
            downloader.setState(new DNSuspended());
            throw new SuspendedException(t);
        }

    }

    @Override
    public void abortResumableCheck(KiiDownloaderImpl downloader, Throwable t)
            throws TerminatedException, SuspendedException {
        // A check that failed for a recoverable reason keeps the entry. Any other failure removes
        // it and ends the download.
        if (DownloaderCommonLogic.isRecoverble(t)) {
            downloader.setState(new DNSuspended());
            throw new SuspendedException(t);
        }

        try {
            downloader.getTransferStore().remove(downloader);
            downloader.setState(new DNNoEntry());
            // terminated
            throw new TerminatedException(t);
        } catch (StoreException e) {
            downloader.setState(new DNSuspended());
            throw new SuspendedException(t);
        }
    }
}
