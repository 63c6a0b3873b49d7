package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UploadFutureExecutor {

    ExecutorService executor = null;
    /**
     * This is a no-op placeholder, replaced by each executeFuture call.
     */
    UploadFuture uploadFuture = new UploadFuture(new Callable<Void>(){

        @Override
        public Void call() throws Exception {
            return null;
        }
    });

    UploadFutureExecutor() {
    }

    public synchronized void executeFuture(UploadFuture future) {
        // A new single-thread pool is created for every execution, and the previous one is not
        // reused. It is shut down at once, so its thread ends with the task.
        executor = Executors.newFixedThreadPool(1);
        uploadFuture = future;
        executor.execute(uploadFuture);
        executor.shutdown();
    }

    public synchronized void cancelFuture() throws AlreadyDoneException {
        try {
            // Passing true interrupts a running task. False means the task already finished or was
            // cancelled.
            boolean cancel = uploadFuture.cancel(true);
            if (!cancel) {
                throw new AlreadyDoneException();
            }

        } finally {
            // This runs on both paths. The wait ends when the task has stopped, or after 2000 ms.
            try {
                // give the running upload a moment to stop
                executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    public class AlreadyDoneException extends Exception {
        private static final long serialVersionUID = 1L;
    }

}
