package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.IOException;

/**
 * A holder of the cloud, such as a KiiObject. It exists in the cloud once it has a URI.
 */
class KiiCloudFileHolder
    implements FileHolderInternal {

    private final FileHolder holder;

    KiiCloudFileHolder(FileHolder holder) {
        this.holder = holder;
    }

    @Override
    public Uri getHolderUri() throws InvalidHolderException {
        return holder.toUri();
    }

    @Override
    public FileHolder getFileHolder() {
        return holder;
    }

    @Override
    public boolean holderExists() throws InvalidHolderException {
        return getHolderUri() != null;
    }

    @Override
    public void saveHolder() throws AppException, IOException {
        holder.save();
    }
}
