package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.IOException;

/**
 * The holder an uploader uploads to, as the uploader sees it.
 */
public interface FileHolderInternal {

    /**
     * @return URI of the holder, or null while the holder is not saved.
     * @throws InvalidHolderException the holder is not valid.
     */
    Uri getHolderUri() throws InvalidHolderException;

    /**
     * @return the holder given by the application, or null when there is none.
     */
    FileHolder getFileHolder();

    /**
     * @return true when the holder exists in the cloud.
     * @throws InvalidHolderException the holder is not valid.
     */
    boolean holderExists() throws InvalidHolderException;

    /**
     * Creates the holder in the cloud.
     */
    void saveHolder() throws AppException, IOException;
}
