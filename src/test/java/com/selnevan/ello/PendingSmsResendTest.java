package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.selnevan.ello.ngn.NgnAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Messages left pending in the phone's store are moved to the outbox and sent over cellular. */
@RunWith(RobolectricTestRunner.class)
public class PendingSmsResendTest
{
	@Test
	public void pendingMessageIsResent() {
		Application app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		FakeSmsProvider.install();
		ContentValues pending = new ContentValues();
		pending.put("address", "+15550111");
		pending.put("body", "still waiting");
		pending.put("type", 6);
		pending.put("status", -1);
		app.getContentResolver().insert(Uri.parse("content://sms/"), pending);

		SmsSender.sendPendingSms();

		assertEquals("+15550111", shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams().getDestinationAddress());
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"),
				new String[] { "type", "status" }, null, null, null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		assertEquals(64, c.getInt(1));
		c.close();
		assertEquals(false, SmsSender.sendingInProgress);
	}

	@Test
	public void anEmptyPendingMessageDoesNotHoldBackTheNext() {
		Application app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		FakeSmsProvider.install();
		for (String body : new String[] { "", "still waiting" }) {
			ContentValues pending = new ContentValues();
			pending.put("address", "+15550111");
			pending.put("body", body);
			pending.put("type", 6);
			pending.put("status", -1);
			app.getContentResolver().insert(Uri.parse("content://sms/"), pending);
		}

		SmsSender.sendPendingSms();

		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"),
				new String[] { "_id" }, "body = ? AND type = 4", new String[] { "still waiting" }, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(false, SmsSender.sendingInProgress);
	}
}
