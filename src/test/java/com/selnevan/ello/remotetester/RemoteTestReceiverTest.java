package com.selnevan.ello.remotetester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.FeatureFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The remote tester's CMD_* broadcasts are answered with NOTIFY_* broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTestReceiverTest
{
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		FeatureFlags.registered = false;
	}

	private static void setRemoteTest(boolean on) {
		if (RemoteTestUtil.isRemoteTestInProgress() != on) {
			RemoteTestUtil.toggleRemoteTest();
		}
	}

	private List<Intent> sent() {
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void commandsWhileUnregisteredAreRefused() {
		setRemoteTest(true);
		Intent sms = new Intent("com.ixvolia.ello.CMD_SEND_SMS").putExtra("E164", "+15550101").putExtra("Text", "hi");
		new SCTestRequestReceiver().onReceive(app, sms);
		Intent smsStatus = sent().get(sent().size() - 1);
		assertEquals("com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS", smsStatus.getAction());
		assertEquals("+15550101", smsStatus.getStringExtra("E164"));
		assertEquals("not registered", smsStatus.getStringExtra("Status"));

		new SCTestRequestReceiver().onReceive(app, new Intent("com.ixvolia.ello.CMD_MAKE_CALL").putExtra("E164", "+15550102"));
		Intent callFailed = sent().get(sent().size() - 1);
		assertEquals("com.ixvolia.ello.NOTIFY_CALL_FAILED", callFailed.getAction());
		assertEquals("not registered", callFailed.getStringExtra("Reason"));
	}

	@Test
	public void anMmsWhileUnregisteredIsRefused() {
		setRemoteTest(true);
		ArrayList<String> numbers = new ArrayList<String>(Arrays.asList("+15550103"));
		new SCTestRequestReceiver().onReceive(app, new Intent("com.ixvolia.ello.CMD_SEND_MMS")
				.putStringArrayListExtra("E164Array", numbers).putExtra("Text", "hi"));
		Intent mmsStatus = sent().get(sent().size() - 1);
		assertEquals("com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS", mmsStatus.getAction());
		assertEquals(numbers, mmsStatus.getStringArrayListExtra("E164Arr"));
		assertEquals("not registered", mmsStatus.getStringExtra("Status"));
	}

	@Test
	public void aReceivedSmsGoesOnlyToAppsAllowedToReceiveSms() throws Exception {
		setRemoteTest(true);
		// Another app on the phone, which may not receive SMS, and this app, which may.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		final List<String> got = new ArrayList<String>();
		for (Context receiving : new Context[] {app.createPackageContext(other.packageName, 0), app}) {
			receiving.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					got.add(context.getPackageName() + " " + intent.getStringExtra("Text"));
				}
			}, new IntentFilter("com.ixvolia.ello.NOTIFY_RECV_SMS"), Context.RECEIVER_EXPORTED);
		}
		TestResponseSender.notifyRecvSms("+15550104", "hello");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(app.getPackageName() + " hello"), got);
	}

	@Test
	public void commandsAreIgnoredOutsideARemoteTest() {
		setRemoteTest(false);
		new SCTestRequestReceiver().onReceive(app, new Intent("com.ixvolia.ello.CMD_MAKE_CALL").putExtra("E164", "+15550102"));
		assertTrue(sent().isEmpty());
	}
}
