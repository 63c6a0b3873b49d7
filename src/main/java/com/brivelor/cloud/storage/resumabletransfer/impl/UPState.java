package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * A state of an uploader. UploaderLogic reports the failures of each step to the abort method of
 * the state that started the step.
 */
public interface UPState {

    /**
     * Starts or resumes the upload and blocks until it ends.
     */
    void transfer(KiiUploaderImpl uploader) throws TerminatedException, SuspendedException,
            AlreadyStartedException;

    /**
     * Suspends the upload, keeping its stored entry.
     */
    void suspend(KiiUploaderImpl uploader) throws NoEntryException;

    /**
     * Terminates the upload, dropping its stored entry.
     */
    void terminate(KiiUploaderImpl uploader) throws NoEntryException, StateStoreAccessException;

    /**
     * Getting the upload id has failed.
     */
    void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException;

    /**
     * Uploading a chunk has failed.
     */
    void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException;

    /**
     * Committing the upload has failed.
     */
    void abortCommit(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException;

    /**
     * Checking whether the upload can be resumed has failed.
     */
    void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException;
}
