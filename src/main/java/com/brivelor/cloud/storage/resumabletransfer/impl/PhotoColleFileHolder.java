/*
 * Supplies a holder URI for the photo-collection upload path without any cloud FileHolder behind
 * it. The URI is either passed in or built from the source file's file URI with the current user's
 * URI appended as a path segment. Existence checks always succeed, saving does nothing, and
 * getFileHolder returns null.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.io.IOException;

class PhotoColleFileHolder
    implements FileHolderInternal {

    String dataId = null;

    private final Uri holderUri;

    PhotoColleFileHolder(Uri holderUri) {
        if (holderUri == null) {
            throw new IllegalArgumentException("holderUri is null.");
        }
        this.holderUri = holderUri;
    }

    PhotoColleFileHolder(File sourceFile) {
        this(generateHolderUri(sourceFile));
    }

    @Override
    public Uri getHolderUri() throws InvalidHolderException {
        return holderUri;
    }

    private static Uri generateHolderUri(File sourceFile) {
        Uri.Builder builder = Uri.fromFile(sourceFile).buildUpon();
        // Adding the user gives the same file a different holder URI, and so a different uploader
        // cache key, for each user.
        builder.appendPath(KiiUser.getCurrentUser().toUri().toString());
        return builder.build();
    }

    // No-op implementations of the remaining holder operations.

    @Override
    public FileHolder getFileHolder() {
        return null;
    }

    @Override
    public boolean holderExists() throws InvalidHolderException {
        return true;
    }

    @Override
    public void saveHolder() throws AppException, IOException {
    }
}
