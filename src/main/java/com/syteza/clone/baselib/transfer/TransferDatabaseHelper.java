/*
 * Opens transfer_record.db at version 1 with write-ahead logging and creates three tables that
 * share one schema. Their names are filled into a single SQL template by replacing the TABLE_NAME
 * placeholder text. clearSqLiteDatebase empties all three tables in one transaction and reports
 * success as a boolean. onUpgrade does nothing.
 */
package com.syteza.clone.baselib.transfer;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransferDatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "transfer_record.db";
    public static final String TABLE_C = "c_record";
    public static final String TABLE_S = "s_record";
    public static final String TABLE_S_F = "s_f_record";
    private static final String TABLE_NAME = "TABLE_NAME";
    /**
     * String.replace swaps every occurrence of the placeholder text, so replace(TABLE_NAME,
     * TABLE_C) turns this into CREATE TABLE IF NOT EXISTS c_record (...).
     */
    private String SQL_CREATE_TABLE_DEMO_RECORD = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "'_id' INTEGER " + " PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + "'file_hash' TEXT NOT NULL," +
            "'k' TEXT NOT NULL," +
            "'v1' TEXT NOT NULL," +
            "'v2' TEXT);";
    // SQLite has no TRUNCATE; an unqualified DELETE empties the table
    private String SQL_CLEAR_TABLE_DEMO_RECORD = "DELETE FROM " + TABLE_NAME;
    /**
     * getWritableDatabase opens the file and runs onCreate on first use; a failure here is
     * printed, not thrown.
     */
    public TransferDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        try {
            getWritableDatabase().enableWriteAheadLogging();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables are created in one transaction. If an SQLException is thrown, it is
        // caught and printed, setTransactionSuccessful is skipped, and endTransaction rolls all
        // three back.
        db.beginTransaction();
        try {
            db.execSQL(SQL_CREATE_TABLE_DEMO_RECORD.replace(TABLE_NAME, TABLE_C));
            db.execSQL(SQL_CREATE_TABLE_DEMO_RECORD.replace(TABLE_NAME, TABLE_S));
            db.execSQL(SQL_CREATE_TABLE_DEMO_RECORD.replace(TABLE_NAME, TABLE_S_F));
            db.setTransactionSuccessful();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Any failure before setTransactionSuccessful returns false, and the finally block rolls back
     * the whole transaction, so the three tables are left unchanged. An exception thrown by
     * endTransaction is only printed.
     */
    public boolean clearSqLiteDatebase() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            db.execSQL(SQL_CLEAR_TABLE_DEMO_RECORD.replace(TABLE_NAME, TABLE_C));
            db.execSQL(SQL_CLEAR_TABLE_DEMO_RECORD.replace(TABLE_NAME, TABLE_S));
            db.execSQL(SQL_CLEAR_TABLE_DEMO_RECORD.replace(TABLE_NAME, TABLE_S_F));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (null != db) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

}
