package com.ixvolia.mmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.mms.transaction.TransactionService;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.google.android.mms.pdu_alt.SendConf;
import com.ixvolia.ello.ui.FakeTelephonyProvider;
import com.ixvolia.stubs.mmsc.MmscServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An MMS the app sends through the smsmms library reaches the MMSC the configuration names, and
 * the recipient's download is handed to the library's TransactionService with that MMSC.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsThroughLibraryTest
{
	private MmscServer mmsc;
	private String mmscUrl;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		mmsc = new MmscServer();
		mmscUrl = "http://127.0.0.1:" + mmsc.start(0) + "/mms";
	}

	@After
	public void tearDown() {
		mmsc.stop();
	}

	/** A POST (the sender's M-Send.req) or GET (a download) at the MMSC stand-in; the answer's bytes. */
	public static byte[] exchange(String url, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				response.write(buffer, 0, n);
			}
		}
		return response.toByteArray();
	}

	@Test
	public void autoDownloadStopsWhenRoamingStartsAfterInit() throws Exception {
		// The library as the app starts it afresh, at home, with auto-retrieve on but not while roaming.
		Field instance = MmsLibWrapper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		MmsLibWrapper.getInstance().initMmsLib(app, mmscUrl, "", 0, 307200L, true, false, "+15550100",
				false, null, null, 0, "http", "agent", "profile", null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("auto_download_mms", false));

		// The phone starts roaming.
		shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SERVICE_STATE));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("auto_download_mms", true));
	}

	@Test
	public void sentMessageIsStoredAtTheMmscAndDownloadedFromIt() throws Exception {
		FakeTelephonyProvider.install();
		MmsLibWrapper lib = MmsLibWrapper.getInstance();
		lib.initMmsLib(app, mmscUrl, "", 0, 307200L, false, false, "+15550100",
				false, null, null, 0, "http", "agent", "profile", null);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_download_mms", true));

		// As the app sends a text to two recipients as one group message.
		assertEquals(lib.RESULT_OK, lib.sendGroupMms(app, null, new String[] { "+15550199", "+15550198" },
				"see you at 8", false));
		// The platform posts the library's M-Send.req to the carrier's MMSC.
		ShadowSmsManager.SendMultimediaMessageParams request = shadowOf(SmsManager.getDefault())
				.getLastSentMultimediaMessageParams();
		assertNotNull(request);
		byte[] sendReq;
		// (Through the descriptor: closing a ParcelFileDescriptor needs java.io opened on Java 17.)
		try (InputStream in = new FileInputStream(app.getContentResolver()
				.openFileDescriptor(request.getContentUri(), "r").getFileDescriptor())) {
			sendReq = in.readAllBytes();
		}
		SendConf conf = (SendConf) new PduParser(exchange(mmscUrl, sendReq)).parse();
		assertEquals(PduHeaders.RESPONSE_STATUS_OK, conf.getResponseStatus());

		// The recipient's download is handed to the library's TransactionService with that MMSC.
		String location = mmsc.contentLocation(new String(conf.getMessageId(), "US-ASCII"));
		lib.downloadMms(app, location);
		// The app's own services (the timer service) may have been started before.
		Intent download = null;
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			if (TransactionService.class.getName().equals(started.getComponent().getClassName())) {
				download = started;
			}
		}
		assertNotNull(download);
		assertEquals(mmscUrl, download.getStringExtra("mmsc-url"));
		// What the MMSC stored: the text, for the numbers it was sent to.
		RetrieveConf retrieved = (RetrieveConf) new PduParser(exchange(download.getStringExtra("uri"), null)).parse();
		String body = null;
		for (int i = 0; i < retrieved.getBody().getPartsNum(); i++) {
			PduPart part = retrieved.getBody().getPart(i);
			if ("text/plain".equals(new String(part.getContentType(), "US-ASCII"))) {
				body = new String(part.getData(), "UTF-8");
			}
		}
		assertEquals("see you at 8", body);
		assertEquals(2, retrieved.getTo().length);
		assertEquals("+15550198", retrieved.getTo()[1].getString());
	}
}
