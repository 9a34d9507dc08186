package com.selnevan.ello.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.FakeSmsProvider;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A text goes over SIP when Wi-Fi SMS is registered and enabled, else over cellular. */
@RunWith(RobolectricTestRunner.class)
public class SmsRoutingTest
{
	private static final Uri SMS = Uri.parse("content://sms/");
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		FakeSmsProvider.install();
		// The app's store, which a text sent over SIP is handed to, runs as the engine starts it.
		Engine.initMediaStack().getCallLogService().start();
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		NgnSettings settings = Engine.initMediaStack().getSettings();
		settings.putBoolean(ConfigKeys.WIFI_SMS_ENG_MENU, true);
		settings.putBoolean(ConfigKeys.WIFI_SMS_SETTINGS, true);
		settings.putString(ConfigKeys.SMSC_URI, "sip:+15550100123@127.0.0.1");
	}

	private int[] typeAndStatus(String body) {
		Cursor c = app.getContentResolver().query(SMS, new String[] { "type", "status" }, "body = ?",
				new String[] { body }, null);
		c.moveToFirst();
		int[] result = { c.getInt(0), c.getInt(1) };
		c.close();
		return result;
	}

	@Test
	public void withoutWifiSmsTheTextGoesOverCellular() {
		RegistrationRulesUtil.RegFeatureTags.wifiSms = false;
		SmsSender.sendWiFiSms(app, "+1 555-0100", "hello", true, 0);
		assertEquals("+1 555-0100", shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(4, typeAndStatus("hello")[0]);
	}

	@Test
	public void withWifiSmsTheTextIsQueuedBehindTheOneOnSip() {
		RegistrationRulesUtil.RegFeatureTags.wifiSms = true;
		ContentValues sending = new ContentValues();
		sending.put("address", "+15550100");
		sending.put("body", "first");
		sending.put("type", 4);
		sending.put("status", 32);
		app.getContentResolver().insert(SMS, sending);

		SmsSender.sendWiFiSms(app, "+1 555-0100", "second", true, 0);

		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		int[] queued = typeAndStatus("second");
		assertEquals(6, queued[0]);
		assertEquals(64, queued[1]);
	}
}
