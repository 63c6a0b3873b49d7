package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;

/**
 * Something in the cloud that can carry a file body, such as a {@link KiiObject}.
 */
public interface FileHolder {

    /**
     * @return the URI of the holder, or null while it has not been saved.
     */
    Uri toUri();

    /**
     * Creates the holder in the cloud.
     */
    void save() throws AppException, IOException;
}
