/*
 * Stand-in for Android's call-log provider (authority "call_log"), which the Robolectric host does
 * not have: one SQLite table "calls" in this device's storage with the columns the call-log task
 * reads and writes. The host registers it (tests, AppLauncher); the app only talks to it through
 * the ContentResolver.
 */
package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("host_calllog.db"), null);
        db.execSQL("create table if not exists calls(_id integer primary key autoincrement, date integer,"
                + " type integer, is_read integer, number text, lookup_uri text, numbertype integer, name text,"
                + " geocoded_location text, duration integer, matched_number text, formatted_number text,"
                + " countryiso text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("calls", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("calls", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("calls", values, selection, selectionArgs);
    }
}
