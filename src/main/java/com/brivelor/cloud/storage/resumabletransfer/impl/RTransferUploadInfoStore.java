package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Keeps the state of uploads, so a suspended upload can be resumed. An entry is keyed by the
 * uploader's holder URI and source file path.
 */
public interface RTransferUploadInfoStore {

    /**
     * Stores the uploader's entry, or updates its progress when it is stored already.
     */
    void save(KiiUploaderImpl uploaderInternal) throws StoreException;

    /**
     * Removes the uploader's entry. Removing an entry that does not exist is not an error.
     */
    void remove(KiiUploaderImpl uploaderInternal) throws StoreException;

    /**
     * @return true when the uploader's entry is stored.
     */
    boolean isStored(KiiUploaderImpl uploaderInternal) throws StoreException;

    /**
     * @return the uploader's entry as started by its initiator, with status NOENTRY when there is
     *         none.
     */
    UploaderInfoImpl findByUploader(KiiUploaderImpl uploaderInternal) throws StoreException;
}
