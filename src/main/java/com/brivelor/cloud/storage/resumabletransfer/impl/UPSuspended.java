package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Suspended state.
 * 
 * 
 * 
 */
public class UPSuspended implements UPState {

    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#transfer(com.brivelor.cloud.storage.resumabletransfer.impl
     * .KiiUploaderImpl)
     */
    @Override
    public void transfer(final KiiUploaderImpl uploader) throws SuspendedException, TerminatedException, AlreadyStartedException {
        // Modify the status to OnGoing
        uploader.setState(new UPOnGoing());
        // Resuming skips startUpload and reuses the upload ID from the earlier run.
        UploadFutureExecutor uploadFutureExecutor = uploader.getUploadFutureExecutor();
        final UploaderLogic logic = uploader.getLogic();

        UploadFuture future = new UploadFuture(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Check the resumability
                if (logic.resumable(uploader, UPSuspended.this)) {
                    // No exception detected. It is resumable.
                } else {
                    // UPState updated when it is detected.
                    // Remove the store entry, then set the status to NoEntry
                    uploader.getTransferStore().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("File body has been changed.");
                }

                // Chunks continue from the uploader's stored completed offset, then the upload is
                // committed.
                logic.chunkUpload(uploader, UPSuspended.this);
                logic.commitUpload(uploader, UPSuspended.this);
                return null;

            }

        });

        // Await for executing transfer thread to be finished.
        try {

            uploadFutureExecutor.executeFuture(future);
            // Blocks the caller until the resumed upload completes, fails or is cancelled.
            future.get();

            // Transfer succeeds.
            // Never be suspended here.
            // Modify status to NoEntry.
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // The caller stops waiting: the upload is cancelled and kept for a resume, as by
            // suspend().
            logic.setCancelled();
            future.cancel(true);
            uploader.setState(new UPSuspended());
            throw new SuspendedException("Transfer has suspended.", e);
        } catch (ExecutionException e) {
            // ExecutionException should be bellow exceptions.
            Throwable cause = e.getCause();
            // Only Terminated and Suspended causes are rethrown as they are. Anything else is
            // wrapped as a RuntimeException.
            if (cause instanceof TerminatedException) {
                throw (TerminatedException)cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException)cause;
            } else {
                // Unexpected. The entry is still stored, so the upload stays resumable.
                uploader.setState(new UPSuspended());
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
            // Set cancelled flag in logic.
            logic.setCancelled();
            // UPNoEntry state or UPSuspended state.
            if (!uploader.cancelledByTermination()) {
                // Suspend
                uploader.setState(new UPSuspended());

                throw new SuspendedException("transfer is suspended");
            } else {
                // Terminate
                // This operation may cause StoreException.
                try {
                    // If removal fails, the state falls back to UPSuspended so the entry stays
                    // resumable or terminable.
                    uploader.getTransferStore().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("transfer has terminated");
                } catch (StoreException ex) {
                    uploader.setState(new UPSuspended());
                    throw new SuspendedException("transfer is suspended");
                }

            }
        } finally {
            // Always runs, so any thread waiting on a suspend or terminate is released.
            uploader.cancelDone();
        }
    }


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#suspend(com.brivelor.cloud.storage.resumabletransfer.impl
     * .KiiUploaderImpl)
     */
    @Override
    public void suspend(KiiUploaderImpl uploader) {
        // This calling is also called at the end of transfer method.
        // No no enrry state make sure over all the flow.
        uploader.cancelDone();
    }


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#terminate(com.brivelor.cloud.storage.resumabletransfer.impl.
     * KiiUploaderImpl)
     */
    @Override
    public void terminate(KiiUploaderImpl uploader) throws StateStoreAccessException {

        // No future is running in this state, so the store entry is removed directly. If removal
        // fails, the state stays UPSuspended.
        try {
            uploader.getTransferStore().remove(uploader);
            uploader.setState(new UPNoEntry());
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to delete entry in database");
        } finally {
            // Cancels done should be called in order to get out from the waiting state.
            // This operation don't thorw exceptions.
            uploader.cancelDone();
        }
    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortGettingUploadId(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException {
        // An upload ID is requested only by a fresh transfer from UPNoEntry, never on resume.
        throw new IllegalStateException("Unexpected state.");
    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortChunkUploading(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause) throws SuspendedException, TerminatedException {
        // Same rule as in UPNoEntry: recoverable failures keep the store entry and suspend; others
        // remove it and terminate.
        if (uploader.getLogic().isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                uploader.getTransferStore().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (StoreException e) {
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }

        }
    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortCommit(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        if (uploader.getLogic().isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                uploader.getTransferStore().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (StoreException e) {
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }
        }

    }


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortResumableCheck(com.brivelor.cloud.storage.resumabletransfer.impl
     * .KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        // A failed resumability check that is recoverable leaves the upload suspended for another
        // attempt. Otherwise the store entry is dropped.
        if (uploader.getLogic().isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                uploader.getTransferStore().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (StoreException e) {
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }
        }
    }
}
