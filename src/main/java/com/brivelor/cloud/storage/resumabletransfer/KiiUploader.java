package com.brivelor.cloud.storage.resumabletransfer;

import java.io.File;

/**
 * Uploads a file to the body of a holder in the cloud, resumably.
 *
 */
public abstract class KiiUploader implements KiiRTransfer {

    /**
     * @return the file to upload.
     */
    public abstract File getSourceFile();
}
