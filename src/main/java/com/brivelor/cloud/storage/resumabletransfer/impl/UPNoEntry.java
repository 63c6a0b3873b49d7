package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Represents a no entry state of uploader.
 * 
 */
public class UPNoEntry implements UPState {

    /** Tag for Log. */
    public static final String TAG = "NoEntry";


    /*
     * (non-Javadoc)
     * 
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#transfer(
     * com.brivelor.cloud.storage.resumabletransfer.impl.KiiUploaderImpl)
     */
    @Override
    public void transfer(final KiiUploaderImpl uploader) throws TerminatedException, SuspendedException, AlreadyStartedException {

        // The callable below captures logic and passes UPNoEntry.this. Abort callbacks therefore
        // always reach this class, never UPOnGoing.
        final UploaderLogic logic = uploader.getLogic();

        // Modify status to on going.
        uploader.setState(new UPOnGoing());

        // The state is already UPOnGoing before the future exists, so any transfer call made
        // meanwhile is rejected by UPOnGoing.transfer.
        UploadFuture future = new UploadFuture(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Send POST /body/uploads, PUT /data and POST /uploads/upload-id/status/committed
                // Upload happen in other thread. Exceptions is thrown from abortGettingUploadId() or
                // abortChunkUploading() or abortCommit()

                // Save holder and get upload id.
                saveHolderIfNotExist(uploader);

                // Holder, upload ID, chunks, commit: each step depends on the previous one. The ID
                // obtained here is what the chunk and commit requests address.
                logic.startUpload(uploader, UPNoEntry.this);

                logic.chunkUpload(uploader, UPNoEntry.this);

                logic.commitUpload(uploader, UPNoEntry.this);

                return null;
            }
        });

        try {
            uploader.getUploadFutureExecutor().executeFuture(future);

            // Blocks the calling thread until the upload completes, fails or is cancelled.
            future.get();

            // Upload has completed.
            // Cancelling has already unavailable.
            // Update status.
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // InterruptedException is not expect error.
            // The caller stops waiting: the upload is cancelled and kept for a resume, as by
            // suspend().
            logic.setCancelled();
            future.cancel(true);
            uploader.setState(new UPSuspended());
            throw new SuspendedException("Transfer suspended", e);
        } catch (ExecutionException e) {
            // ExecutionException should be bellow exceptions.
            Throwable cause = e.getCause();
            // The abort callbacks raise only Terminated or Suspended exceptions. Any other cause
            // is wrapped as a RuntimeException.
            if (cause instanceof TerminatedException) {
                throw (TerminatedException)cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException)cause;
            } else {
                // Unexpected.
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
            // Set cancelled flag in logic.
            logic.setCancelled();
            // UPNoEntry state or UPSuspended state.
            if (!uploader.cancelledByTermination()) {
                // Suspend
                uploader.setState(new UPSuspended());

                // The suspend path leaves the store entry in place so a later transfer can resume
                // through UPSuspended.
                throw new SuspendedException("transfer is suspended");
            } else {
                // Terminate
                // This operation may cause StoreException.
                try {
                    // If removal from the store fails, the entry survives. The state falls back to
                    // UPSuspended so the transfer can still be resumed or terminated.
                    uploader.getTransferStore().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("transfer has terminated");
                } catch (StoreException ex) {
                    uploader.setState(new UPSuspended());
                    throw new SuspendedException("transfer is suspended");
                }

            }
        } finally {
            // Always runs, so a thread waiting on a suspend or terminate is released on every exit
            // path.
            uploader.cancelDone();
        }

    }


    /**
     * Creates the cloud holder if it is missing, and in both cases publishes its real URI. Every
     * failure here ends in UPNoEntry with a TerminatedException, never a suspend.
     */
    private void saveHolderIfNotExist(KiiUploaderImpl uploader) throws TerminatedException {
        FileHolderInternal fileHolder = uploader.getFileHolderInternal();

        try {
            if (!fileHolder.holderExists()) {
                try {
                    fileHolder.saveHolder();
                    Uri holderUri = fileHolder.getHolderUri();
                    // The factory and the semaphore learn the real URI before the uploader does,
                    // so uploader lookups by that URI resolve to this instance.
                    KiiUploaderFactory.onRealUriGenerated(uploader, holderUri);
                    UploaderSemaphore.onRealUriGenerated(uploader, holderUri);
                    uploader.setHolderUri(holderUri);
                } catch (AppException e) {
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("Failed to create file holder.", e);
                } catch (IOException e) {
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("Failed to create file holder.", e);
                }
            } else {
                Uri holderUri = fileHolder.getHolderUri();
                KiiUploaderFactory.onRealUriGenerated(uploader, holderUri);
                UploaderSemaphore.onRealUriGenerated(uploader, holderUri);
                uploader.setHolderUri(holderUri);

            }
        } catch (InvalidHolderException e) {
            uploader.setState(new UPNoEntry());
            throw new TerminatedException("Destinated holoder does not exists in cloud", e);
        }

    }


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#suspend(com.brivelor.cloud.storage.resumabletransfer.impl
     * .KiiUploaderImpl)
     */
    @Override
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        // Cancel done should have been called through the road.
        // Just being sure to call here to make code more sure.
        uploader.cancelDone();
        // Without a running transfer there is nothing to suspend.
        throw new NoEntryException("No entry.");

    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#terminate(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl)
     */
    @Override
    public void terminate(KiiUploaderImpl uploader) throws NoEntryException {
        // Cancel done should have been called through the road.
        // Just being sure to call here to make code more sure.
        uploader.cancelDone();
        throw new NoEntryException("No entry.");
    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortGettingUploadId(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException {
        // Get upload id cannot be resumable.
        uploader.setState(new UPNoEntry());
        // Unlike the chunk and commit aborts, this path never touches the transfer store.
        throw new TerminatedException(cause);
    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortChunkUploading(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause) throws SuspendedException, TerminatedException {
        // A recoverable failure keeps the store entry so the upload can resume. Any other failure
        // removes it, unless removal itself fails.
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
        // Same rule as chunk uploading: recoverable failures suspend, others terminate after
        // removing the store entry.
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
        // Must not reach here.
        throw new IllegalStateException("Unexpected state.");
    }
}
