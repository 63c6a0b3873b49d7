/*
 * Handles a downloader that has no stored entry. Here transfer starts a fresh download, and
 * suspend and terminate fail with NoEntryException. transfer switches the downloader to DNOnGoing,
 * then runs the body-length lookup and the chunk download as a DownloadFuture on the downloader's
 * executor and blocks on it. How the future ends decides the next state: DNNoEntry when the
 * download finishes or is terminated, and DNSuspended when it is kept for a resume.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class DNNoEntry implements DNState {

    @Override
    public void transfer(final KiiDownloaderImpl downloader) throws AlreadyStartedException,
            TerminatedException, SuspendedException {

        final DownloaderCommonLogic commonLogic = new DownloaderCommonLogic();
        // The state changes before the task starts, so a concurrent suspend or terminate reaches
        // DNOnGoing and cancels this future, and a second transfer gets AlreadyStartedException.
        downloader.setState(new DNOnGoing());

        DownloadFuture future = new DownloadFuture(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                commonLogic.getBodyLengthInBytes(downloader, DNNoEntry.this);
                commonLogic.chunkDownload(downloader, DNNoEntry.this);
                return null;
            }
        });

        try {
            downloader.getDownloadFutureExecutor().executeFuture(future);
            future.get();
            // download done
            downloader.setState(new DNNoEntry());
        } catch (InterruptedException e) {
            // The caller stops waiting: the download is cancelled and kept for a resume, as by
            // suspend().
            commonLogic.setCancelled();
            future.cancel(true);
            downloader.setState(new DNSuspended());
            throw new SuspendedException("Transfer suspended", e);
        } catch (ExecutionException e) {
            // Only TerminatedException and SuspendedException pass through unchanged. Any other
            // cause is wrapped in a RuntimeException with no state change here.
            Throwable t = e.getCause();
            if (t instanceof TerminatedException) {
                throw (TerminatedException)t;
            }
            if (t instanceof SuspendedException) {
                throw (SuspendedException)t;
            }
            throw new RuntimeException("Unexpected error", t);
        } catch (CancellationException e) {
            // mark the download logic as cancelled
            commonLogic.setCancelled();
            // This tells terminate() apart from suspend(). Only termination deletes the stored
            // entry.
            if(downloader.cancelledByTermination()){
                try {
                    downloader.getTransferStore().remove(downloader);
                    downloader.setState(new DNNoEntry());
                    throw new TerminatedException("transfer has terminated");

                } catch (StoreException ex) {
                    // The entry could not be removed, so it is still stored, and the downloader
                    // stays resumable rather than entry-less.
                    downloader.setState(new DNSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            }
            else{
                // cancelled by suspend()
                downloader.setState(new DNSuspended());
                throw new SuspendedException("transfer is suspended");
            }
        } finally {
            // This runs on every exit path, so a pending suspend or terminate request is always
            // marked done.
            downloader.cancelDone();
        }
    }

    @Override
    public void suspend(KiiDownloaderImpl downloader) throws NoEntryException {
        // Nothing is running, but the cancel request is still marked done before the failure is
        // reported.
        downloader.cancelDone();
        throw new NoEntryException("No entry.");
    }

    @Override
    public void terminate(KiiDownloaderImpl downloader) throws NoEntryException, StateStoreAccessException {
        downloader.cancelDone();
        throw new NoEntryException("No entry.");
    }

    @Override
    public void abortChunkDownloading(KiiDownloaderImpl downloader, Throwable t)
            throws SuspendedException, TerminatedException {

        // Recoverable errors keep the stored entry and suspend. Other errors delete the entry and
        // terminate, unless the delete fails, in which case the downloader suspends.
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
        // transfer in this state never runs the resumable check, so this callback is treated as an
        // invalid state.
        throw new IllegalStateException("Unexpected state.");
    }

}
