/*
 * Creates and accesses SQLite files for call log, SMS/MMS and contact backups, choosing which
 * tables to create from the helper's database file name. rawQuery and insert work on the helper's
 * own database through getWritableDatabase and close it after each call, so every call reopens it.
 * query and getReadDataBase instead open any given file path read-only, outside the helper; the
 * cursor from query closes that database when the cursor itself is closed.
 */
package com.syteza.clone.contracts.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Schema version used by the two shortest constructors.
     */
    private final static int version = 1;
    private final Context mContext;

    public DBHelper(Context context, String string, SQLiteDatabase.CursorFactory cursorFactory, int i, DatabaseErrorHandler databaseErrorHandler) {
        super(context, string, cursorFactory, i, databaseErrorHandler);
        mContext = context;
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    public DBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public DBHelper(Context context, String name) {
        this(context, name, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String dbName = getDatabaseName();

        // Uses substring matching, checked in this order: a name containing "calllog.db" gets the
        // call log table, else "sms.db" gets the SMS table plus three MMS tables, else
        // "contact.db" gets three contact tables; any other name gets no tables at all.
        if (dbName.contains(DbContents.CALLLOG_DB_NAME)) {
            sqLiteDatabase.execSQL(DbContents.CALLLOG_TAB_CREATE_SQL);
        } else if (dbName.contains(DbContents.SMS_DB_NAME)) {
            sqLiteDatabase.execSQL(DbContents.SMS_TAB_CREATE_SQL);
            sqLiteDatabase.execSQL(DbContents.MMS_PDU_TAB_CREATE_SQL);
            sqLiteDatabase.execSQL(DbContents.MMS_ADDR_TAB_CREATE_SQL);
            sqLiteDatabase.execSQL(DbContents.MMS_PART_TAB_CREATE_SQL);
        } else if (dbName.contains(DbContents.CONTACT_DB_NAME)) {
            sqLiteDatabase.execSQL(DbContents.CONTACT_RAW_TAB_CREATE_SQL);
            sqLiteDatabase.execSQL(DbContents.CONTACT_DATA_TAB_CREATE_SQL);
            sqLiteDatabase.execSQL(DbContents.CONTACT_GROUP_TAB_CREATE_SQL);
        }
    }


    /**
     * Only version 1 exists here, so an upgrade changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns every row as strings, with nulls as "". The result is null when the database cannot
     * be opened, and also when the query or conversion throws, because result then keeps its
     * initial null.
     */
    public String[][] rawQuery(String sql, String[] args) {
        String result[][] = null;
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }

        try {
            cursor = db.rawQuery(sql, args);
            result = cursorToArray(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // cursorToArray has already closed the cursor on success, so the isClosed check
                // avoids a second close.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The helper's database is closed after every query, so each call pays for a fresh
                // open.
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds a rows-by-columns array, e.g. 3 rows of 4 columns give String[3][4], reading each row
     * by position. The cursor is always closed here, even when reading fails, and the error is
     * then rethrown to the caller.
     */
    public String[][] cursorToArray(Cursor cursor) throws Exception {
        if (cursor == null) {
            return null;
        }

        String result[][] = null;
        String[] columnName;
        columnName = cursor.getColumnNames();
        result = new String[cursor.getCount()][columnName.length];
        try {
            for (int i = 0; i < cursor.getCount(); i++) {

                cursor.moveToPosition(i);
                for (int j = 0; j < columnName.length; j++) {
                    result[i][j] = cursor.getString(j) == null ? "" : cursor.getString(j);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public Cursor query(String dbFile, String tableName, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            final SQLiteDatabase opened = db;
            // Wrapping the cursor ties the database's lifetime to it: the caller must close the
            // cursor, which then also closes the read-only database opened here.
            cursor = new CursorWrapper(db.query(tableName, projection, selection, args, null, null, sortOrder)) {
                @Override
                public void close() {
                    super.close();
                    opened.close();
                }
            };
        } catch (Exception e) {
            // On any failure the database is closed and null is returned, so callers must check
            // for null.
            e.printStackTrace();
            if (db != null) {
                db.close();
            }
        }

        return cursor;
    }

    /**
     * The caller owns the returned database and must close it; null means the file could not be
     * opened.
     */
    public SQLiteDatabase getReadDataBase(String dbFile) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return db;
    }

    public long insert(String table, ContentValues values) {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            // Returns 0 when the database cannot be opened; SQLiteDatabase.insert itself returns
            // -1 when the row is rejected.
            return 0;
        }
        long id = db.insert(table, null, values);
        db.close();
        return id;
    }
}
