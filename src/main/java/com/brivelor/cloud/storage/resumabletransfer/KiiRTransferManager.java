package com.brivelor.cloud.storage.resumabletransfer;

import android.content.Context;

import com.brivelor.cloud.storage.KiiBaseBucket;
import com.brivelor.cloud.storage.KiiUser;

import java.util.List;

/**
 * Lists the suspended transfers of one bucket, so they can be resumed or terminated.
 *
 */
public abstract class KiiRTransferManager {

    /**
     * @return the bucket whose transfers are listed.
     */
    public abstract KiiBaseBucket getBucket();

    /**
     * Lists the upload entries started by the current user.
     * @param context context.
     * @return List of KiiUploader. Empty list if no entry exists.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    public abstract List<KiiUploader> listUploadEntries(Context context)
            throws StateStoreAccessException;

    /**
     * Lists the upload entries started by the given user.
     * @param context context.
     * @param initiator the user who started the uploads. Null for the anonymous user.
     * @return List of KiiUploader. Empty list if no entry exists.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    public abstract List<KiiUploader> listUploadEntries(Context context, KiiUser initiator)
            throws StateStoreAccessException;

    /**
     * Asynchronous version of {@link #listUploadEntries(Context)}. The callback is called on the
     * main thread.
     * @param context context.
     * @param callback callback.
     */
    public abstract void listUploadEntries(Context context, KiiRTransferManagerCallback callback);

    /**
     * Asynchronous version of {@link #listUploadEntries(Context, KiiUser)}. The callback is called
     * on the main thread.
     * @param context context.
     * @param initiator the user who started the uploads. Null for the anonymous user.
     * @param callback callback.
     */
    public abstract void listUploadEntries(Context context, KiiUser initiator,
            KiiRTransferManagerCallback callback);

    /**
     * Lists the download entries started by the current user.
     * @param context context.
     * @return List of KiiDownloader. Empty list if no entry exists.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    public abstract List<KiiDownloader> listDownloadEntries(Context context)
            throws StateStoreAccessException;

    /**
     * Lists the download entries started by the given user.
     * @param context context.
     * @param initiator the user who started the downloads. Null for the anonymous user.
     * @return List of KiiDownloader. Empty list if no entry exists.
     * @throws StateStoreAccessException the state management database could not be accessed.
     */
    public abstract List<KiiDownloader> listDownloadEntries(Context context, KiiUser initiator)
            throws StateStoreAccessException;

    /**
     * Asynchronous version of {@link #listDownloadEntries(Context)}. The callback is called on the
     * main thread.
     * @param context context.
     * @param callback callback.
     */
    public abstract void listDownloadEntries(Context context, KiiRTransferManagerCallback callback);

    /**
     * Asynchronous version of {@link #listDownloadEntries(Context, KiiUser)}. The callback is
     * called on the main thread.
     * @param context context.
     * @param initiator the user who started the downloads. Null for the anonymous user.
     * @param callback callback.
     */
    public abstract void listDownloadEntries(Context context, KiiUser initiator,
            KiiRTransferManagerCallback callback);
}
