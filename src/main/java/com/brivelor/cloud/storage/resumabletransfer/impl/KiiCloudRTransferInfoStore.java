/*
 * Keeps the progress of resumable uploads and downloads in a SQLite database, so suspended
 * transfers outlive the process and can be listed per bucket. One shared instance opens the
 * database lazily: each store method first calls init with the transfer's Context, then works on
 * the upload or download table. Rows are keyed by holder URI plus local file path. A first save
 * inserts the full row, and later saves overwrite only the progress columns; remove deletes the
 * row. The find methods either describe one transfer as an UploaderInfoImpl or rebuild transfer
 * objects from the rows of a bucket and initiator.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the status of the uploads and downloads of the cloud's holders, in a database of its
 * own. Each entry also keeps the URI of the holder's bucket, so a transfer manager can list the
 * entries of one bucket.
 */
public class KiiCloudRTransferInfoStore implements RTransferUploadInfoStore {

    /**
     * Passed to SQLiteOpenHelper as the schema version; raising it makes onUpgrade drop both
     * tables, so every stored entry is lost.
     */
    public static final int SCHEME_VERSION = 1;
    /**
     * Name of the database file owned by this store; it is separate from any other database of the
     * application.
     */
    public static final String DBNAME = "cloud_rtransferdb";
    public static final String UPLOAD_TABLE = "cloud_upload_table";
    public static final String DOWNLOAD_TABLE = "cloud_download_table";

    /**
     * Column names shared by the two tables. FILE_MODIFIED_TIME and UPLOAD_ID exist only in the
     * upload table, and DEST_FILE_PATH and ETAG only in the download table.
     */
    public class Col {
        public static final String TRANSFER_ID = "_id";
        public static final String HOLDER_URI = "holder_uri";
        public static final String SOURCE_FILE_PATH = "source_file_path";
        public static final String DEST_FILE_PATH = "dest_file_path";
        public static final String FILE_MODIFIED_TIME = "file_modified_time";
        public static final String COMPLETED_SIZE = "completed_size";
        public static final String TOTAL_SIZE = "total_size";
        public static final String UPLOAD_ID = "upload_id";
        public static final String ETAG = "etag";
        public static final String INITIATOR_URI = "initiator_uri";
        public static final String BUCKET_URI = "bucket_uri";
    }

    /**
     * Selection that identifies one upload row; its two placeholders are filled by uploadKey in
     * the same order, holder URI first and then the absolute source path.
     */
    private static final String UPLOAD_KEY =
            Col.HOLDER_URI + "=? AND " + Col.SOURCE_FILE_PATH + "=?";
    /**
     * Download counterpart of UPLOAD_KEY, filled by downloadKey. The initiator is not part of the
     * key, so two users cannot hold separate rows for the same holder and destination file.
     */
    private static final String DOWNLOAD_KEY =
            Col.HOLDER_URI + "=? AND " + Col.DEST_FILE_PATH + "=?";

    /**
     * Single shared store. The database is opened by the first call that supplies a Context.
     */
    static private KiiCloudRTransferInfoStore INSTANCE = new KiiCloudRTransferInfoStore();
    /**
     * Returns the same instance on each call; callers still have to pass a Context through a store
     * method before the database is usable.
     */
    static public KiiCloudRTransferInfoStore getInstance() {
        return INSTANCE;
    }

    /**
     * Null until the first init; every query below relies on init having run earlier in the same
     * method.
     */
    private SQLiteDatabase db;

    private KiiCloudRTransferInfoStore() {
    }

    /**
     * Synchronized so concurrent first calls open the database only once; later contexts are
     * ignored.
     */
    private synchronized void init(Context context) {
        if (db == null) {
            // Uses the application context so the helper does not hold on to an Activity.
            // getWritableDatabase runs onCreate when the database file does not exist yet.
            db = new DBOpenHelper(context.getApplicationContext()).getWritableDatabase();
        }
    }

