package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The task of one upload run, cancelled to suspend or terminate it.
 */
public class UploadFuture extends FutureTask<Void> {

    public UploadFuture(Callable<Void> callable) {
        super(callable);
    }
}
