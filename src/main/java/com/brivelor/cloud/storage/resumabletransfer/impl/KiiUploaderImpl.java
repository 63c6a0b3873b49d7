/*
 * Drives one resumable upload of a local file into a file holder, delegating each phase to a state
 * object (UPState) that this class creates, keeps and restores from the persisted entry.
 * doTransfer blocks concurrent runs with a per-holder semaphore from UploaderSemaphore, derives
 * the first state from the stored entry, refuses a source file whose path, size or modification
 * time differ from that entry, and then hands control to state.transfer. Suspend and terminate
 * first take the cancel semaphore, resolve a missing state from the store, and dispatch to the
 * state. Every blocking operation has an async twin that runs it on a new thread and posts onStart
 * and a completion callback to the main looper.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferProgressCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.analytics.impl.Log;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class KiiUploaderImpl
        extends KiiUploader {

    /**
     * 0x80000 bytes is 512 KiB; it is only the starting value of chunkSize, which setChunkSize can
     * replace.
     */
    static final int DEFAULT_CHUNK_SIZE = 0x80000; // 512KB

    /**
     * Main-looper handler through which every user callback is posted.
     */
    private Handler mainHandler;

    /**
     * Context.
     */
    private Context context; // as Application Context

    /**
     * File holder object.
     */
    private FileHolderInternal fileHolderInternal;

    /**
     * Source file to upload.
     */
    private File sourceFile;

    /**
     * identification for server resource occupied by the upload.
     */
    private String uploadId;

    /**
     * Logics for each Kii Cloud.
     */
    private UploaderLogic logic;
    /**
     * Kept so doTransfer can build a logic object on each run; getLogic returns null before the
     * first run.
     */
    private UploaderLogicFactory<? extends UploaderLogic> logicFactory;
    /**
     * Handler for state persistence.
     */
    private RTransferUploadInfoStore transferStore;
    /**
     * List management of Future to abort uploading.
     */
    private UploadFutureExecutor uploadFutureManager;

    /**
     * Progress callback.
     */
    private KiiRTransferProgressCallback prgCallback;

    /**
     * The results callback.
     */
    private KiiRTransferCallback callback;

    /**
     * State for suspending/canceling the uploading.
     */
    private boolean cancelByTermination = false;
    /**
     * Null until doTransfer, doSuspend or doTerminate resolves it from the store; read and written
     * only through the synchronized accessors.
     */
    private UPState state;

    /**
     * The semaphore for synchronizing the cancellation.
     */
    private Semaphore cancelSemaphore;

    /**
     * URI of the user who was current when this uploader was built, not of the user at transfer
     * time.
     */
    private Uri initiatorUri;
    /**
     * Uri for each KiiUploaderImpl instance.
     * If Holder Uri is Real Uri, this value is same as holderUri.
     * otherwise If Holder Uri is Dummy Uri, this value is Dummy Uri.
     */
    private Uri holderUri;
    /**
     * Key String to manage instances.
     */
    private String key;
    /**
     * Counter to display progress of uploading.
     */
    private long completedInBytes;
    /**
     * Expected byte count; it is taken from the file at construction, refreshed on a first run or
     * a detected change, and hasAllChunkSent compares progress against it.
     */
    private long totalInBytes;
    /**
     * Baseline timestamp for hasFileChangeFromInitiation; it is refreshed together with
     * totalInBytes on a first run.
     */
    private long sourceLastModified;
    private HashGenerator hashGenerator;
    /**
     * Bytes per chunk, starting at DEFAULT_CHUNK_SIZE.
     */
    private int chunkSize;

    public KiiUploaderImpl(
            Context context,
            FileHolderInternal fileHolder, File sourceFile,
            UploaderLogicFactory<? extends UploaderLogic> logicFactory,
            RTransferUploadInfoStore transferStore,
            HashGenerator hashGenerator) {

        // make sure that context is set.
        this.context = context.getApplicationContext();

        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single permit, taken by startCancel and returned by cancelDone.
        this.cancelSemaphore = new Semaphore(1);
        this.uploadFutureManager = new UploadFutureExecutor();

        this.fileHolderInternal = fileHolder;

        this.sourceFile = sourceFile;
        // Size and timestamp captured here are the baseline that hasFileChangeFromInitiation
        // checks against.
        this.totalInBytes = sourceFile.length();
        this.sourceLastModified = sourceFile.lastModified();

        this.hashGenerator = hashGenerator;
        this.chunkSize = DEFAULT_CHUNK_SIZE;

        KiiUser currentUser = KiiUser.getCurrentUser();
        // Resolved once, so later changes of the current user do not alter this uploader's
        // initiator.
        this.initiatorUri = RTransferCommonLogic.initiatorUri(currentUser);

        this.logic = null; // Lazy initialization
        this.logicFactory = logicFactory;

        this.transferStore = transferStore;
    }

    Uri getInitiatorUri() {
        return this.initiatorUri;
    }

    /* package */synchronized void setState(UPState state) {
        // Reset progress when going back to no entry.
        if (state instanceof UPNoEntry) {
            setCompletedInBytes(0); // 0 byte uploaded
        }
        this.state = state;
    }

    /* package */synchronized UPState getState() {
        return this.state;
    }

    /* package */String getUploadId() {
        return this.uploadId;
    }

    /* package */void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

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

    /* package */KiiRTransferCallback getCallback() {
        return this.callback;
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

    /* package */synchronized UploadFutureExecutor getUploadFutureExecutor() {
        return this.uploadFutureManager;
    }

    @Override
    public File getSourceFile() {
        return sourceFile;
    }

    @Override
    public FileHolder getFileHolder() {
        // Delegates to the holder wrapper, which may return null, as PhotoColleFileHolder does.
        return fileHolderInternal.getFileHolder();
    }

    FileHolderInternal getFileHolderInternal() {
        return fileHolderInternal;
    }

    @Override
    public void transfer(final KiiRTransferProgressCallback callback)
            throws AlreadyStartedException, SuspendedException,
            TerminatedException, StateStoreAccessException {

        // Runs on the caller's thread and blocks until the state's transfer returns or throws.
        doTransfer(callback);
    }

    @Override
    public void transferAsync(final KiiRTransferCallback callback) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // Posted before doTransfer starts, so on the main thread onStart always runs ahead
                // of the completion callback posted later through the same handler.
                KiiUploaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                // Stored so that getCallback can reach it; a null callback is allowed, and each
                // notification checks for it.
                KiiUploaderImpl.this.callback = callback;
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try {
                    doTransfer(callback);
                } catch(Exception e) {
                    // Any exception, unchecked ones included, is captured, so the completion
                    // callback is still posted.
                    ex.set(e);
                }
                KiiUploaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onTransferCompleted(KiiUploaderImpl.this, ex.get());
                        }
                    }
                });
            }

        };
        // Each async call gets its own thread; several can run against the same uploader at once.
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
                KiiUploaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try {
                    doSuspend();
                } catch (Exception e) {
                    ex.set(e);
                }
                KiiUploaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onSuspendCompleted(KiiUploaderImpl.this, ex.get());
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
                KiiUploaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                try {
                    doTerminate();
                } catch (Exception e) {
                    ex.set(e);
                }
                KiiUploaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onTerminateCompleted(KiiUploaderImpl.this, ex.get());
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
            // Returns whatever entry the store holds for this uploader.
            return getTransferStore().findByUploader(this);
        } catch (StoreException ex) {
            throw new StateStoreAccessException("Failed to access storage");
        }
    }

    @Override
    public void infoAsync(final KiiRTransferCallback callback) {
        // Unlike the other async methods, a callback is required here, because the info has no
        // other way back to the caller.
        if(callback == null) {
            throw new IllegalArgumentException("Can't get the result without callback.");
        }
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                KiiUploaderImpl.this.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> ex = new AtomicReference<Exception>();
                final AtomicReference<KiiRTransferInfo> infoRef = new AtomicReference<KiiRTransferInfo>();
                try {
                    // Only StateStoreAccessException is captured; anything else ends the worker
                    // thread without a completion callback.
                    infoRef.set(info());
                } catch(StateStoreAccessException e) {
                    ex.set(e);
                }
                KiiUploaderImpl.this.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onInfoCompleted(KiiUploaderImpl.this, infoRef.get(), ex.get());
                        }
                    }
                });
            }

        };
        new Thread(runner).start();
    }

    /*
     * Following is implementation of transferring the file.
     */
    private void doTransfer(final KiiRTransferProgressCallback progressCallback)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException, StateStoreAccessException {
        // semaphore stays null if the file check throws first; jobExecuted keeps the finally block
        // from touching it in that case.
        Semaphore semaphore = null;
        boolean jobExecuted = false;
        try {
            // A missing source file ends the call before any lock or store access.
            if(!getSourceFile().exists()) {
                throw new TerminatedException("File does not exist.");
            }
            // make sure no 2 threads are not running this method.
            UploaderInfoImpl info;
            // Fetching the semaphore and the stored entry and attempting the acquire happen under
            // this object's lock, so concurrent calls on this instance do not interleave between
            // them.
            synchronized (this) {
                semaphore = UploaderSemaphore.getSemaphore(this);
                info = getTransferStore().findByUploader(this);

                Log.v("UploaderImpl", "sem acquire: " + semaphore.hashCode());
                // Non-blocking: a second concurrent transfer fails at once with
                // AlreadyStartedException instead of waiting its turn.
                if(semaphore.tryAcquire() == false) {
                    throw new AlreadyStartedException("Transfer already started from another thread.");
                }
            }

            // From here on, every exit, normal or thrown, passes through the release in finally.
            jobExecuted = true;

            setProgressCallback(progressCallback);

            // A reused instance keeps its state from an earlier call, so the stored status decides
            // the state only on the first run.
            UPState state = getState();

            Log.v("UploaderImpl", state == null ? "null" : state.getClass().getName());

            if(state == null) {
                state = determinStateFromInfo(info);
                setState(state);
                // A suspended entry brings back its server upload id and the bytes already sent,
                // so progress continues from the stored count instead of zero.
                if (state instanceof UPSuspended) {
                    setUploadId(info.getUploadId());
                    setCompletedInBytes(info.getCompletedSizeInBytes());
                }
            }
            File currentSourceFile = getSourceFile();
            if (!(state instanceof UPNoEntry)) { // Not first execution
                // A path, length or timestamp differing from the stored entry makes the partial
                // upload unusable; the entry is removed and the state reset before throwing, so
                // the next transfer starts as a new upload.
                if(hasFileChangedFromStoredInfo(info)) {
                    // Terminate this uploader since we can't upload the file.
                    setTotalInBytes(currentSourceFile.length());
                    getTransferStore().remove(this);
                    setState(new UPNoEntry());
                    throw new TerminatedException("File body has been changed.");
                }
            }
            if(state instanceof UPNoEntry) { // First execution
                // A new upload re-reads size and timestamp, because the file may have changed
                // since construction.
                setTotalInBytes(currentSourceFile.length());
                this.sourceLastModified = currentSourceFile.lastModified();
            }
            // Created here rather than in the constructor, so each run gets a fresh logic object
            // from the factory.
            this.logic = logicFactory.newLogic();
            state.transfer(this);

        } catch(StoreException ex) {
            throw new StateStoreAccessException("Failed to access storage");
        } catch(InvalidHolderException ex) {
            // A holder that no longer exists ends the upload as terminated, with the cause kept.
            throw new TerminatedException("Holder is not exists in the cloud.", ex);
        } finally {
            // Release only a permit that this call acquired.
            if(jobExecuted) {
                Log.v("UploaderImpl", "sem release");
                semaphore.release();
            }
        }
    }

    private UPState determinStateFromInfo(UploaderInfoImpl info)
            throws StoreException {
        // Any status other than NOENTRY or ONGOING, a null status included, maps to UPSuspended.
        if (info.status == KiiRTransferStatus.NOENTRY) {
            return new UPNoEntry();
        } else if (info.status == KiiRTransferStatus.ONGOING) {
            return new UPOnGoing();
        } else {
            return new UPSuspended();
        }
    }

    private boolean hasFileChangedFromStoredInfo(UploaderInfoImpl info) {
        // Returns at the first difference; for example, a file appended to after suspension keeps
        // its path but fails the length check.
        if(!sourceFile.getAbsolutePath().equals(info.getSourceFilePath())) {
            return true;
        }

        if(sourceFile.length() != info.getTotalSizeInBytes()) {
            return true;
        }

        if(sourceFile.lastModified() != info.getFileModifiedTime()) {
            return true;
        }

        return false;
    }

    /*
     * Following is implementation of suspending / cancelling the uploading.
     * Both methods lock the cancel semaphore before changing the state.
     */
    private void doSuspend() throws StateStoreAccessException, NoEntryException {
        try {
            // Waits up to 5 seconds for the cancel permit and records this request as a suspend,
            // not a termination.
            startCancel(false);
        } catch(InterruptedException ex) {
            throw new RuntimeException("Unexpected error", ex);
        }
        UPState currentState = getState();

        // With no state yet, a stored entry is treated as a paused upload and its absence as no
        // upload at all.
        if (currentState == null) {
            try {
                // Lazy evaluation.
                if(getTransferStore().isStored(this)) { // entry exists in the persistence
                    currentState = new UPSuspended();
                } else { // No entry
                    currentState =  new UPNoEntry();
                }
            } catch(StoreException ex) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            setState(currentState);
        }
        currentState.suspend(this);
    }

    private void doTerminate() throws StateStoreAccessException, NoEntryException {
        try {
            // Marks the request as a termination, which cancelledByTermination reports to the code
            // handling the cancel.
            startCancel(true);
        } catch(InterruptedException ex) {
            throw new RuntimeException("Unexpected error", ex);
        }

        UPState currentState = getState();
        if (currentState == null) {
            try {
                // Lazy evaluation.
                if(getTransferStore().isStored(this)) { // entry exists in the persistence
                    currentState = new UPSuspended();
                } else { // No entry
                    currentState =  new UPNoEntry();
                }
            } catch(StoreException ex) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            setState(currentState);
        }
        currentState.terminate(this);
        // Reached only if the state's terminate returns normally; progress then reads zero bytes
        // done.
        this.completedInBytes = 0;
    }

    void executeProgressCallbackOnMainThread() {
        // Values are copied now, so the main-thread callback reports the progress at posting time,
        // not at run time.
        final long completdInBytes = this.getCompletedInBytes();
        final long totalInBytes = this.getTotalInBytes();
        final KiiRTransferProgressCallback pCallback = this.getProgressCallback();
        if(pCallback != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    pCallback.onProgress(KiiUploaderImpl.this, completdInBytes, totalInBytes);
                }
            });
        }
    }

    boolean hasAllChunkSent() {
        // Uses >= rather than ==, so a count beyond the total, such as 600 of 512 bytes, still
        // counts as finished.
        return getCompletedInBytes() >= getTotalInBytes();
    }

    Context getContext() {
        return this.context;
    }

    HashGenerator getHashGenerator() {
        return hashGenerator;
    }

    synchronized boolean doingTransfer() {
        try {
            // Probes the per-holder semaphore: if a permit is free, no transfer holds it, so it is
            // returned at once and false is reported.
            if(UploaderSemaphore.getSemaphore(this).tryAcquire()) {
                UploaderSemaphore.getSemaphore(this).release();
                return false;
            }
        } catch(InvalidHolderException ex) {
            // Semaphore never be acquired
            throw new IllegalStateException("Holder is not exist in the cloud", ex);
        }
        return true;
    }
    void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }
    int getChunkSize() {
        return this.chunkSize;
    }
    /**
     * Cancel the upload.
     * This method also disables the upload thread.
     */
    void startCancel(boolean cancelByTermination) throws InterruptedException {
        this.cancelSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        // Written after the wait, so cancelledByTermination reflects the latest suspend or
        // terminate request.
        this.cancelByTermination = cancelByTermination;
    }

    /**
     * Release the lock for upload thread.
     * After calling this method, uploading is restarted immediately.
     */
    void cancelDone() {
        this.cancelSemaphore.release();
    }

    boolean cancelledByTermination() {
        return cancelByTermination;
    }

    boolean hasFileChangeFromInitiation() {
        // Compares against the size and time captured at construction or at a first run; for
        // example, a 1000-byte file grown to 1200 bytes returns true even if its timestamp is
        // unchanged.
        long initialTotal = this.totalInBytes;
        long initialLastModified = this.sourceLastModified;
        long currentTotal = sourceFile.length();
        long currentLastModified = sourceFile.lastModified();

        return (initialTotal != currentTotal) || (initialLastModified != currentLastModified);
    }

    synchronized Uri getHolderUri() {
        return holderUri;
    }
    synchronized void setHolderUri(Uri holderUri) {
        this.holderUri = holderUri;
    }
    /**
     * KiiUploaderFactory caches this instance under the key and replaces it when a real holder URI
     * is generated.
     */
    void setKey(String key) {
        this.key = key;
    }
    UploaderLogic getLogic() {
        return this.logic;
    }

    RTransferUploadInfoStore getTransferStore() {
        return transferStore;
    }

}
