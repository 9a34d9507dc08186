package com.ixvolia.ello.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's telephony store, which Robolectric lacks: content://sms, content://mms (with part and
 * addr) and content://mms-sms (threads, canonical addresses, threadID) in one in-memory database;
 * an MMS part's data (a picture; a text or SMIL part keeps its own in the text column) is a file of
 * the store, which content://mms/part/<id> opens as a stream (a plain file stream: closing a
 * ParcelFileDescriptor needs java.io opened on Java 17).
 * A column a caller names that the table lacks is added on the fly, as the real store has them all.
 */
public final class FakeTelephonyProvider extends ContentProvider {
    private static SQLiteDatabase db;
    private static final Pattern NO_COLUMN = Pattern.compile("(?:no such column: |has no column named )(?:\\w+\\.)?(\\w+)");

    /** Installs the store under the sms, mms and mms-sms authorities, empty. */
    public static void install() {
        db = null;
        for (String authority : new String[] {"sms", "mms", "mms-sms"}) {
            Robolectric.buildContentProvider(FakeTelephonyProvider.class).create(authority);
        }
    }

    @Override
    public boolean onCreate() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                    + " type INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                    + " locked INTEGER DEFAULT 0, date INTEGER, date_sent INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, phone_id INTEGER DEFAULT -1)");
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, msg_box INTEGER, date INTEGER,"
                    + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, sub TEXT,"
                    + " m_type INTEGER, ct_t TEXT, ct_l TEXT, m_id TEXT, tr_id TEXT, st INTEGER, exp INTEGER,"
                    + " m_size INTEGER, sub_id INTEGER DEFAULT -1)");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                    + " name TEXT, cl TEXT, text TEXT, _data TEXT)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER,"
                    + " charset INTEGER DEFAULT 106)");
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT, date INTEGER DEFAULT 0,"
                    + " message_count INTEGER DEFAULT 0, snippet TEXT, read INTEGER DEFAULT 1, type INTEGER DEFAULT 0,"
                    + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0, archived INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        }
        return true;
    }

    /** The table and the row filter a URI names. */
    private static final class Target {
        String table;
        String where;
        List<String> args = new ArrayList<String>();
        Integer smsType;
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        List<String> seg = uri.getPathSegments();
        String authority = uri.getAuthority();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if ("sms".equals(authority)) {
            t.table = "sms";
            String[] boxes = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
            for (int i = 1; i < boxes.length; i++) {
                if (boxes[i].equals(first)) {
                    t.smsType = i;
                    t.where = "type = " + i;
                }
            }
            String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
            if (TextUtils.isDigitsOnly(last) && !last.isEmpty()) {
                t.where = "_id = " + last;
            }
        } else if ("mms".equals(authority)) {
            if (seg.size() >= 2 && "part".equals(seg.get(1))) {
                t.table = "part";
                t.where = "mid = " + seg.get(0);
            } else if (seg.size() >= 2 && "addr".equals(seg.get(1))) {
                t.table = "addr";
                t.where = "msg_id = " + seg.get(0);
            } else if ("part".equals(first)) {
                t.table = "part";
                if (seg.size() > 1) {
                    t.where = "_id = " + seg.get(1);
                }
            } else {
                t.table = "pdu";
                String[] boxes = {"", "inbox", "sent", "drafts", "outbox"};
                for (int i = 1; i < boxes.length; i++) {
                    if (boxes[i].equals(first)) {
                        t.where = "msg_box = " + i;
                    }
                }
                if (TextUtils.isDigitsOnly(first) && !first.isEmpty()) {
                    t.where = "_id = " + first;
                }
            }
        } else if ("canonical-address".equals(first) || "canonical-addresses".equals(first)) {
            t.table = "canonical_addresses";
            if (seg.size() > 1) {
                t.where = "_id = " + seg.get(1);
            }
        } else if ("conversations".equals(first) && seg.size() > 1) {
            t.table = "sms";
            t.where = "thread_id = " + seg.get(1);
        } else {
            t.table = "threads";
        }
        return t;
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    /** Runs the statement, adding each column the table lacks as the store would have it. */
    private static <T> T withColumns(String table, Callable<T> call) {
        for (int i = 0; ; i++) {
            try {
                return call.call();
            } catch (SQLiteException e) {
                Matcher m = NO_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (i > 20 || !m.find()) {
                    throw e;
                }
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static long threadFor(String[] addresses) {
        // A thread is its set of recipients, in whatever order they come: its ids are kept sorted.
        java.util.TreeSet<Long> sorted = new java.util.TreeSet<>();
        for (String address : addresses) {
            long id = -1;
            // The store finds a number however it is written (5551230081, +15551230081), as PhoneNumberUtils.compare does.
            Cursor c = db.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, null);
            while (id < 0 && c.moveToNext()) {
                if (PhoneNumberUtils.compare(c.getString(1), address)) id = c.getLong(0);
            }
            if (id < 0) {
                ContentValues v = new ContentValues();
                v.put("address", address);
                id = db.insert("canonical_addresses", null, v);
            }
            c.close();
            sorted.add(id);
        }
        String ids = TextUtils.join(" ", sorted);
        Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", new String[] {ids},
                null, null, null);
        long thread;
        if (c.moveToFirst()) {
            thread = c.getLong(0);
        } else {
            ContentValues v = new ContentValues();
            v.put("recipient_ids", ids);
            thread = db.insert("threads", null, v);
        }
        c.close();
        return thread;
    }

    /** Keeps a thread's count, date, snippet and read state in step with its messages. */
    private static void refreshThread(long thread) {
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = ?)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?),"
                + " date = IFNULL((SELECT MAX(date) FROM sms WHERE thread_id = ?), date),"
                + " snippet = IFNULL((SELECT body FROM sms WHERE thread_id = ? ORDER BY date DESC LIMIT 1), snippet),"
                + " read = (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND read = 0) = 0 WHERE _id = ?",
                new Object[] {thread, thread, thread, thread, thread, thread});
    }

    private static void refreshThreads() {
        Cursor c = db.query("threads", new String[] {"_id"}, null, null, null, null, null);
        while (c.moveToNext()) {
            refreshThread(c.getLong(0));
        }
        c.close();
    }

    @Override
    public Cursor query(Uri uri, final String[] projection, String selection, String[] args, final String order) {
        if ("mms-sms".equals(uri.getAuthority()) && uri.getPathSegments().size() > 0
                && "threadID".equals(uri.getPathSegments().get(0))) {
            List<String> recipients = uri.getQueryParameters("recipient");
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {threadFor(recipients.toArray(new String[0]))});
            return cursor;
        }
        final Target t = target(uri);
        final String where = and(t.where, selection);
        final String[] whereArgs = args;
        return withColumns(t.table, () -> {
            Cursor c = db.query(t.table, projection, where, whereArgs, null, null, order);
            c.getCount();
            return c;
        });
    }

    @Override
    public Uri insert(Uri uri, final ContentValues values) {
        final Target t = target(uri);
        if ("sms".equals(t.table)) {
            if (t.smsType != null && !values.containsKey("type")) {
                values.put("type", t.smsType);
            }
            if (!values.containsKey("date")) {
                values.put("date", new java.util.Date().getTime()); // the phone's clock (AppRun moves it)
            }
            if (!values.containsKey("thread_id") && values.getAsString("address") != null) {
                values.put("thread_id", threadFor(new String[] {values.getAsString("address")}));
            }
        } else if ("part".equals(t.table) && !values.containsKey("mid") && uri.getPathSegments().size() > 1) {
            values.put("mid", uri.getPathSegments().get(0));
        } else if ("addr".equals(t.table) && !values.containsKey("msg_id")) {
            values.put("msg_id", uri.getPathSegments().get(0));
        } else if ("pdu".equals(t.table) && t.where != null && t.where.startsWith("msg_box") && !values.containsKey("msg_box")) {
            values.put("msg_box", Integer.parseInt(t.where.substring(t.where.indexOf('=') + 2)));
        }
        long id = withColumns(t.table, () -> db.insertOrThrow(t.table, null, values));
        if (values.containsKey("thread_id")) {
            Long thread = values.getAsLong("thread_id");
            // Long.MAX_VALUE is the MMS library's "no thread yet" (a notification not downloaded), no thread.
            if (thread != null && thread != Long.MAX_VALUE) {
                Cursor c = db.query("threads", new String[] {"_id"}, "_id = " + thread, null, null, null, null);
                if (!c.moveToFirst()) {
                    ContentValues v = new ContentValues();
                    v.put("_id", thread);
                    v.put("recipient_ids", "");
                    db.insert("threads", null, v);
                }
                c.close();
                refreshThread(thread);
            }
        }
        Uri row = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + ("part".equals(t.table)
                ? "/part" : "")), id);
        // As the phone's store: a text or SMIL part keeps its content in the text column, no file.
        String ct = values.getAsString("ct");
        if ("part".equals(t.table) && !"text/plain".equals(ct) && !"application/smil".equals(ct)) {
            File file = new File(getContext().getCacheDir(), "mms-part-" + id);
            db.execSQL("UPDATE part SET _data = ? WHERE _id = ?", new Object[] {file.getPath(), id});
            ShadowContentResolver resolver = Shadow.extract(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(row, () -> open(file, true));
            resolver.registerInputStreamSupplier(row, () -> open(file, false));
        }
        changed(row);
        return row;
    }

    @Override
    public int update(Uri uri, final ContentValues values, String selection, final String[] args) {
        final Target t = target(uri);
        final String where = and(t.where, selection);
        int n = withColumns(t.table, () -> db.update(t.table, values, where, args));
        refreshThreads();
        changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, final String[] args) {
        final Target t = target(uri);
        final String where = and(t.where, selection);
        int n;
        if ("threads".equals(t.table)) {
            // Deleting conversations deletes their messages; a thread with none left goes too.
            final String threads = where == null ? "" : " WHERE " + where;
            n = withColumns("sms", () -> {
                db.execSQL("DELETE FROM sms WHERE thread_id IN (SELECT _id FROM threads" + threads + ")",
                        args == null ? new Object[0] : args);
                db.execSQL("DELETE FROM pdu WHERE thread_id IN (SELECT _id FROM threads" + threads + ")",
                        args == null ? new Object[0] : args);
                return db.delete("threads", where, args);
            });
        } else {
            n = withColumns(t.table, () -> db.delete(t.table, where, args));
            db.execSQL("DELETE FROM threads WHERE _id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)"
                    + " AND _id NOT IN (SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)");
        }
        refreshThreads();
        changed(uri);
        return n;
    }

    @SuppressWarnings("unchecked")
    private static <T> T open(File file, boolean write) {
        try {
            // A part with no data written has no file: the store then finds none (the provider's answer).
            return (T) (write ? new FileOutputStream(file) : file.exists() ? new FileInputStream(file) : null);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the store's observers, as the system store does after every change. */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