    /**
     * The bucket URI is the holder URI without its trailing "/objects/{id}".
     */
    private static String bucketUri(Uri holderUri) {
        // Works on the string form, so the result is only as canonical as the holder URI. For
        // example, ".../buckets/photos/objects/abc" becomes ".../buckets/photos".
        String uri = holderUri.toString();
        // lastIndexOf takes the final "/objects/" segment. A URI without that segment is returned
        // whole, so it serves as its own bucket key.
        int index = uri.lastIndexOf("/objects/");
        return (index < 0) ? uri : uri.substring(0, index);
    }

    /*
     * Uploads.
     */
    @Override
    public void save(KiiUploaderImpl uploaderInternal) throws StoreException {
        try {
            init(uploaderInternal.getContext());
            // isStored and the following update or insert are separate queries; the UNIQUE
            // constraint on holder URI and source path is what keeps a second row from being
            // created.
            if (isStored(uploaderInternal)) {
                // Only progress changes on later saves.
                ContentValues values = new ContentValues();
                // Only the completed size changes here. Total size, modified time and upload id
                // keep the values from the first save, because findByUploader reports those stored
                // values.
                values.put(Col.COMPLETED_SIZE, uploaderInternal.getCompletedInBytes());
                int updatedRecord = db.update(UPLOAD_TABLE, values, UPLOAD_KEY,
                        uploadKey(uploaderInternal));
                // update returns the number of changed rows. Zero means the row vanished between
                // isStored and update, for example through a concurrent remove.
                if (updatedRecord < 1) {
                    throw new StoreException("update returns less than 1");
                }
            } else {
                ContentValues values = new ContentValues();
                Uri holderUri = uploaderInternal.getHolderUri();
                File sourceFile = uploaderInternal.getSourceFile();
                values.put(Col.HOLDER_URI, holderUri.toString());
                values.put(Col.COMPLETED_SIZE, uploaderInternal.getCompletedInBytes());
                // The file's modification time and length at the first save are recorded, so a
                // later check can compare them with the live file.
                values.put(Col.FILE_MODIFIED_TIME, sourceFile.lastModified());
                values.put(Col.SOURCE_FILE_PATH, sourceFile.getAbsolutePath());
                values.put(Col.TOTAL_SIZE, sourceFile.length());
                values.put(Col.UPLOAD_ID, uploaderInternal.getUploadId());
                values.put(Col.INITIATOR_URI, uploaderInternal.getInitiatorUri().toString());
                // The derived bucket URI is stored so the list queries can filter by bucket
                // without parsing holder URIs.
                values.put(Col.BUCKET_URI, bucketUri(holderUri));
                // SQLiteDatabase.insert signals failure, including a UNIQUE conflict, by returning
                // -1 rather than throwing.
                if (db.insert(UPLOAD_TABLE, null, values) == -1) {
                    throw new StoreException("insert returns -1");
                }
            }
        } catch (SQLiteDiskIOException e) {
            // Only disk I/O and disk-full errors are converted; any other SQLite exception
            // propagates unchanged.
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public void remove(KiiUploaderImpl uploaderInternal) throws StoreException {
        init(uploaderInternal.getContext());
        try {
            db.delete(UPLOAD_TABLE, UPLOAD_KEY, uploadKey(uploaderInternal));
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public boolean isStored(KiiUploaderImpl uploaderInternal) throws StoreException {
        init(uploaderInternal.getContext());
        // An unsaved holder has no URI, and therefore no row can exist for it.
        if (uploaderInternal.getHolderUri() == null) {
            return false;
        }
        // The upload key matches any initiator, so this can return true for a row that
        // findByUploader, which also filters by initiator, does not see.
        return exists(UPLOAD_TABLE, UPLOAD_KEY, uploadKey(uploaderInternal));
    }

    /**
     * A match also requires the initiator URI. A NOENTRY result is built from the live file with
     * 0 completed bytes.
     */
    @Override
    public UploaderInfoImpl findByUploader(KiiUploaderImpl uploaderInternal)
            throws StoreException {
        init(uploaderInternal.getContext());
        Uri holderUri = uploaderInternal.getHolderUri();
        File sourceFile = uploaderInternal.getSourceFile();
        if (holderUri != null) {
            Cursor cur = null;
            try {
                // Appends the initiator condition to the upload key; the three arguments must stay
                // in the same order as the three placeholders.
                cur = db.query(UPLOAD_TABLE, null, UPLOAD_KEY + " AND " + Col.INITIATOR_URI + "=?",
                        new String[] {
                            holderUri.toString(),
                            sourceFile.getAbsolutePath(),
                            uploaderInternal.getInitiatorUri().toString()},
                        null, null, null);
                // Only the first row is read; the UNIQUE key allows at most one row.
                if (cur.moveToNext()) {
                    KiiRTransferStatus status = KiiRTransferStatus.SUSPENDED;
                    // A stored row is SUSPENDED unless the uploader reports that a transfer is
                    // running right now, so the status combines stored and in-memory state.
                    if (uploaderInternal.doingTransfer()) {
                        status = KiiRTransferStatus.ONGOING;
                    }
                    return new UploaderInfoImpl(
                            status,
                            getLong(cur, Col.COMPLETED_SIZE),
                            getLong(cur, Col.TOTAL_SIZE),
                            getLong(cur, Col.FILE_MODIFIED_TIME),
                            getString(cur, Col.SOURCE_FILE_PATH),
                            getString(cur, Col.UPLOAD_ID));
                }
            } catch (SQLiteDiskIOException e) {
                throw new StoreException(e);
            } catch (SQLiteFullException e) {
                throw new StoreException(e);
            } finally {
                if (cur != null) cur.close();
            }
        }
        // Reached when the holder has no URI or no matching row exists. The upload id is null, and
        // the total comes from the uploader rather than the file.
        return new UploaderInfoImpl(
                KiiRTransferStatus.NOENTRY,
                0,
                uploaderInternal.getTotalInBytes(),
                sourceFile.lastModified(),
                sourceFile.getAbsolutePath(),
                null);
    }

    /**
     * Rebuilds the uploaders of every entry of the bucket saved for the initiator, with their
     * completed bytes and upload id.
     */
    public List<KiiUploader> findUploadEntriesByBucketUriAndInitiatorUri(Context context,
            Uri bucketUri, Uri initiatorUri) throws StoreException {
        init(context);
        Cursor cur = null;
        try {
            // Rows are matched on the stored bucket URI string, so the caller's URI must have
            // exactly the form produced by bucketUri.
            cur = db.query(UPLOAD_TABLE, null,
                    Col.BUCKET_URI + "=? AND " + Col.INITIATOR_URI + "=?",
                    new String[] { bucketUri.toString(), initiatorUri.toString() },
                    null, null, null);
            List<KiiUploader> ret = new ArrayList<KiiUploader>();
            while (cur.moveToNext()) {
                // The holder is rebuilt from its stored URI, and only completed bytes and upload
                // id are restored; total size and modified time are not copied onto the uploader.
                KiiUploaderImpl uploader = KiiUploaderFactory.newUploader(
                        context,
                        KiiObject.createByUri(Uri.parse(getString(cur, Col.HOLDER_URI))),
                        new File(getString(cur, Col.SOURCE_FILE_PATH)));
                uploader.setCompletedInBytes(getLong(cur, Col.COMPLETED_SIZE));
                uploader.setUploadId(getString(cur, Col.UPLOAD_ID));
                ret.add(uploader);
            }
            return ret;
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Order matches UPLOAD_KEY, holder URI then absolute source path. Both values are read again
     * on each call.
     */
    private static String[] uploadKey(KiiUploaderImpl uploaderInternal) {
        return new String[] {
            uploaderInternal.getHolderUri().toString(),
            uploaderInternal.getSourceFile().getAbsolutePath()};
    }

    /*
     * Downloads.
     */
    public void save(KiiDownloaderImpl downloader) throws StoreException {
        try {
            init(downloader.getContext());
            // Progress and ETag are written on both the update and insert paths, unlike uploads,
            // where a later save writes only the completed size.
            ContentValues values = new ContentValues();
            values.put(Col.COMPLETED_SIZE, downloader.getCompletedInBytes());
            values.put(Col.TOTAL_SIZE, downloader.getTotalInBytes());
            values.put(Col.ETAG, downloader.getEtag());
            // An existing row is updated in place, so the holder, destination path and initiator
            // set by the first save are kept.
            if (isStored(downloader)) {
                int updatedRecord = db.update(DOWNLOAD_TABLE, values, DOWNLOAD_KEY,
                        downloadKey(downloader));
                if (updatedRecord < 1) {
                    throw new StoreException("update returns less than 1");
                }
            } else {
                Uri holderUri = downloader.getHolderUri();
                values.put(Col.HOLDER_URI, holderUri.toString());
                values.put(Col.DEST_FILE_PATH, downloader.getDestFile().getAbsolutePath());
                values.put(Col.INITIATOR_URI, downloader.getInitiatorUri().toString());
                // Same bucket derivation as uploads, so listDownloadEntries-style queries can
                // filter by bucket.
                values.put(Col.BUCKET_URI, bucketUri(holderUri));
                if (db.insert(DOWNLOAD_TABLE, null, values) == -1) {
                    throw new StoreException("insert returns -1");
                }
            }
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    public void remove(KiiDownloaderImpl downloader) throws StoreException {
        init(downloader.getContext());
        try {
            // The number of deleted rows is ignored; removing an entry that is not stored is not
            // an error.
            db.delete(DOWNLOAD_TABLE, DOWNLOAD_KEY, downloadKey(downloader));
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Unlike the upload variant, there is no null check on the holder URI before building the key.
     */
    public boolean isStored(KiiDownloaderImpl downloader) throws StoreException {
        init(downloader.getContext());
        return exists(DOWNLOAD_TABLE, DOWNLOAD_KEY, downloadKey(downloader));
    }

    /**
     * A match also requires the initiator URI. The destination path takes the place of the source
     * path, and the body's ETag that of the upload id.
     */
    public UploaderInfoImpl findByDownloader(KiiDownloaderImpl downloader) throws StoreException {
        init(downloader.getContext());
        // The absolute path is computed once and reused in the query and in both results.
        String destFilePath = downloader.getDestFile().getAbsolutePath();
        Cursor cur = null;
        try {
            // Same pattern as findByUploader: holder URI, destination path and initiator URI, in
            // placeholder order.
            cur = db.query(DOWNLOAD_TABLE, null, DOWNLOAD_KEY + " AND " + Col.INITIATOR_URI + "=?",
                    new String[] {
                        downloader.getHolderUri().toString(),
                        destFilePath,
                        downloader.getInitiatorUri().toString()},
                    null, null, null);
            if (cur.moveToNext()) {
                KiiRTransferStatus status = KiiRTransferStatus.SUSPENDED;
                if (downloader.doingTransfer()) {
                    status = KiiRTransferStatus.ONGOING;
                }
                // The download table has no modification time, so 0 fills that slot, and the
                // stored ETag takes the upload-id slot for the resumable check.
                return new UploaderInfoImpl(
                        status,
                        getLong(cur, Col.COMPLETED_SIZE),
                        getLong(cur, Col.TOTAL_SIZE),
                        0,
                        destFilePath,
                        getString(cur, Col.ETAG));
            }
            // With no row, the transfer reports NOENTRY, 0 completed bytes and the downloader's
            // current total.
            return new UploaderInfoImpl(
                    KiiRTransferStatus.NOENTRY,
                    0,
                    downloader.getTotalInBytes(),
                    0,
                    destFilePath,
                    null);
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Rebuilds the downloaders of every entry of the bucket saved for the initiator, with their
     * progress and the ETag of the body they download.
     */
    public List<KiiDownloader> findDownloadEntriesByBucketUriAndInitiatorUri(Context context,
            Uri bucketUri, Uri initiatorUri) throws StoreException {
        init(context);
        Cursor cur = null;
        try {
            cur = db.query(DOWNLOAD_TABLE, null,
                    Col.BUCKET_URI + "=? AND " + Col.INITIATOR_URI + "=?",
                    new String[] { bucketUri.toString(), initiatorUri.toString() },
                    null, null, null);
            List<KiiDownloader> ret = new ArrayList<KiiDownloader>();
            while (cur.moveToNext()) {
                // Unlike uploads, the downloader is constructed directly. Progress, total and ETag
                // are restored so a resume can continue from the completed offset after its ETag
                // check.
                KiiDownloaderImpl downloader = new KiiDownloaderImpl(
                        context,
                        KiiObject.createByUri(Uri.parse(getString(cur, Col.HOLDER_URI))),
                        new File(getString(cur, Col.DEST_FILE_PATH)));
                downloader.setCompletedInBytes(getLong(cur, Col.COMPLETED_SIZE));
                downloader.setTotalInBytes(getLong(cur, Col.TOTAL_SIZE));
                downloader.setEtag(getString(cur, Col.ETAG));
                ret.add(downloader);
            }
            return ret;
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Order matches DOWNLOAD_KEY, holder URI then absolute destination path.
     */
    private static String[] downloadKey(KiiDownloaderImpl downloader) {
        return new String[] {
            downloader.getHolderUri().toString(),
            downloader.getDestFile().getAbsolutePath()};
    }

    /**
     * Shared lookup for both tables. It only asks whether the cursor has a first row, and the
     * cursor is always closed.
     */
    private boolean exists(String table, String where, String[] whereArgs) throws StoreException {
        Cursor cur = null;
        try {
            cur = db.query(table, null, where, whereArgs, null, null, null);
            // moveToNext on a fresh cursor moves to the first row and returns false when the
            // result is empty.
            return cur.moveToNext();
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * getColumnIndexOrThrow fails loudly if a column name does not exist in the queried table, for
     * example asking for ETAG on an upload cursor.
     */
    private static long getLong(Cursor cur, String column) {
        return cur.getLong(cur.getColumnIndexOrThrow(column));
    }
    private static String getString(Cursor cur, String column) {
        return cur.getString(cur.getColumnIndexOrThrow(column));
    }

    /**
     * One table for uploads, one for downloads. Each has at most one row per holder URI and file.
     */
    static class DBOpenHelper extends SQLiteOpenHelper {

        /**
         * The UNIQUE pair mirrors UPLOAD_KEY, so an insert for an existing holder and source file
         * fails and save reports it as -1.
         */
        private static final String CREATE_UPLOAD_TABLE_SQL =
            "CREATE TABLE " + UPLOAD_TABLE + "(" +
            Col.TRANSFER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Col.HOLDER_URI + " TEXT, " +
            Col.SOURCE_FILE_PATH + " TEXT, " +
            Col.FILE_MODIFIED_TIME + " INTEGER, " +
            Col.COMPLETED_SIZE + " INTEGER, " +
            Col.TOTAL_SIZE + " INTEGER, " +
            Col.UPLOAD_ID + " TEXT, " +
            Col.INITIATOR_URI + " TEXT, " +
            Col.BUCKET_URI + " TEXT, " +
            "UNIQUE (" + Col.HOLDER_URI + ", " + Col.SOURCE_FILE_PATH + "));";

        /**
         * Download rows keep the ETag of the body whose chunks are on disk; the pair holder URI
         * plus destination path mirrors DOWNLOAD_KEY.
         */
        private static final String CREATE_DOWNLOAD_TABLE_SQL =
            "CREATE TABLE " + DOWNLOAD_TABLE + "(" +
            Col.TRANSFER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Col.HOLDER_URI + " TEXT, " +
            Col.DEST_FILE_PATH + " TEXT, " +
            Col.COMPLETED_SIZE + " INTEGER, " +
            Col.TOTAL_SIZE + " INTEGER, " +
            Col.ETAG + " TEXT, " +
            Col.INITIATOR_URI + " TEXT, " +
            Col.BUCKET_URI + " TEXT, " +
            "UNIQUE (" + Col.HOLDER_URI + ", " + Col.DEST_FILE_PATH + "));";

        DBOpenHelper(Context context) {
            // A null CursorFactory selects SQLite's default cursor.
            super(context, DBNAME, null, SCHEME_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created together on first open, so either kind of transfer can be
            // stored right away.
            db.execSQL(CREATE_UPLOAD_TABLE_SQL);
            db.execSQL(CREATE_DOWNLOAD_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Existing data is not migrated; the tables are dropped and recreated.
            db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE);
            onCreate(db);
        }
    }
}
