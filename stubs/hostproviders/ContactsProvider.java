/*
 * Stand-in for Android's contacts provider (authority "com.android.contacts"), which the Robolectric
 * host does not have: raw contacts, their data rows and groups in one SQLite file in this device's
 * storage. Each raw contact is its own contact (no aggregation), so contact_id is the raw contact's
 * id. Paths served, as the contacts task uses them: contacts, raw_contacts, data (with the raw
 * contact's starred and account_type), groups, each of these with /<id> for one row, and
 * contacts/<id>/photo (the photo row's DATA15).
 * The host registers it (tests, AppLauncher).
 */
package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("host_contacts.db"), null);
        db.execSQL("create table if not exists raw_contacts(_id integer primary key autoincrement,"
                + " contact_id integer, account_name text, account_type text, dirty integer default 0,"
                + " starred integer default 0, aggregation_mode integer default 0, deleted integer default 0,"
                + " sync1 text, sync2 text, sync3 text, sync4 text)");
        StringBuilder data = new StringBuilder("create table if not exists data(_id integer primary key"
                + " autoincrement, raw_contact_id integer, mimetype text");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" text");
        }
        db.execSQL(data.append(", data15 blob)").toString());
        db.execSQL("create table if not exists groups(_id integer primary key autoincrement, account_name text,"
                + " account_type text, title text, dirty integer default 0, notes text, favorites integer default 0,"
                + " group_visible integer default 0, group_is_read_only integer default 0, deleted integer default 0,"
                + " sync1 text, sync2 text, sync3 text, sync4 text)");
        db.execSQL("create view if not exists contacts as select contact_id as _id, starred from raw_contacts"
                + " where deleted = 0");
        db.execSQL("create view if not exists data_view as select data.*, raw_contacts.contact_id,"
                + " raw_contacts.starred, raw_contacts.account_type from data join raw_contacts"
                + " on data.raw_contact_id = raw_contacts._id");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The selection, narrowed to one row for an item path such as groups/<id>. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2) {
            return selection;
        }
        String row = "_id = " + Long.parseLong(path.get(1));
        return selection == null ? row : row + " and (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && "contacts".equals(path.get(0)) && "photo".equals(path.get(2))) {
            return db.query("data_view", new String[]{"data15"}, "contact_id = ? and mimetype = ?",
                    new String[]{path.get(1), "vnd.android.cursor.item/photo"}, null, null, null);
        }
        String table = table(uri);
        return db.query("data".equals(table) ? "data_view" : table, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        if ("raw_contacts".equals(table)) {
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update(table, contact, "_id = " + id, null);
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }
}
