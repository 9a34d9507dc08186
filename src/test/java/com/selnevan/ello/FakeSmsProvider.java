package com.selnevan.ello;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The phone's content://sms store, which Robolectric lacks: one in-memory table. */
public final class FakeSmsProvider extends ContentProvider
{
	private SQLiteDatabase db;

	public static FakeSmsProvider install() {
		return Robolectric.buildContentProvider(FakeSmsProvider.class).create("sms").get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, type INTEGER,"
				+ " status INTEGER, read INTEGER, date INTEGER, thread_id INTEGER, phone_id INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query("sms", projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("sms", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("sms", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
