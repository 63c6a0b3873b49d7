package com.brivelor.cloud.storage.resumabletransfer;

import java.util.List;

/**
 * Receives the upload entries listed by a transfer manager.
 *
 * @param <M> type of the manager.
 * @param <C> type of the callback.
 */
public interface KiiUploadRTransferManagerCallback<M, C> {

    /**
     * Callback for upload list
     * @param manager the manager that listed the entries
     * @param uploads List of KiiUploader which its progress is suspended. Empty list is passed if no entry exits.
     * @param exception Specifies valid exception object if error occured.
     */
    void listUploadEntriesCompleted(M manager, List<KiiUploader> uploads, Exception exception);
}
