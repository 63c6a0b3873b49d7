/*
 * Keeps the progress of resumable uploads in a local SQLite table through the shared
 * PhotoColleRTransferInfoStoreDB singleton. Each row is keyed by the pair of holder URI and
 * absolute source-file path: save inserts a full row the first time and afterwards rewrites only
 * the completed byte count. Every public method first calls init with a Context, which opens the
 * database once for the life of the process. save, remove, isStored and
 * findUploadEntriesByInitiatorUri rethrow SQLite disk-I/O and disk-full errors as StoreException.
 * findUploadEntriesByInitiatorUri can rebuild uploaders from the stored rows.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of RTransferUploadInfoStore to remember the status of uploading.
 * This class use DB to store the status of uploading.
 */
public class PhotoColleRTransferInfoStore implements RTransferUploadInfoStore{

    /**
     * Created eagerly, but the database itself is opened later, on first use, by init.
     */
    static private PhotoColleRTransferInfoStore INSTANCE = new PhotoColleRTransferInfoStore();
    static public PhotoColleRTransferInfoStore getInstance() {
        return INSTANCE;
    }

    private PhotoColleRTransferInfoStoreDB db;
    /**
     * Synchronized so concurrent first calls open the database only once; once db is set, later
     * calls return at once and their Context is ignored.
     */
    private synchronized void init(Context context) {
        if (db == null) {
            db = PhotoColleRTransferInfoStoreDB.getInstance();
            db.init(context);
        }
    }

