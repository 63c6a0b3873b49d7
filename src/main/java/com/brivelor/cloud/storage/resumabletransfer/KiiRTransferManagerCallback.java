package com.brivelor.cloud.storage.resumabletransfer;

import java.util.List;

/**
 * Callback class for KiiRTransferManager.
 */
public abstract class KiiRTransferManagerCallback implements
        KiiUploadRTransferManagerCallback<KiiRTransferManager, KiiRTransferManagerCallback>,
        KiiDownloadRTransferManagerCallback<KiiRTransferManager, KiiRTransferManagerCallback> {

    /**
     * Callback for upload list
     * @param manager the manager that listed the entries
     * @param uploads 1st parameter. List of KiiUploader which its progress is suspended. Empty list is passed if no entry exits.
     * @param exception 2nd parameter. Specifies valid exception object if error occured.
     */
    @Override
    public void listUploadEntriesCompleted(KiiRTransferManager manager, List<KiiUploader> uploads,
            Exception exception) {

    }

    /**
     * Callback for download list
     * @param manager the manager that listed the entries
     * @param downloads 1st parameter. List of KiiDownloader which its progress is suspended. Empty list is passed if no entry exits.
     * @param exception 2nd parameter. Specifies valid exception object if error occured.
     */
    @Override
    public void listDownloadEntriesCompleted(KiiRTransferManager manager,
            List<KiiDownloader> downloads, Exception exception) {

    }

}
