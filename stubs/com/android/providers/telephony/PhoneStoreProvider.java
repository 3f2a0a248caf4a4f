// Stand-in for the phone's own message and contact stores (the Telephony and Contacts providers),
// which the Android host here does not have (see README.md). One provider over an in-memory SQLite
// database answers the authorities sms, mms, mms-sms and com.android.contacts, with the phone's
// column names, for the URIs that the project's own code uses. SMS dates are in milliseconds, MMS
// dates in seconds, as on a phone.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class PhoneStoreProvider extends ContentProvider {
    private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed");
    private static final String[] SCHEMA = {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                    + " date INTEGER, body TEXT, type INTEGER DEFAULT 1, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                    + " msg_box INTEGER DEFAULT 1, read INTEGER DEFAULT 0, m_type INTEGER DEFAULT 132)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, _data TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT, photo_uri TEXT)",
            // every message of every thread, MMS dates in ms and an MMS's text part as its body
            "CREATE VIEW msgs AS SELECT thread_id, date, body, type AS box, read FROM sms UNION ALL"
                    + " SELECT thread_id, date * 1000, (SELECT text FROM part WHERE mid = pdu._id AND ct LIKE 'text/%'),"
                    + " msg_box, read FROM pdu",
            "CREATE VIEW conversations AS SELECT _id, recipient_ids,"
                    + " (SELECT max(date) FROM msgs WHERE thread_id = t._id) AS date,"
                    + " (SELECT count(*) FROM msgs WHERE thread_id = t._id) AS message_count,"
                    + " (SELECT body FROM msgs WHERE thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet,"
                    + " (SELECT count(*) = 0 FROM msgs WHERE thread_id = t._id AND read = 0) AS read,"
                    + " (SELECT count(*) FROM msgs WHERE thread_id = t._id AND box = 5) AS error,"
                    + " (recipient_ids LIKE '% %') AS type FROM threads t"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so each new instance starts empty and its data is
        // gone with it, whereas the phone's own stores persist.
        db = SQLiteDatabase.create(null);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("/threadID".equals(uri.getPath())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadId(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Route r = route(uri);
        String where = r.where(selection);
        if (r.table.equals("conversations")) {
            where = "message_count > 0" + (where == null ? "" : " AND " + where);
        }
        return db.query(r.table, projection, where, r.args(selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route r = route(uri);
        ContentValues row = new ContentValues(values);
        row.putAll(r.fixed);
        if (r.table.equals("sms") && !row.containsKey("thread_id")) {
            // The phone's SMS provider also fills in the current time when the values have no
            // date; this one leaves the date empty.
            row.put("thread_id", threadId(Arrays.asList(row.getAsString("address").split(","))));
        }
        long id = db.insert(r.table, null, row);
        if (r.table.equals("part")) {
            ContentValues data = new ContentValues();
            data.put("_data", new File(getContext().getCacheDir(), "part" + id).getPath());
            db.update("part", data, "_id = ?", new String[]{String.valueOf(id)});
            return Uri.parse("content://mms/part/" + id);
        }
        return Uri.parse("content://" + uri.getAuthority() + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route r = route(uri);
        return db.update(r.table, values, r.where(selection), r.args(selectionArgs));
    }

    /** Deleting content://mms-sms/conversations/ID removes the thread and its messages. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route r = route(uri);
        if (!r.table.equals("conversations")) {
            return db.delete(r.table, r.where(selection), r.args(selectionArgs));
        }
        String[] thread = {r.fixed.getAsString("_id")};
        int count = db.delete("sms", "thread_id = ?", thread) + db.delete("pdu", "thread_id = ?", thread);
        db.delete("threads", "_id = ?", thread);
        return count;
    }

    /** The bytes of a part (content://mms/part/ID), kept in the file its _data names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("part", new String[]{"_data"}, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the phone's SMS and MMS providers return a MIME type for their URIs.
        return null;
    }

    /** The thread of exactly these recipients, created when there is none. */
    private long threadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            ids.add(canonicalId(recipient.trim()));
        }
        String key = TextUtils.join(" ", ids);
        try (Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{key}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues row = new ContentValues();
        row.put("recipient_ids", key);
        return db.insert("threads", null, row);
    }

    private long canonicalId(String address) {
        try (Cursor c = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(c.getString(1), address)) {
                    return c.getLong(0);
                }
            }
        }
        ContentValues row = new ContentValues();
        row.put("address", address);
        return db.insert("canonical_addresses", null, row);
    }

    /**
     * The table a URI names, and the column values its path fixes: a box (sms/inbox), a row
     * (sms/5), or the message of a part or address (mms/5/part).
     */
    private static Route route(Uri uri) {
        Route r = new Route();
        List<String> path = uri.getPathSegments();
        String authority = uri.getAuthority();
        if (authority.equals("com.android.contacts")) {
            r.table = "phones";
            return r;
        }
        if (authority.equals("mms-sms")) {
            r.table = path.get(0).equals("canonical-addresses") ? "canonical_addresses" : "conversations";
            if (path.size() > 1) {
                r.fixed.put("_id", path.get(1));
            }
            return r;
        }
        r.table = authority.equals("sms") ? "sms" : "pdu";
        String id = null;
        for (String segment : path) {
            int box = BOXES.indexOf(segment);
            if (box > 0) {
                r.fixed.put(r.table.equals("sms") ? "type" : "msg_box", box);
            } else if (segment.equals("part") || segment.equals("addr")) {
                r.table = segment;
                if (id != null) {
                    r.fixed.put(segment.equals("part") ? "mid" : "msg_id", id);
                }
                id = null;
            } else if (box < 0) {
                id = segment;
            }
        }
        if (id != null) {
            r.fixed.put("_id", id);
        }
        return r;
    }

    private static final class Route {
        String table;
        final ContentValues fixed = new ContentValues();

        String where(String selection) {
            List<String> terms = new ArrayList<>();
            for (String column : fixed.keySet()) {
                terms.add(column + " = ?");
            }
            if (!TextUtils.isEmpty(selection)) {
                terms.add("(" + selection + ")");
            }
            return terms.isEmpty() ? null : TextUtils.join(" AND ", terms);
        }

        String[] args(String[] selectionArgs) {
            List<String> args = new ArrayList<>();
            for (String column : fixed.keySet()) {
                args.add(fixed.getAsString(column));
            }
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            return args.toArray(new String[0]);
        }
    }
}
