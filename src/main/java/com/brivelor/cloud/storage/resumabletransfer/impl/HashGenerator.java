package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;

/**
 * Makes the hash of a source file that an upload is tied to. The server refuses chunks sent with a
 * hash other than the one the upload started with.
 */
public interface HashGenerator {

    /**
     * @param file the source file.
     * @return hash of the file.
     */
    String getHash(File file);
}
