package com.ixvolia.ello.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The phone's contacts and call log, which Robolectric lacks: content://com.android.contacts
 * (contacts, data with its phones and structured names, phone_lookup matched as
 * PhoneNumberUtils.compare does, no photos) and content://call_log/calls, in one in-memory database.
 * Each contact has one raw contact of the same id. The observers of Contacts.CONTENT_URI and of
 * CallLog.Calls.CONTENT_URI hear of each change.
 */
public final class FakeContactsProvider extends ContentProvider {
    private static SQLiteDatabase db;
    /** The data rows with their contact's columns, as the store's data view has them. */
    private static final String DATA = "SELECT d.*, d.contact_id AS raw_contact_id, c.display_name, c.photo_id, c.starred,"
            + " c.lookup, NULL AS account_type_and_data_set FROM data d JOIN contacts c ON c._id = d.contact_id";

    /** Installs the store under the contacts and call log authorities, empty. */
    public static void install() {
        db = null;
        for (String authority : new String[] {ContactsContract.AUTHORITY, CallLog.AUTHORITY}) {
            Robolectric.buildContentProvider(FakeContactsProvider.class).create(authority);
        }
    }

    @Override
    public boolean onCreate() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER DEFAULT 0,"
                    + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 1, lookup TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data15 BLOB)");
            db.execSQL("CREATE VIEW view_data AS " + DATA);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, presentation INTEGER DEFAULT 1,"
                    + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, features INTEGER DEFAULT 0,"
                    + " subscription_component_name TEXT, subscription_id TEXT, new INTEGER DEFAULT 1, name TEXT,"
                    + " numbertype INTEGER, numberlabel TEXT, countryiso TEXT, is_read INTEGER DEFAULT 0,"
                    + " normalized_number TEXT, formatted_number TEXT, photo_id INTEGER DEFAULT 0, last_modified INTEGER)");
        }
        return true;
    }

    /** A contact with one mobile number, as the user saves it in the phone's contacts app. */
    public static void addContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = db.insert("contacts", null, contact);
        db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[] {"lookup" + id, id});
        String[] parts = name.trim().split("\\s+", 2);
        ContentValues structured = new ContentValues();
        structured.put("contact_id", id);
        structured.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        structured.put(StructuredName.DISPLAY_NAME, name);
        structured.put(StructuredName.GIVEN_NAME, parts[0]);
        structured.put(StructuredName.FAMILY_NAME, parts.length > 1 ? parts[1] : null);
        db.insert("data", null, structured);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        phone.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(number, "US"));
        db.insert("data", null, phone);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    /** The call log's rows, newest first. */
    public static Cursor calls() {
        return db.query("calls", null, null, null, null, null, "date DESC, _id DESC");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return db.query("calls", projection, selection, args, null, null, order, uri.getQueryParameter("limit"));
        }
        if ("phone_lookup".equals(first) && seg.size() > 1) {
            // PhoneLookup: the contacts that have the number, however it is written.
            String[] columns = projection != null ? projection : new String[] {"_id", "display_name", "number", "type", "label"};
            MatrixCursor found = new MatrixCursor(columns);
            Cursor c = db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label,"
                    + " photo_id, lookup FROM view_data WHERE mimetype = ?", new String[] {Phone.CONTENT_ITEM_TYPE});
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(c.getString(2), seg.get(1))) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int index = c.getColumnIndex(columns[i]);
                    row[i] = index < 0 ? null : c.getString(index);
                }
                found.addRow(row);
            }
            c.close();
            return found;
        }
        if ("contacts".equals(first)) {
            // A contact's photo (contacts/<id>/photo): the phone's contacts have none.
            if (seg.size() > 2) return new MatrixCursor(projection != null ? projection : new String[] {"data15"});
            String where = seg.size() > 1 ? and("_id = " + Long.parseLong(seg.get(1)), selection) : selection;
            return db.query("contacts", projection, where, args, null, null, order);
        }
        // data, data/phones (and a row of either by its id)
        String where = selection;
        if (seg.size() > 1 && "phones".equals(seg.get(1))) {
            where = and("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'", where);
        }
        String last = seg.get(seg.size() - 1);
        if (TextUtils.isDigitsOnly(last)) where = and("_id = " + last, where);
        return db.query("view_data", projection, where, args, null, null, order);
    }

    private static String and(String a, String b) {
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the call log takes rows from apps here (the dialer's, the app's); contacts come from addContact.
        long id = db.insertOrThrow("calls", null, values);
        changed();
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("calls", values, selection, args);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("calls", selection, args);
        changed();
        return n;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
