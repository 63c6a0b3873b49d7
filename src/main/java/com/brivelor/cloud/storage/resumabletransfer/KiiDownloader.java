package com.brivelor.cloud.storage.resumabletransfer;

import java.io.File;

/**
 * Downloads the body of a holder in the cloud to a file, resumably.
 *
 */
public abstract class KiiDownloader implements KiiRTransfer {

    /**
     * @return the file the body is written to.
     */
    public abstract File getDestFile();
}