    @Override
    public void save(KiiUploaderImpl uploaderInternal) throws StoreException {
        try {
            init(uploaderInternal.getContext());
            // isStored chooses between update and insert, because inserting a pair that is already
            // present would break the table's UNIQUE constraint on holder URI and source path.
            if (isStored(uploaderInternal)) {
                update(uploaderInternal);
            } else {
                insert(uploaderInternal);
            }
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Total size and modification time are read from the source file on disk at this moment, not
     * taken from the uploader's own counters.
     */
    private void insert(KiiUploaderImpl uploaderInternal) throws StoreException {
        //create content values for the entry
        ContentValues values = new ContentValues();

        values.put(PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI, uploaderInternal.getHolderUri().toString());
        values.put(PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE, uploaderInternal.getCompletedInBytes());
        values.put(PhotoColleRTransferInfoStoreDB.Col.FILE_MODIFIED_TIME, uploaderInternal.getSourceFile().lastModified());
        values.put(PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH, uploaderInternal.getSourceFile().getAbsolutePath());
        values.put(PhotoColleRTransferInfoStoreDB.Col.TOTAL_SIZE, uploaderInternal.getSourceFile().length());
        values.put(PhotoColleRTransferInfoStoreDB.Col.UPLOAD_ID, uploaderInternal.getUploadId());
        values.put(PhotoColleRTransferInfoStoreDB.Col.INITIATOR_URI, uploaderInternal.getInitiatorUri().toString());
        long rowId = db.insert(values);
        // SQLiteDatabase.insert reports failure, such as a constraint conflict, by returning -1
        // instead of throwing, so that case is turned into a StoreException here.
        if (rowId == -1) {
            throw new StoreException("insert returns -1");
        }
    }

    /**
     * On later saves only the completed byte count changes; the upload ID, initiator URI, total
     * size and modification time keep the values written by the first insert.
     */
    private void update(KiiUploaderImpl uploaderInternal) throws StoreException {
        //create content values for the entry
        ContentValues values = new ContentValues();
        Uri holderUri = uploaderInternal.getHolderUri();
        String sourceFilePath = uploaderInternal.getSourceFile().getAbsolutePath();

        values.put(PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE, uploaderInternal.getCompletedInBytes());
        int updatedRecord = db.update(values,
                PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" +
                        " AND " +
                        PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?",
                new String[] {
                    holderUri.toString(),
                    sourceFilePath});
        // Zero updated rows means no row matched the pair, for example because it was deleted
        // after isStored ran, and this is reported instead of being silently lost.
        if (updatedRecord < 1) {
            throw new StoreException("update returns less than 1");
        }
    }

    @Override
    public void remove(KiiUploaderImpl uploaderInternal) throws StoreException {
        init(uploaderInternal.getContext());
        try {
            // Deleting a pair that is not stored affects no rows and is not treated as an error,
            // since the returned count is ignored.
            db.delete(PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" +
                    " AND " +
                    PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?",
                    new String[] {
                        uploaderInternal.getHolderUri().toString(),
                        uploaderInternal.getSourceFile().getAbsolutePath()});
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public boolean isStored(KiiUploaderImpl uploaderInternal) throws StoreException {
        init(uploaderInternal.getContext());
        Uri holderUri = uploaderInternal.getHolderUri();
        // Rows are keyed on the holder URI, so an uploader without one cannot match any row and no
        // query is made.
        if (holderUri == null) {
            return false;
        }
        Cursor cur = null;
        try {
            cur = db.query(PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" +
                    " AND " +
                    PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?",
                    new String[] {
                        holderUri.toString(),
                        uploaderInternal.getSourceFile().getAbsolutePath()});
            // moveToNext returns true only if a row matched, and the UNIQUE constraint allows at
            // most one.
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
     * Returns the stored row as an UploaderInfoImpl. With no match it returns NOENTRY, with a
     * completed count of 0 and the total size, modified time and path taken from the live uploader
     * and file; SQLite errors are not rewrapped here.
     */
    @Override
    public UploaderInfoImpl findByUploader(
            KiiUploaderImpl uploaderInternal)
    throws StoreException {
        init(uploaderInternal.getContext());
        Uri holderUri = uploaderInternal.getHolderUri();
        if (holderUri == null) {
            return new UploaderInfoImpl(
                    KiiRTransferStatus.NOENTRY,
                    0,
                    uploaderInternal.getTotalInBytes(),
                    uploaderInternal.getSourceFile().lastModified(),
                    uploaderInternal.getSourceFile().getAbsolutePath(),
                    null);
        }

        Cursor cur = null;
        try {
            // Unlike isStored, this lookup also requires the initiator URI to match, so a row
            // saved for the same holder and file by a different initiator reads as NOENTRY.
            cur = db.query(PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" +
                    " AND " +
                    PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?" +
                    " AND " +
                    PhotoColleRTransferInfoStoreDB.Col.INITIATOR_URI + "=?",
                    new String[] {
                        holderUri.toString(),
                        uploaderInternal.getSourceFile().getAbsolutePath(),
                        uploaderInternal.getInitiatorUri().toString()});
            if (cur.moveToNext()) {
                // No running state is stored, so a found row is reported as SUSPENDED unless the
                // uploader says a transfer is in progress, in which case it is ONGOING.
                KiiRTransferStatus status = KiiRTransferStatus.SUSPENDED;
                if (uploaderInternal.doingTransfer()) {
                    status = KiiRTransferStatus.ONGOING;
                }
                return new UploaderInfoImpl(
                        status,
                        getLong(cur, PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE),
                        getLong(cur, PhotoColleRTransferInfoStoreDB.Col.TOTAL_SIZE),
                        getLong(cur, PhotoColleRTransferInfoStoreDB.Col.FILE_MODIFIED_TIME),
                        getString(cur, PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH),
                        getString(cur, PhotoColleRTransferInfoStoreDB.Col.UPLOAD_ID));
            } else {
                return new UploaderInfoImpl(
                        KiiRTransferStatus.NOENTRY,
                        0,
                        uploaderInternal.getTotalInBytes(),
                        uploaderInternal.getSourceFile().lastModified(),
                        uploaderInternal.getSourceFile().getAbsolutePath(),
                        null);
            }
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Builds one uploader for each row saved with this initiator URI and restores its completed
     * byte count and upload ID. The row's total size and modified time are not copied back.
     */
    public List<KiiUploader> findUploadEntriesByInitiatorUri(Context context,
            Uri initiatorUri) throws StoreException {
        init(context);
        Cursor cur = null;
        try {
            cur = db.query(PhotoColleRTransferInfoStoreDB.Col.INITIATOR_URI + " = ?",
                    new String[] { initiatorUri.toString() });
            // A null cursor gives an empty list instead of an error.
            if (cur == null)
                return new ArrayList<KiiUploader>();
            List<KiiUploader> ret = new ArrayList<KiiUploader>();
            while (cur.moveToNext()) {

                KiiUploaderImpl uploader = KiiUploaderFactory.newPhotoColleUploader(
                        context,
                        new PhotoColleFileHolder(Uri.parse(getString(cur,
                                PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI))),
                                new File(getString(cur, PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH)));
                uploader.setCompletedInBytes(getLong(cur,
                        PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE));
                uploader.setUploadId(getString(cur,
                        PhotoColleRTransferInfoStoreDB.Col.UPLOAD_ID));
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
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so a schema
     * mismatch fails at once instead of reading column -1.
     */
    private static long getLong(Cursor cur, String column) {
        return cur.getLong(cur.getColumnIndexOrThrow(column));
    }
    private static String getString(Cursor cur, String column) {
        return cur.getString(cur.getColumnIndexOrThrow(column));
    }

}
