/*
 * Handles an upload whose worker future is running. A second transfer is refused, while suspend
 * and terminate cancel the running future through the uploader's executor and then set the next
 * state. If the future has already finished, both release waiters with cancelDone and report
 * NoEntryException. The abort callbacks never apply here, because UPNoEntry and UPSuspended pass
 * themselves, not this object, to the logic steps.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * Represents OnGoing state.
 * 
 * 
 * 
 */
public class UPOnGoing implements UPState {


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#transfer(com.brivelor.cloud.storage.resumabletransfer.impl
     * .KiiUploaderImpl)
     */
    @Override
    public void transfer(KiiUploaderImpl uploader) throws AlreadyStartedException {
        // UPNoEntry and UPSuspended both switch to this state before submitting their future, so
        // any start attempt while that upload runs ends here.
        throw new AlreadyStartedException("Transfer has already started.");
    }


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#suspend(com.brivelor.cloud.storage.resumabletransfer.impl
     * .KiiUploaderImpl)
     */
    @Override
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        UploadFutureExecutor uploadFutureExecutor = uploader.getUploadFutureExecutor();
        try {
            // Cancelling first stops the worker. The transfer call still waiting on the future
            // catches the cancellation and, since cancelledByTermination is not set here, treats
            // it as a suspend.
            uploadFutureExecutor.cancelFuture();
            // UPOnGoing can be suspended.
            // state change to suspended.
            uploader.setState(new UPSuspended());
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            // result has already returned.
            // uploader has been menaged by UPOnGoing.
            // UPNoEntry state. it is best to cancelled done.
            uploader.cancelDone();
            // AlreadyDoneException means the worker already returned, so there is nothing left to
            // suspend; cancelDone still runs so that no caller keeps waiting.
            throw new NoEntryException("Already done");
        }
    }


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#terminate(com.brivelor.cloud.storage.resumabletransfer.impl.
     * KiiUploaderImpl)
     */
    @Override
    public void terminate(KiiUploaderImpl uploader) throws NoEntryException, StateStoreAccessException {
        UploadFutureExecutor uploadFutureExecutor = uploader.getUploadFutureExecutor();
        try {
            uploadFutureExecutor.cancelFuture();
            // The stored entry is removed only after the cancel succeeds. Removing it means a
            // later transfer starts from scratch instead of resuming.
            uploader.getTransferStore().remove(uploader);
            // Assume it succeeded.
            uploader.setState(new UPNoEntry());
        } catch (StoreException e) {
            // The removal failed, so the entry is still stored; falling back to suspended keeps
            // the upload resumable, the same way UPNoEntry handles a StoreException.
            uploader.setState(new UPSuspended());
            throw new StateStoreAccessException("Failed to change status on database");
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            // result has already returned.
            // uploader has been menaged by UPOnGoing.
            // UPNoEntry state. it is best to cancelled done.
            uploader.cancelDone();
            // Same as in suspend: the future had already finished, so nothing is removed and the
            // state is left as the worker set it.
            throw new NoEntryException("Already done");
        }

    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortGettingUploadId(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException {
        // The logic reports a failure to the state object it was given, which is UPNoEntry or
        // UPSuspended. Reaching this state means a call was wired to the wrong state.
        throw new IllegalStateException("Unexpected state.");
    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortChunkUploading(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause) throws SuspendedException {
        throw new IllegalStateException("Unexpected state.");

    }


    /*
     * @see
     * com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortCommit(com.brivelor.cloud.storage.resumabletransfer
     * .impl.KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");

    }


    /*
     * @see com.brivelor.cloud.storage.resumabletransfer.impl.UPState#abortResumableCheck(com.brivelor.cloud.storage.resumabletransfer.impl
     * .KiiUploaderImpl, java.lang.Throwable)
     */
    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

}
