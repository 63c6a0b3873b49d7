package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * One semaphore per holder URI and source file, so only one transfer of the same file to the same
 * holder runs at a time, whichever uploader instance starts it.
 */
class UploaderSemaphore {

    private static final HashMap<String, Semaphore> semaphores = new HashMap<String, Semaphore>();

    /**
     * @return the semaphore of the uploader's holder URI and source file.
     * @throws InvalidHolderException the uploader has no holder URI.
     */
    static Semaphore getSemaphore(KiiUploaderImpl uploader) throws InvalidHolderException {
        // Read before taking the map's lock: the uploader's getters lock the uploader, which
        // callers may hold while they ask for the semaphore.
        Uri holderUri = uploader.getHolderUri();
        if (holderUri == null) {
            throw new InvalidHolderException("Uploader has no holder uri.");
        }
        String key = getKey(holderUri, uploader.getSourceFile().getAbsolutePath());
        synchronized (semaphores) {
            Semaphore semaphore = semaphores.get(key);
            if (semaphore == null) {
                semaphore = new Semaphore(1);
                semaphores.put(key, semaphore);
            }
            return semaphore;
        }
    }

    /**
     * Moves the uploader's semaphore from its dummy URI key to the real URI key, so a transfer
     * that holds it keeps holding it.
     */
    static void onRealUriGenerated(KiiUploaderImpl uploader, Uri realUri) {
        Uri holderUri = uploader.getHolderUri();
        String sourceFilePath = uploader.getSourceFile().getAbsolutePath();
        synchronized (semaphores) {
            Semaphore semaphore = semaphores.remove(getKey(holderUri, sourceFilePath));
            if (semaphore != null) {
                semaphores.put(getKey(realUri, sourceFilePath), semaphore);
            }
        }
    }

    private static String getKey(Uri holderUri, String sourceFilePath) {
        return holderUri.toString() + sourceFilePath;
    }
}
