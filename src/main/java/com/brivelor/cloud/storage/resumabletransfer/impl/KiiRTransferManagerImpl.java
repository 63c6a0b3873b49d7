/*
 * Lists the resumable upload and download entries stored for one bucket, filtered by the user who
 * started them. Each blocking method turns the initiator into a URI with RTransferCommonLogic,
 * asks the KiiCloudRTransferInfoStore singleton for entries matching that URI and the bucket URI
 * given at construction, and converts any StoreException into a StateStoreAccessException. Each
 * callback variant runs the matching blocking call on a new thread and posts the list or the error
 * to the main looper. Overloads without an initiator use the user returned by
 * KiiUser.getCurrentUser() at call time.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.KiiBaseBucket;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManager;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManagerCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class KiiRTransferManagerImpl extends KiiRTransferManager {
	private KiiBaseBucket bucket = null;
	/**
	 * Bucket URI used as the lookup key in the store; it is only assigned in the constructor.
	 */
	private Uri bucketUri = null;
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread created the
	 * manager.
	 */
	private Handler mainHandler;

	public KiiRTransferManagerImpl(KiiBaseBucket bucket, Uri bucketUri) {
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.bucket = bucket;
		this.bucketUri = bucketUri;
	}

	@Override
	public KiiBaseBucket getBucket() {
		return bucket;
	}

	/*
	 * Follwings are implementation of KiiRTransferManager
	 */
	@Override
	public List<KiiUploader> listUploadEntries(Context context)
			throws StateStoreAccessException {
		return this.listUploadEntries(context, KiiUser.getCurrentUser());
	}

	@Override
	public List<KiiUploader> listUploadEntries(Context context, KiiUser initiator)
			throws StateStoreAccessException {
		// Checked before any store access, so a null context fails at once on the caller's thread.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Uri initator = RTransferCommonLogic.initiatorUri(initiator);
		try {
			return KiiCloudRTransferInfoStore.getInstance()
					.findUploadEntriesByBucketUriAndInitiatorUri(context,
							bucketUri, initator);
		} catch (StoreException e) {
			// Turns the store's internal exception into the checked exception declared by the
			// public API.
			throw new StateStoreAccessException("Failed to accees storage");
		}

	}

	@Override
	public void listUploadEntries(final Context context, final KiiRTransferManagerCallback callback) {
		this.listUploadEntries(context, KiiUser.getCurrentUser(), callback);
	}

	/**
	 * An alias for <code>Handler.post((Runnable)r</code>. Enqueue the runnable
	 * into main thread and run later.
	 * 
	 * @param r
	 *            runnable.
	 */
	private void postToMainThread(Runnable r) {
		mainHandler.post(r);
	}

	@Override
	public void listUploadEntries(final Context context, final KiiUser initiator,
			final KiiRTransferManagerCallback callback) {

		// Both checks run on the calling thread, so bad arguments throw synchronously instead of
		// reaching a callback.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (callback == null) {
			throw new IllegalArgumentException(
					"Can't get the result without callback.");
		}

		final Runnable runner = new Runnable() {

			@Override
			public void run() {
				// The holders let the worker thread pass its result and error to the posted
				// runnable through final variables; after a success the error stays null, and
				// after a store failure the list stays null.
				final AtomicReference<Exception> ex = new AtomicReference<Exception>();
				final AtomicReference<List<KiiUploader>> listRef = new AtomicReference<List<KiiUploader>>();
				try {
					listRef.set(listUploadEntries(context, initiator));
				} catch (StateStoreAccessException e) {
					ex.set(e);
				}
				// Posted after both a success and a StateStoreAccessException, so the callback
				// fires once in either case, on the main thread.
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						callback.listUploadEntriesCompleted(
								KiiRTransferManagerImpl.this, listRef.get(), ex.get());
					}
				});
			}
		};
		// Each call starts its own unpooled thread.
		new Thread(runner).start();

	}

	@Override
	public List<KiiDownloader> listDownloadEntries(Context context)
			throws StateStoreAccessException {
		return this.listDownloadEntries(context, KiiUser.getCurrentUser());
	}

	@Override
	public List<KiiDownloader> listDownloadEntries(Context context,
			KiiUser initiator) throws StateStoreAccessException {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Uri initator = RTransferCommonLogic.initiatorUri(initiator);
		try {
			return KiiCloudRTransferInfoStore.getInstance()
					.findDownloadEntriesByBucketUriAndInitiatorUri(context,
							bucketUri, initator);
		} catch (StoreException e) {
			throw new StateStoreAccessException("Failed to accees storage");
		}

	}

	@Override
	public void listDownloadEntries(final Context context,
			final KiiRTransferManagerCallback callback) {
		this.listDownloadEntries(context, KiiUser.getCurrentUser(), callback);
	}

	@Override
	public void listDownloadEntries(final Context context, final KiiUser initiator,
			final KiiRTransferManagerCallback callback) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (callback == null) {
			throw new IllegalArgumentException(
					"Can't get the result without callback.");
		}

		final Runnable runner = new Runnable() {

			@Override
			public void run() {
				final AtomicReference<Exception> ex = new AtomicReference<Exception>();
				final AtomicReference<List<KiiDownloader>> listRef = new AtomicReference<List<KiiDownloader>>();
				try {
					// Same pattern as the upload listing: the blocking lookup runs on this worker
					// thread.
					listRef.set(listDownloadEntries(context, initiator));
				} catch (StateStoreAccessException e) {
					ex.set(e);
				}
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						// The download callback gets a null list on a store failure and a null
						// exception on success.
						callback.listDownloadEntriesCompleted(
								KiiRTransferManagerImpl.this, listRef.get(), ex.get());
					}
				});
			}

		};
		new Thread(runner).start();

	}

}
