package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AppInterfaceImpl;
import com.ixvolia.stubs.provisioning.ProvisioningServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/** When the version validity runs out, the configuration is pulled again with the token. */
@RunWith(RobolectricTestRunner.class)
public class VersionValidityRepullTest
{
	private ProvisioningServer server;
	private String url;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(context);
		CarrierRules.getInstance().disconnect();
		AppLibRegistry.register(AppInterfaceImpl.getInstance());
		shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId("001010123456789");
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
		// The app is on the battery whitelist, so the rove-in after the pull does not end it.
		shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
		server = new ProvisioningServer(ProvisioningServer.defaultSettings());
		url = "http://127.0.0.1:" + server.start(0) + "/";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ConfigurationDetails parse(HttpResponse response) throws Exception {
		return ConfigXmlParser.parseConfiguration(
				new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
	}

	/** The activation: the configuration and its token are stored, the activation server is set. */
	private ConfigurationDetails activate(NgnSettings settings) throws Exception {
		HttpUtil.sendOtpRequest(context, url, "15551234567", "model", "1", null);
		ConfigurationDetails first = parse(HttpUtil.sendConfigurationRequest(context, url,
				server.otpFor("15551234567"), null));
		first.contactRegistrationId = "001010123456789";
		ConfigurationDetails.saveReceivedParamsForCPull(settings, first);
		settings.putString(ConfigKeys.ACTIVATION_SERVER_URL, url);
		settings.putInt(ConfigKeys.ROVE_IN_WIFI_RSSI, 0);
		settings.putLong(ConfigKeys.VERSION_VALIDITY_TIMER, 60L);
		settings.commit();
		assertTrue("engine start", Engine.initMediaStack().start());
		return first;
	}

	/** The alarm falls due: the receiver hands it to the registration service. */
	private void fire(String action) {
		new GlobalBroadcastReceiver().onReceive(context, new Intent(action));
		Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (alarm != null && !NgnRegistrationService.class.getName().equals(alarm.getComponent().getClassName())) {
			alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		Robolectric.buildService(NgnRegistrationService.class, alarm).create().startCommand(0, 1);
	}

	@Test
	public void validityAlarmPullsTheConfigurationAgainWithTheStoredToken() throws Exception {
		NgnSettings settings = Engine.initMediaStack().getSettings();
		ConfigurationDetails first = activate(settings);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			fire("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");

			// The re-pull with the token stores the configuration again, its rove-in threshold and
			// validity among it, and the next re-pull is timed from that validity.
			long end = System.nanoTime() + 60_000_000_000L;
			while ((settings.getInt(ConfigKeys.ROVE_IN_WIFI_RSSI, 0) != first.roveInWifiRssi
					|| settings.getLong(ConfigKeys.TOKEN_VALIDITY_TIME, 0L) == 0L) && System.nanoTime() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
		} finally {
			System.setOut(out);
		}
		assertEquals(first.roveInWifiRssi, settings.getInt(ConfigKeys.ROVE_IN_WIFI_RSSI, 0));
		// It asks with the stored version and the IMEI the activation sent.
		String request = printed.toString();
		assertTrue(request, request.contains("GET /?vers=" + first.version + "&token=" + first.token + "&"));
		assertTrue(request, request.contains("&IMEI=490154203237510&"));
		// The token validity alarm is timed from the token's own validity.
		long tokenExpiry = settings.getLong(ConfigKeys.TOKEN_VALIDITY_TIME, 0L) - System.currentTimeMillis();
		assertTrue(String.valueOf(tokenExpiry), Math.abs(tokenExpiry - first.tokenValidity * 1000L) < 60000L);
		assertEquals(Long.parseLong(first.validity) * 1000L, ConfigPullOnVersion.getVersionValidityInterval(0));
		// After a restart the rest of the interval is timed from the absolute expiry.
		long left = ConfigPullOnVersion.getVersionValidityInterval(System.currentTimeMillis() + 60000L);
		assertTrue(left > 50000L && left <= 60000L);
	}

	@Test
	public void pulledRoamingAuthThreeAllowsHandoutWhileRoaming() throws Exception {
		NgnSettings settings = Engine.initMediaStack().getSettings();
		activate(settings);
		assertTrue(settings.getBoolean(ConfigKeys.HANDOUT_ROAMING_ALLOWED, false));
	}

	@Test
	public void tokenValidityAlarmClearsTheTokenTheRepullSends() throws Exception {
		NgnSettings settings = Engine.initMediaStack().getSettings();
		activate(settings);
		assertTrue(settings.getString(ConfigKeys.TOKEN, "").length() > 0);
		fire("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER");
		long end = System.nanoTime() + 60_000_000_000L;
		while (settings.getString(ConfigKeys.TOKEN, "").length() > 0 && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals("", settings.getString(ConfigKeys.TOKEN, ""));
	}
}
