package com.selnevan.ello.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The content provider over smartchat.db, reached through SmartChatContract.authority. Each table
 * has one path (as the contract classes name them), and "path/#" addresses one row by _id. The
 * unread-count paths answer one row with an unread_count column for the number (or group id)
 * given as selectionArgs[0].
 */
public class ProviderBase extends ContentProvider {

    private static final String[][] TABLES = {
            {"address", "address"}, {"capability-status", "capability_status"},
            {"user-info", "user_info"}, {"status-message", "status_message"},
            {"group-info", "group_info"}, {"msgid-mapping", "msgid_mapping"},
            {"wifi-events", "wifi_events"}, {"group-members", "group_members"},
            {"deferred-message", "deferred_message"}, {"conversations", "conversations"},
            {"regcache", "regcache"}, {"conversation-detail", "conversation_detail"},
            {"call", "call"}, {"sms", "sms"}, {"multipartsms", "multipartsms"}, {"mms", "mms"},
            {"chat", "chat"}, {"voice-chat", "voice_chat"}, {"long-chat", "long_chat"},
            {"tracker", "tracker"}, {"social-user", "social_user"},
            {"registrationAnalyticsTracker", "registrationAnalyticsTracker"},
            {"callsAnalyticsTracker", "callsAnalyticsTracker"},
            {"terminateAppTracker", "terminateAppTracker"},
            {"confCallAnalyticsTracker", "confCallAnalyticsTracker"},
            {"wifiUsageAnalyticsTracker", "wifiUsageAnalyticsTracker"},
            {"mobileDataUsageAnalyticsTracker", "mobileDataUsageAnalyticsTracker"},
            {"group-delivery-status", "group_delivery_status"}, {"cache-entry", "cache_entry"},
            {"remembered-ap", "remembered_ap"}};

    /** Unread-count path, table, and the column selectionArgs[0] is matched against. */
    private static final String[][] UNREAD = {
            {"sms-unread-count", "sms", "number"}, {"mms-unread-count", "mms", "number"},
            {"call-unread-count", "call", "number"}, {"chat-unread-count", "chat", "number"},
            {"longchat-unread-count", "long_chat", "number"},
            {"voicechat-unread-count", "voice_chat", "number"},
            {"group-sms-unread-count", "sms", "group_id"}, {"group-mms-unread-count", "mms", "group_id"},
            {"group-chat-unread-count", "chat", "group_id"},
            {"group-longchat-unread-count", "long_chat", "group_id"}};

    private static final int ROW = 1000;
    private static final int UNREAD_BASE = 2000;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        for (int i = 0; i < TABLES.length; i++) {
            matcher.addURI(SmartChatContract.authority, TABLES[i][0], i);
            matcher.addURI(SmartChatContract.authority, TABLES[i][0] + "/#", ROW + i);
        }
        for (int i = 0; i < UNREAD.length; i++) {
            matcher.addURI(SmartChatContract.authority, UNREAD[i][0], UNREAD_BASE + i);
        }
        return true;
    }

    private SQLiteDatabase db() {
        return SmartChatDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    private int match(Uri uri) {
        int code = matcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** Adds "_id = ?" to the selection when the URI names one row. */
    private static String rowSelection(int code, Uri uri, String selection) {
        if (code < ROW || code >= UNREAD_BASE) {
            return selection;
        }
        String byId = "_id = ?";
        return (selection == null || selection.isEmpty()) ? byId : byId + " AND (" + selection + ")";
    }

    /** Puts the row's id before the selection's arguments when the URI names one row. */
    private static String[] rowArgs(int code, Uri uri, String[] selectionArgs) {
        if (code < ROW || code >= UNREAD_BASE) {
            return selectionArgs;
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private static String table(int code) {
        return TABLES[code % ROW][1];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int code = match(uri);
        if (code >= UNREAD_BASE) {
            String[] unread = UNREAD[code - UNREAD_BASE];
            return db().rawQuery("SELECT count(*) AS unread_count FROM " + unread[1] + " WHERE "
                    + unread[2] + " = ? AND read = 0", new String[] {selectionArgs[0]});
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(code));
        Cursor cursor = builder.query(db(), projection, rowSelection(code, uri, selection),
                rowArgs(code, uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        String kind = code >= UNREAD_BASE ? UNREAD[code - UNREAD_BASE][0] : table(code);
        return (code >= ROW && code < UNREAD_BASE ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + SmartChatContract.authority + "." + kind;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code >= ROW) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = db().insert(table(code), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = db().update(table(code), values, rowSelection(code, uri, selection), rowArgs(code, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = db().delete(table(code), rowSelection(code, uri, selection), rowArgs(code, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Opens the file a row keeps in its _data column, such as a group photo at group-info/#.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int code = match(uri);
        Cursor cursor = query(uri, new String[] {"_data"}, null, null, null);
        String path = null;
        try {
            if (code >= ROW && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
