/*
 * Stand-in for Android's telephony providers ("sms", "mms", "mms-sms"), which the Robolectric host
 * does not have. The host registers this class once per authority; all three share one SQLite file
 * in this device's storage: sms, pdu, addr, part (attachments, not text, as files under <files>/mms_parts) and
 * the threads that "mms-sms/threadID" hands out per recipient. Paths served, as the SMS task uses
 * them: sms; mms, mms/part, mms/part/<id>, mms/<id>/addr, mms/<id>/part; mms-sms/threadID.
 */
package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class TelephonyProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("host_telephony.db"), null);
        db.execSQL("create table if not exists sms(_id integer primary key autoincrement, thread_id integer,"
                + " address text, person integer, date integer, date_sent integer, protocol integer, read integer,"
                + " status integer, type integer, reply_path_present integer, subject text, body text,"
                + " service_center text, seen integer, locked integer)");
        db.execSQL("create table if not exists pdu(_id integer primary key autoincrement, thread_id integer,"
                + " date integer, date_sent integer, msg_box integer, read integer, m_id text, sub text,"
                + " sub_cs integer, ct_t text, ct_l text, m_cls text, m_type integer, v integer, m_size integer,"
                + " pri integer, rr integer, tr_id text, d_rpt integer, seen integer, locked integer)");
        db.execSQL("create table if not exists addr(_id integer primary key autoincrement, msg_id integer,"
                + " contact_id integer, address text, type integer, charset integer)");
        db.execSQL("create table if not exists part(_id integer primary key autoincrement, mid integer,"
                + " seq integer, ct text, name text, chset integer, cid text, cl text, ctt_s integer,"
                + " ctt_t text, _data text, text text)");
        db.execSQL("create table if not exists threads(_id integer primary key autoincrement,"
                + " recipient_ids text unique)");
        return true;
    }

    /** The table a path names; for mms/<id>/addr and mms/<id>/part the message id goes into where. */
    private String table(Uri uri, StringBuilder where) {
        List<String> path = uri.getPathSegments();
        if ("sms".equals(uri.getAuthority())) {
            return "sms";
        }
        if (path.isEmpty()) {
            return "pdu";
        }
        if ("part".equals(path.get(0))) {
            if (path.size() > 1) {
                where.append("_id = ").append(Long.parseLong(path.get(1)));
            }
            return "part";
        }
        long message = Long.parseLong(path.get(0));
        if (path.size() > 1 && "addr".equals(path.get(1))) {
            where.append("msg_id = ").append(message);
            return "addr";
        }
        if (path.size() > 1 && "part".equals(path.get(1))) {
            where.append("mid = ").append(message);
            return "part";
        }
        where.append("_id = ").append(message);
        return "pdu";
    }

    private static String and(StringBuilder where, String selection) {
        if (where.length() == 0) {
            return selection;
        }
        return selection == null ? where.toString() : where + " and (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority())) {
            // Threads are matched on the exact recipient text in the order given, whereas the
            // platform's provider first maps addresses to canonical ids, so the same recipients in
            // another order or format get another thread here.
            String recipient = String.join(" ", uri.getQueryParameters("recipient"));
            ContentValues thread = new ContentValues();
            thread.put("recipient_ids", recipient);
            db.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
            return db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{recipient}, null, null, null);
        }
        StringBuilder where = new StringBuilder();
        String table = table(uri, where);
        return db.query(table, projection, and(where, selection), selectionArgs, null, null, sortOrder);
    }

    /**
     * Gives null for every path, whereas the platform's SMS and MMS providers return a MIME type
     * for the paths they serve.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder where = new StringBuilder();
        String table = table(uri, where);
        values = new ContentValues(values);
        List<String> path = uri.getPathSegments();
        if ("addr".equals(table)) {
            values.put("msg_id", Long.parseLong(path.get(0)));
        } else if ("part".equals(table) && path.size() > 1 && !"part".equals(path.get(0))) {
            values.put("mid", Long.parseLong(path.get(0)));
        }
        // Rows are stored as given, whereas the platform's SMS provider fills in a missing date
        // and thread_id itself; here they stay unset.
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        if ("part".equals(table)) {
            String type = values.getAsString("ct");
            if (!"text/plain".equals(type) && !"application/smil".equals(type)) {
                // Attachments live in a file of their own, made empty here and written through openFile.
                File data = new File(getContext().getFilesDir(), "mms_parts/" + id);
                try {
                    data.getParentFile().mkdirs();
                    data.createNewFile();
                } catch (IOException e) {
                    return null;
                }
                ContentValues file = new ContentValues();
                file.put("_data", data.getAbsolutePath());
                db.update("part", file, "_id = " + id, null);
            }
            return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor part = query(uri, new String[]{"_data"}, null, null, null)) {
            if (part == null || !part.moveToFirst() || part.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(part.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        return db.delete(table(uri, where), and(where, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        return db.update(table(uri, where), values, and(where, selection), selectionArgs);
    }
}
