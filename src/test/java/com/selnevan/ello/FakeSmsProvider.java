package com.selnevan.ello;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/** The phone's content://sms store, which Robolectric lacks: one in-memory table. */
public final class FakeSmsProvider extends ContentProvider
{
	private SQLiteDatabase db;

	public static FakeSmsProvider install() {
		installSmsService();
		return Robolectric.buildContentProvider(FakeSmsProvider.class).create("sms").get();
	}

	/**
	 * The phone's SMS service, which SmsManager asks for the subscription before it splits or sends
	 * a text: subscription 0, and nothing else. Robolectric records what is sent.
	 */
	@SuppressWarnings("unchecked")
	private static void installSmsService() {
		try {
			Class<? extends IInterface> iSms = (Class<? extends IInterface>) Class.forName("com.android.internal.telephony.ISms");
			Binder binder = new Binder();
			Object service = Proxy.newProxyInstance(iSms.getClassLoader(), new Class<?>[] { iSms }, (proxy, method, args) -> {
				if (method.getName().equals("asBinder")) {
					return binder;
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return Boolean.FALSE;
				}
				return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
			});
			ShadowServiceManager.addBinderService("isms", iSms, (IInterface) service);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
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
