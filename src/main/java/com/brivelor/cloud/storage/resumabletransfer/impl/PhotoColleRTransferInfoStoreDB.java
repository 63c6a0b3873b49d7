/*
 * Owns the single SQLite database and table that hold resumable-upload records, and offers thin
 * insert, update, query and delete wrappers bound to that table. init must run before any wrapper,
 * because each one uses the db field that init sets; it opens the database writable once and
 * reuses it after that. The nested helper creates the table on first open and drops and recreates
 * it when the version changes. Column names are shared through Col, so callers build their where
 * clauses from the same strings the schema uses.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhotoColleRTransferInfoStoreDB {

    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run the next time the database is
     * opened.
     */
    public static final int SCHEME_VERSION = 1;
    public class Col {
        public static final String TRANSFER_ID = "_id";
        public static final String HOLDER_URI = "holder_uri";
        public static final String SOURCE_FILE_PATH = "source_file_path";
        public static final String FILE_MODIFIED_TIME = "file_modified_time";
        public static final String COMPLETED_SIZE = "completed_size";
        public static final String TOTAL_SIZE = "total_size";
        public static final String UPLOAD_ID = "upload_id";
        public static final String INITIATOR_URI = "initiator_uri";
    }

    static PhotoColleRTransferInfoStoreDB INSTANCE = new PhotoColleRTransferInfoStoreDB();
    public static PhotoColleRTransferInfoStoreDB getInstance() {
        return INSTANCE;
    }

    private PhotoColleRTransferInfoStoreDB() {
    }

    MyDBOpenHelper helper;
    SQLiteDatabase db;
    /**
     * Only the first Context is used; once db is set, later calls return without doing anything.
     */
    public synchronized void init(Context context) {
        if (db == null) {
            db = getWritableDatabase(context);
        }
    }

    public long insert(ContentValues values) {
        return db.insert(MyDBOpenHelper.RTRANSFER_TABLE, null, values);
    }

    /**
     * A public wrapper function calling SQLiteDatabase.update()
     */
    public int update(ContentValues values,
            String whereClause,
            String[] whereArgs){
        return db.update(MyDBOpenHelper.RTRANSFER_TABLE, values, whereClause, whereArgs);
    }

    public  Cursor query(String where, String[] whereArgs) {
        // A null column list returns every column, and the store's getLong and getString look
        // columns up by name in it.
        return db.query(MyDBOpenHelper.RTRANSFER_TABLE, null, where, whereArgs, null, null, null);
    }

    public int delete(
            String whereClause,
            String[] whereArgs) {
        return db.delete(MyDBOpenHelper.RTRANSFER_TABLE, whereClause, whereArgs);
    }

    /**
     * The helper's getWritableDatabase creates the database file if needed and runs onCreate or
     * onUpgrade before it returns.
     */
    synchronized SQLiteDatabase getWritableDatabase(Context context) {
        if (helper == null) {
            helper = new MyDBOpenHelper(context);
        }

        return helper.getWritableDatabase();
    }

    public class MyDBOpenHelper extends SQLiteOpenHelper {

        public MyDBOpenHelper(Context context) {
            super(context, DBNAME, null, SCHEME_VERSION);
        }

        private static final String DROP_TABLE_SQL =
            "DROP TABLE IF EXISTS " + MyDBOpenHelper.RTRANSFER_TABLE;
        /**
         * The UNIQUE pair is the same key the store uses in its where clauses, so at most one row
         * exists per holder URI and source path; _id serves only as the row id and is never
         * queried.
         */
        private static final String CREATE_TABLE_SQL_V3 =
            "" +
            "CREATE TABLE " + MyDBOpenHelper.RTRANSFER_TABLE + "(" +
            Col.TRANSFER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Col.HOLDER_URI + " TEXT, " +
            Col.SOURCE_FILE_PATH + " TEXT, " +
            Col.FILE_MODIFIED_TIME + " INTEGER, " +
            Col.COMPLETED_SIZE + " INTEGER, " +
            Col.TOTAL_SIZE + " INTEGER, " +
            Col.UPLOAD_ID + " TEXT, " +
            Col.INITIATOR_URI + " TEXT," +
            " " +
            " UNIQUE  ( " +
                Col.HOLDER_URI + " , " + Col.SOURCE_FILE_PATH +
            " ) " +
            " );";


        public static final String DBNAME = "photocolle_rtransferdb";
        public static final String RTRANSFER_TABLE = "photocolle_rtransfer_table";

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,
                int oldVersion, int newVersion) {
            // Existing data is not migrated; the table is dropped and recreated.
            dropTable(db);
            createTable(db);
        }

        private void createTable(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL_V3);
        }

        private void dropTable(SQLiteDatabase db) {
            db.execSQL(DROP_TABLE_SQL);
        }

    }

}
