/*
 * Resumable download of a holder's body into a local file, whose work is delegated to the current
 * DNState. Each public operation (transfer, suspend, terminate, info) has a blocking form and an
 * async form; the async form runs the blocking one on a new thread and posts onStart and then a
 * completion callback to the main thread. doTransfer holds the single transfer permit while the
 * state runs the download, and doSuspend and doTerminate first take the cancel semaphore and
 * record whether the cancel is a termination. When no state is set yet, it is derived from the
 * persisted entry. The progress fields (completed, total, ETag) are shared with the download
 * logic, which updates them chunk by chunk and reports them through
 * executeProgressCallbackOnMainThread.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.analytics.impl.Log;
import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferProgressCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Resumable download of one holder's body into one file, driven by a DNState state machine. A
 * per-downloader semaphore lets only one transfer run at a time.
 */
public final class KiiDownloaderImpl
        extends KiiDownloader {

    /**
     * 0x80000 = 524288 bytes.
     */
    static final int DEFAULT_CHUNK_SIZE = 0x80000; // 512KB

    /**
     * Bound to the main looper, so every callback posted through it runs on the main thread in the
     * order it was posted.
     */
    private Handler mainHandler;

    /**
     * Context.
     */
    private Context context; // as Application Context

    /**
     * File holder whose body is downloaded.
     */
    private FileHolder fileHolder;

    /**
     * Destination file of the download.
     */
    private File destFile;

    /**
     * ETag of the body the downloaded chunks came from.
     */
    private String etag;

    /**
     * Handler for state persistence.
     */
    private KiiCloudRTransferInfoStore transferStore;

    /**
     * Runs the download task and cancels it.
     */
    private DownloadFutureExecutor downloadFutureExecutor;

    /**
     * Progress callback.
     */
    private KiiRTransferProgressCallback prgCallback;

    /**
     * State for suspending/canceling the downloading.
     */
    private boolean cancelByTermination = false;
    /**
     * Null until the first transfer, suspend or terminate on this instance; it is read and written
     * only through the synchronized getState and setState.
     */
    private DNState state;

    /**
     * The semaphore for synchronizing the cancellation.
     */
    private Semaphore cancelSemaphore;

    /**
     * One permit: held while a transfer runs.
     */
    private Semaphore transferSemaphore;

    private Uri initiatorUri;

    /**
     * Counter to display progress of downloading.
     */
    private long completedInBytes;
    /**
     * Body length from the HEAD request, or restored from a suspended entry; the chunk loop runs
     * while completedInBytes is below it.
     */
    private long totalInBytes;

    /**
     * A null context throws NullPointerException on the first statement, before any other field is
     * set.
     */
    public KiiDownloaderImpl(Context context, FileHolder fileHolder, File destFile) {

        // make sure that context is set.
        this.context = context.getApplicationContext();

        // Looper.getMainLooper is used instead of the calling thread's looper, so the downloader
        // can be built on a thread that has no looper.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // One permit, taken by startCancel and given back by cancelDone.
        this.cancelSemaphore = new Semaphore(1);
        // One permit: doTransfer takes it without waiting, and doingTransfer probes it.
        this.transferSemaphore = new Semaphore(1);
        this.downloadFutureExecutor = new DownloadFutureExecutor();

        this.fileHolder = fileHolder;
        this.destFile = destFile;

        // The initiator is fixed to the user logged in when the downloader was built.
        this.initiatorUri = RTransferCommonLogic.initiatorUri(KiiUser.getCurrentUser());

        // The store instance is shared by every downloader built in the process.
        this.transferStore = KiiCloudRTransferInfoStore.getInstance();
    }

    Uri getInitiatorUri() {
        return this.initiatorUri;
    }

    /* package */synchronized void setState(DNState state) {
        // Any move to DNNoEntry clears the progress and the ETag, so a later transfer cannot
        // resume from chunks of an earlier body.
        if (state instanceof DNNoEntry) {
            // Going back to no entry starts the next download from scratch.
            setCompletedInBytes(0);
            setEtag(null);
        }
        this.state = state;
    }

    /* package */synchronized DNState getState() {
        return this.state;
    }

    /* package */String getEtag() {
        return this.etag;
    }

    /* package */void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Runnables posted by one thread run in posting order, so for one async call onStart always
     * runs before the completion callback.
     */
    private void postToMainThread(Runnable r) {
        getMainHandler().post(r);
    }

    private synchronized Handler getMainHandler() {
        return mainHandler;
    }

    /* package */void setProgressCallback(KiiRTransferProgressCallback callback) {
        this.prgCallback = callback;
    }

    /* package */KiiRTransferProgressCallback getProgressCallback() {
        return this.prgCallback;
    }

    /* package */long getCompletedInBytes() {
        return this.completedInBytes;
    }

    /* package */long getTotalInBytes() {
        return this.totalInBytes;
    }

    /* package */void setCompletedInBytes(long completedInBytes) {
        this.completedInBytes = completedInBytes;
    }

    /* package */void setTotalInBytes(long totalInBytes) {
        this.totalInBytes = totalInBytes;
    }

    /* package */synchronized DownloadFutureExecutor getDownloadFutureExecutor() {
        return this.downloadFutureExecutor;
    }

    @Override
    public File getDestFile() {
        return destFile;
    }

    @Override
    public FileHolder getFileHolder() {
        return fileHolder;
    }

    /**
     * Blocks the calling thread until the state returns, and throws AlreadyStartedException at
     * once when another transfer holds the permit.
     */
    @Override
    public void transfer(final KiiRTransferProgressCallback callback)
            throws AlreadyStartedException, SuspendedException,
            TerminatedException, StateStoreAccessException {

        doTransfer(callback);
    }

    @Override
    public void transferAsync(final KiiRTransferCallback callback) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                // The worker's exception reaches the main-thread runnable through this holder,
                // because a captured local must be effectively final; it stays null on success.
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try {
                    // The KiiRTransferCallback is passed as the progress callback, so onProgress
                    // calls reach the same object.
                    doTransfer(callback);
                } catch(Exception e) {
                    ex.set(e);
                }
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onTransferCompleted(KiiDownloaderImpl.this, ex.get());
                        }
                    }
                });
            }

        };
        // Each async call starts its own thread; two concurrent transferAsync calls race for the
        // permit, and the loser completes with AlreadyStartedException.
        new Thread(runner).start();
    }

    @Override
    public void suspend() throws NoEntryException, StateStoreAccessException {
        doSuspend();
    }

    @Override
    public void suspendAsync(final KiiRTransferCallback callback) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try {
                    // Suspend exceptions are not thrown to the caller but passed to
                    // onSuspendCompleted.
                    doSuspend();
                } catch (Exception e) {
                    ex.set(e);
                }
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onSuspendCompleted(KiiDownloaderImpl.this, ex.get());
                        }
                    }
                });
            }

        };
        new Thread(runner).start();
    }

    @Override
    public void terminate() throws NoEntryException, StateStoreAccessException {
        doTerminate();
    }

    @Override
    public void terminateAsync(final KiiRTransferCallback callback) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try {
                    doTerminate();
                } catch (Exception e) {
                    ex.set(e);
                }
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onTerminateCompleted(KiiDownloaderImpl.this, ex.get());
                        }
                    }
                });
            }

        };
        new Thread(runner).start();
    }

    @Override
    public KiiRTransferInfo info() throws StateStoreAccessException {
        try {
            return getTransferStore().findByDownloader(this);
        } catch (StoreException ex) {
            throw new StateStoreAccessException("Failed to access storage");
        }
    }

    @Override
    public void infoAsync(final KiiRTransferCallback callback) {
        // Without a callback the info result could not reach anyone, so a null callback is
        // rejected on the calling thread.
        if(callback == null) {
            throw new IllegalArgumentException("Can't get the result without callback.");
        }
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                final AtomicReference<KiiRTransferInfo> infoRef = new AtomicReference<KiiRTransferInfo>();
                try {
                    // Only StateStoreAccessException is handed to onInfoCompleted; on success the
                    // exception argument is null.
                    infoRef.set(info());
                } catch(StateStoreAccessException e) {
                    ex.set(e);
                }
                KiiDownloaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onInfoCompleted(KiiDownloaderImpl.this, infoRef.get(), ex.get());
                        }
                    }
                });
            }

        };
        new Thread(runner).start();
    }

    /*
     * Following is implementation of transferring the body.
     */
    private void doTransfer(final KiiRTransferProgressCallback progressCallback)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException, StateStoreAccessException {
        // Set only after the permit is acquired, so a call that fails the tryAcquire or the store
        // lookup leaves another call's permit held.
        boolean jobExecuted = false;
        try {
            UploaderInfoImpl info;
            // The store lookup comes before the permit is taken, so doingTransfer does not count
            // this call.
            synchronized (this) {
                info = getTransferStore().findByDownloader(this);

                Log.v("DownloaderImpl", "sem acquire: " + transferSemaphore.hashCode());
                // tryAcquire does not wait, so a second concurrent transfer fails immediately
                // instead of queueing.
                if(transferSemaphore.tryAcquire() == false) {
                    throw new AlreadyStartedException("Transfer already started from another thread.");
                }
            }

            jobExecuted = true;

            setProgressCallback(progressCallback);

            DNState state = getState();

            Log.v("DownloaderImpl", state == null ? "null" : state.getClass().getName());

            // State is null on the first use of this instance, and it is then derived from the
            // persisted entry. A suspended entry also restores the progress and the body's ETag.
            if(state == null) {
                // Only the first transfer on an instance reads the stored status; later calls keep
                // whatever state the previous run left.
                state = determinStateFromInfo(info);
                setState(state);
                if (state instanceof DNSuspended) {
                    setCompletedInBytes(info.getCompletedSizeInBytes());
                    setTotalInBytes(info.getTotalSizeInBytes());
                    // A download entry keeps the body's ETag where an upload keeps its upload id.
                    setEtag(info.getUploadId());
                }
            }
            // The permit stays held until the state's transfer returns or throws, which keeps
            // suspend and terminate able to see through doingTransfer that a transfer runs.
            state.transfer(this);

        } catch(StoreException ex) {
            throw new StateStoreAccessException("Failed to access storage");
        } finally {
            // Release only a permit that this call acquired.
            if(jobExecuted) {
                Log.v("DownloaderImpl", "sem release");
                transferSemaphore.release();
            }
        }
    }

    /**
     * NOENTRY maps to DNNoEntry, ONGOING to DNOnGoing, and every other status, such as a suspended
     * one, to DNSuspended.
     */
    private DNState determinStateFromInfo(UploaderInfoImpl info) {
        if (info.status == KiiRTransferStatus.NOENTRY) {
            return new DNNoEntry();
        } else if (info.status == KiiRTransferStatus.ONGOING) {
            return new DNOnGoing();
        } else {
            return new DNSuspended();
        }
    }

    /*
     * Following is implementation of suspending / cancelling the downloading.
     * Both methods lock the cancel semaphore before changing the state.
     */
    private void doSuspend() throws StateStoreAccessException, NoEntryException {
        try {
            // False marks a suspend; the state can read it through cancelledByTermination.
            startCancel(false);
        } catch(InterruptedException ex) {
            // The interrupt is turned into an unchecked exception, since suspend declares only
            // store and no-entry failures.
            throw new RuntimeException("Unexpected error", ex);
        }
        DNState currentState = getState();

        // Null when no transfer has run on this instance; then only the presence of a stored entry
        // decides the state.
        if (currentState == null) {
            currentState = determineStateFromStore();
            setState(currentState);
        }
        currentState.suspend(this);
    }

    private void doTerminate() throws StateStoreAccessException, NoEntryException {
        try {
            startCancel(true);
        } catch(InterruptedException ex) {
            throw new RuntimeException("Unexpected error", ex);
        }

        DNState currentState = getState();
        if (currentState == null) {
            currentState = determineStateFromStore();
            setState(currentState);
        }
        currentState.terminate(this);
        // The counter is written directly after the state's terminate returns; the ETag is not
        // touched here.
        this.completedInBytes = 0;
    }

    /**
     * Lazy evaluation: a stored entry means suspended, otherwise there is no entry.
     */
    private DNState determineStateFromStore() throws StateStoreAccessException {
        try {
            // A stored entry is taken as suspended even if it was saved as ongoing, since no
            // transfer runs on this instance.
            if(getTransferStore().isStored(this)) { // entry exists in the persistence
                return new DNSuspended();
            } else { // No entry
                return new DNNoEntry();
            }
        } catch(StoreException ex) {
            throw new StateStoreAccessException("Failed to access storage");
        }
    }

    void executeProgressCallbackOnMainThread() {
        // The values are copied on the calling thread before posting, so the callback shows this
        // chunk's progress even if later chunks change the fields before it runs.
        final long completdInBytes = this.getCompletedInBytes();
        final long totalInBytes = this.getTotalInBytes();
        final KiiRTransferProgressCallback pCallback = this.getProgressCallback();
        // With no progress callback nothing is posted.
        if(pCallback != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    pCallback.onProgress(KiiDownloaderImpl.this, completdInBytes, totalInBytes);
                }
            });
        }
    }

    Context getContext() {
        return this.context;
    }

    /**
     * Reports true while another call holds the transfer permit: a successful probe gives the
     * permit back at once and answers false. It synchronizes on this, like doTransfer's
     * lookup-and-acquire block, so the probe cannot interleave with that block.
     */
    synchronized boolean doingTransfer() {
        if(transferSemaphore.tryAcquire()) {
            transferSemaphore.release();
            return false;
        }
        return true;
    }

    /**
     * 524288 bytes per chunk for every downloader.
     */
    int getChunkSize() {
        return DEFAULT_CHUNK_SIZE;
    }

    /**
     * Cancel the download.
     * This method also disables the download thread.
     */
    void startCancel(boolean cancelByTermination) throws InterruptedException {
        // When no permit comes within 5000 ms the call goes on anyway, because the boolean result
        // is not checked.
        this.cancelSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        this.cancelByTermination = cancelByTermination;
    }

    /**
     * Release the lock for download thread.
     */
    void cancelDone() {
        // Gives back the permit so the next startCancel gets it without waiting.
        this.cancelSemaphore.release();
    }

    /**
     * True after terminate and false after suspend, as set by the last startCancel.
     */
    boolean cancelledByTermination() {
        return cancelByTermination;
    }

    /**
     * Reads the holder's URI on each call instead of keeping a copy.
     */
    Uri getHolderUri() {
        return fileHolder.toUri();
    }

    KiiCloudRTransferInfoStore getTransferStore() {
        return transferStore;
    }

}
