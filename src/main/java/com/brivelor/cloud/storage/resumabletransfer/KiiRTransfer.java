package com.brivelor.cloud.storage.resumabletransfer;

import com.brivelor.cloud.storage.FileHolder;

/**
 * A resumable transfer of one file body between the device and a holder in the cloud.
 *
 */
public interface KiiRTransfer {

    /**
     * Starts or resumes the transfer and blocks until it ends.
     * @param callback receives the progress on the main thread. Can be null.
     * @throws AlreadyStartedException a transfer of the same entry is already in progress.
     * @throws SuspendedException the transfer has been suspended and can be resumed later.
     * @throws TerminatedException the transfer has ended and can not be resumed.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    void transfer(KiiRTransferProgressCallback callback) throws AlreadyStartedException,
            SuspendedException, TerminatedException, StateStoreAccessException;

    /**
     * Asynchronous version of {@link #transfer(KiiRTransferProgressCallback)}. The callback is
     * called on the main thread.
     * @param callback callback.
     */
    void transferAsync(KiiRTransferCallback callback);

    /**
     * Suspends the transfer. The stored entry is kept so the transfer can be resumed.
     * @throws NoEntryException there is no transfer to suspend.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    void suspend() throws NoEntryException, StateStoreAccessException;

    /**
     * Asynchronous version of {@link #suspend()}. The callback is called on the main thread.
     * @param callback callback.
     */
    void suspendAsync(KiiRTransferCallback callback);

    /**
     * Terminates the transfer and drops its stored entry.
     * @throws NoEntryException there is no transfer to terminate.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    void terminate() throws NoEntryException, StateStoreAccessException;

    /**
     * Asynchronous version of {@link #terminate()}. The callback is called on the main thread.
     * @param callback callback.
     */
    void terminateAsync(KiiRTransferCallback callback);

    /**
     * Gets the status and the progress of the transfer.
     * @return transfer info.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    KiiRTransferInfo info() throws StateStoreAccessException;

    /**
     * Asynchronous version of {@link #info()}. The callback is called on the main thread.
     * @param callback callback.
     */
    void infoAsync(KiiRTransferCallback callback);

    /**
     * @return the holder in the cloud that the file body belongs to.
     */
    FileHolder getFileHolder();
}
