/*
 * Keeps string key/value pairs for each file hash in three SQLite tables: client records, server
 * records and failed server records. Each public wrapper passes its table name to the generic put,
 * get, count and clear methods, which all reach the shared database through openDatabase. One
 * instance is shared process-wide, and the database handle and helper it holds can be released
 * with doClear and are rebuilt on the next access. Writes and clears are synchronized on the
 * instance and run inside a transaction; reads are not synchronized.
 */
package com.syteza.clone.baselib.transfer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syteza.clone.baselib.ZLog;

import java.util.concurrent.atomic.AtomicInteger;

public class TransferDatabaseManager {
    private static final String TAG = "TransferDatabaseManager";

    /**
     * Kept for the life of the shared instance so the helper can be rebuilt with it after doClear.
     */
    private Context context;
    /**
     * Incremented on every openDatabase call and not decremented anywhere in this class.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private SQLiteDatabase mDatabase;
    private TransferDatabaseHelper mTransferDatabaseHelper;
    private static volatile TransferDatabaseManager mTransferDatabaseManager;

    // Opens the database on first use, or reopens it once the current thread no longer holds its lock.
    private synchronized SQLiteDatabase openDatabase() {
        // Because the counter only grows, after the first call this block runs only when mDatabase
        // is null, for example after doClear has closed it.
        if (mOpenCounter.incrementAndGet() == 1 || (mDatabase == null)) {
            if (mDatabase == null) {
                // The helper is null only after doClear, so it is rebuilt from the stored context.
                if (mTransferDatabaseHelper == null) {
                    mTransferDatabaseHelper = new TransferDatabaseHelper(context);
                }
                mDatabase = mTransferDatabaseHelper.getWritableDatabase();
            } else {
                while (mDatabase.isDbLockedByCurrentThread()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mDatabase = mTransferDatabaseHelper.getWritableDatabase();
            }
        }
        return mDatabase;
    }

    private TransferDatabaseManager(Context context) {
        this.context = context;
        mTransferDatabaseHelper = new TransferDatabaseHelper(context);
    }

    /**
     * Double-checked locking on the volatile field means only the first caller's context is
     * stored, and later contexts are ignored. The lock is taken on TransferManager.class, not on
     * this class.
     */
    public static TransferDatabaseManager getTransferDatabaseManager(Context context) {
        if (mTransferDatabaseManager == null)
            synchronized (TransferManager.class) {
                if (mTransferDatabaseManager == null) {
                    mTransferDatabaseManager = new TransferDatabaseManager(context);
                }
            }
        return mTransferDatabaseManager;
    }

    /**
     * The client, server and failed-server wrappers differ only in the table name they pass:
     * c_record, s_record or s_f_record.
     */
    public void putClientValue(String fileHash, String key, String value) {
        putValue("c_record", fileHash, key, value);
    }

    public String getClientValue(String fileHash, String key) {
        return getValue("c_record", fileHash, key);
    }

    public long getClientCount(String fileHash) {
        return getCount("c_record", fileHash);
    }

    public void clearClientValue(String fileHash) {
        clearValue("c_record", fileHash);
    }

    public void putServerValue(String fileHash, String key, String value) {
        putValue("s_record", fileHash, key, value);
    }

    public String getServerValue(String fileHash, String key) {
        return getValue("s_record", fileHash, key);
    }

    public long getServerCount(String fileHash) {
        return getCount("s_record", fileHash);
    }

    public void clearServerValue(String fileHash) {
        clearValue("s_record", fileHash);
    }

    public void putServerFailedValue(String fileHash, String key, String value) {
        putValue("s_f_record", fileHash, key, value);
    }

    public String getServerFailedValue(String fileHash, String key) {
        return getValue("s_f_record", fileHash, key);
    }

    public long getServerFailedCount(String fileHash) {
        return getCount("s_f_record", fileHash);
    }

