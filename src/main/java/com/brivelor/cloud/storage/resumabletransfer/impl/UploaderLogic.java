package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Steps of one upload run: get the upload id, upload the chunks, commit. Each step reports its
 * failure to the matching abort method of the state that runs it, which throws the exception the
 * transfer ends with.
 */
public class UploaderLogic {

    /**
     * Set when the run has been suspended or terminated.
     */
    private volatile boolean cancelled = false;

    /**
     * Sends POST /body/uploads and stores the new entry.
     */
    void startUpload(KiiUploaderImpl uploader, UPState state) throws TerminatedException {
        try {
            ResumableTransferApi.startUpload(uploader);
            uploader.getTransferStore().save(uploader);
        } catch (AppException e) {
            state.abortGettingUploadId(uploader, e);
        } catch (IOException e) {
            state.abortGettingUploadId(uploader, e);
        } catch (IllegalKiiBaseObjectFormatException e) {
            state.abortGettingUploadId(uploader, e);
        } catch (StoreException e) {
            state.abortGettingUploadId(uploader, e);
        }
    }

    /**
     * Uploads the chunks from the completed offset until all are sent or the run is cancelled.
     * The progress is stored after each chunk.
     */
    void chunkUpload(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException {
        while (!uploader.hasAllChunkSent()) {
            if (cancelled()) {
                return;
            }
            if (uploader.hasFileChangeFromInitiation()) {
                state.abortChunkUploading(uploader,
                        new FileModifiedException("File has been modified since the upload started."));
                return;
            }
            long completedInBytes;
            try {
                completedInBytes = ResumableTransferApi.upload(uploader);
            } catch (AppException e) {
                state.abortChunkUploading(uploader, e);
                return;
            } catch (IOException e) {
                state.abortChunkUploading(uploader, e);
                return;
            }
            uploader.setCompletedInBytes(completedInBytes);
            // The server has the chunk, so the progress is stored even when the run has been
            // suspended meanwhile. A terminated run has dropped its entry: it is not stored again.
            if (cancelled() && uploader.cancelledByTermination()) {
                return;
            }
            try {
                uploader.getTransferStore().save(uploader);
            } catch (StoreException e) {
                state.abortChunkUploading(uploader, e);
                return;
            }
            uploader.executeProgressCallbackOnMainThread();
        }
    }

    /**
     * Sends POST /body/uploads/{uploadID}/status/committed and removes the entry. A cancelled run
     * is not committed.
     */
    void commitUpload(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException {
        if (cancelled()) {
            return;
        }
        try {
            ResumableTransferApi.commit(uploader);
            uploader.getTransferStore().remove(uploader);
        } catch (AppException e) {
            state.abortCommit(uploader, e);
        } catch (IOException e) {
            state.abortCommit(uploader, e);
        } catch (StoreException e) {
            state.abortCommit(uploader, e);
        }
    }

    /**
     * @return true when the upload on the server is still tied to the source file as it is now.
     */
    boolean resumable(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException {
        String serverHash;
        try {
            serverHash = ResumableTransferApi.getHash(uploader);
        } catch (AppException e) {
            state.abortResumableCheck(uploader, e);
            return false;
        } catch (IOException e) {
            state.abortResumableCheck(uploader, e);
            return false;
        }
        String localHash = uploader.getHashGenerator().getHash(uploader.getSourceFile());
        return localHash.equals(serverHash);
    }

    void setCancelled() {
        this.cancelled = true;
    }

    /**
     * Cancelling the run's future interrupts its thread before the state sets the flag.
     */
    private boolean cancelled() {
        if (Thread.currentThread().isInterrupted()) {
            this.cancelled = true;
        }
        return this.cancelled;
    }

    /**
     * A connection error can be retried later; a missing file, a server error or a modified file
     * can not.
     */
    boolean isRecoverble(Throwable t) {
        return (t instanceof IOException) && !(t instanceof FileNotFoundException);
    }
}
