package com.brivelor.cloud.storage.resumabletransfer;

import java.util.List;

/**
 * Receives the download entries listed by a transfer manager.
 *
 * @param <M> type of the manager.
 * @param <C> type of the callback.
 */
public interface KiiDownloadRTransferManagerCallback<M, C> {

    /**
     * Callback for download list
     * @param manager the manager that listed the entries
     * @param downloads List of KiiDownloader which its progress is suspended. Empty list is passed if no entry exits.
     * @param exception Specifies valid exception object if error occured.
     */
    void listDownloadEntriesCompleted(M manager, List<KiiDownloader> downloads, Exception exception);
}