    public void clearServerFailedValue(String fileHash) {
        clearValue("s_f_record", fileHash);
    }

    /**
     * Table names can't be bound as ? parameters, so recordTable is spliced into the SQL text and
     * must name a table with file_hash, k and v1 columns.
     */
    public synchronized void clearValue(String recordTable, String fileHash) {
        SQLiteDatabase db = null;
        try {
            db = this.openDatabase();
            if (db != null) {
                db.beginTransaction();
                // Removes every row for the hash, whatever its key.
                String selectSql = "delete from " + recordTable + " where file_hash = ?";
                db.execSQL(selectSql, new String[]{fileHash});
                ZLog.d(TAG, "selectSql:" + selectSql);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // If an exception skipped setTransactionSuccessful, ending the transaction here
                // rolls back the delete.
                db.endTransaction();
            }
        }
    }

    /**
     * Counts by fetching every matching row and reading the cursor's row count. It returns 0 when
     * nothing matches or the query fails.
     */
    public long getCount(String recordTable, String fileHash) {
        Cursor cursor = null;
        long count = 0;
        try {
            SQLiteDatabase db = this.openDatabase();
            if (db != null) {
                String selectSql = "select * from " + recordTable + " where file_hash = ?";
                cursor = db.rawQuery(selectSql, new String[]{fileHash});

                if (cursor != null) {
                    count = cursor.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns "" when no row matches or the query fails. If several rows share the hash and key,
     * the first row's v1 is returned.
     */
    public String getValue(String recordTable, String fileHash, String key) {
        Cursor cursor = null;
        String value = "";
        try {
            SQLiteDatabase db = this.openDatabase();
            if (db != null) {
                String selectSql = "select v1 from " + recordTable + " where file_hash = ? and k = ?";
                ZLog.d(TAG, "selectSql:" + selectSql);
                cursor = db.rawQuery(selectSql, new String[]{fileHash, key});

                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        value = cursor.getString(cursor.getColumnIndex("v1"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Acts as an upsert on the pair (fileHash, key). For example, a first call with ("h1", "size",
     * "10") inserts a row; a later call with "20" finds that row's _id, say 5, and rewrites v1 in
     * row 5 only.
     */
    public synchronized void putValue(String recordTable, String fileHash, String key, String value) {
        Cursor cursor = null;
        boolean exists = false;
        int _id = 0;
        SQLiteDatabase db = null;
        try {
            db = this.openDatabase();
            if (db != null) {
                // Running the lookup and the write in one transaction, under the instance lock,
                // stops two concurrent puts from both inserting the same pair.
                db.beginTransaction();
                String selectSql = "select _id from " + recordTable + " where file_hash = ? and k = ?";
                ZLog.d(TAG, "selectSql:" + selectSql);
                cursor = db.rawQuery(selectSql, new String[]{fileHash, key});

                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        // A row counts as existing only when its _id is positive.
                        exists = (_id > 0);
                    }
                    if (exists) {
                        // _id is an int read from the row, so concatenating it into the SQL cannot
                        // change the statement.
                        String updateSql = "update " + recordTable + " set v1 = ? where _id = " + _id;
                        ZLog.d(TAG, "updateSql:" + updateSql);

                        db.execSQL(updateSql, new Object[]{value});
                    } else {
                        String insertSql = "insert into " + recordTable + " ('file_hash', 'k', 'v1') values (?, ?, ?)";
                        ZLog.d(TAG, "insertSql:" + insertSql);

                        db.execSQL(insertSql, new Object[]{fileHash, key, value});
                    }
                }

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the transaction ends.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Closes the database and then the helper, and nulls both. A later access makes openDatabase
     * build a new helper and database because mDatabase is null.
     */
    public synchronized void doClear() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }

        if (mTransferDatabaseHelper != null) {
            mTransferDatabaseHelper.close();
            mTransferDatabaseHelper = null;
        }
    }
}
