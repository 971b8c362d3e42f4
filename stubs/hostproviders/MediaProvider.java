/*
 * Stand-in for Android's media provider (authority "media"), which the Robolectric host does not
 * have: one SQLite table of files in this device's storage, with media_type telling images (1),
 * audio (2) and video (3) apart. Paths served, as the photo, audio and document tasks use them:
 * <volume>/images/media, <volume>/audio/media, <volume>/video/media and <volume>/file. The host
 * registers it (tests, AppLauncher); nothing here scans the disk.
 */
package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("host_media.db"), null);
        db.execSQL("create table if not exists files(_id integer primary key autoincrement, _data text,"
                + " _display_name text, mime_type text, title text, bucket_display_name text,"
                + " date_added integer, date_modified integer, _size integer default 0,"
                + " media_type integer default 0)");
        return true;
    }

    /** The media_type of a path's collection, or -1 for the whole file table. */
    private static int mediaType(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (path.size() > 1 ? path.get(1) : "file") {
            case "images":
                return 1;
            case "audio":
                return 2;
            case "video":
                return 3;
            default:
                return -1;
        }
    }

    private static String where(Uri uri, String selection) {
        int type = mediaType(uri);
        if (type < 0) {
            return selection;
        }
        return selection == null ? "media_type = " + type : "media_type = " + type + " and (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (mediaType(uri) > 0) {
            values.put("media_type", mediaType(uri));
        }
        long id = db.insert("files", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }
}
