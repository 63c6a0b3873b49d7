package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The task of one download, run by DownloadFutureExecutor and cancelled by suspend or terminate.
 */
public class DownloadFuture extends FutureTask<Void> {

    public DownloadFuture(Callable<Void> callable) {
        super(callable);
    }
}
