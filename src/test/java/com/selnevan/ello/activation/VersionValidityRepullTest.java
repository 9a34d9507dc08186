package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixvolia.stubs.provisioning.ProvisioningServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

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

	@Test
	public void expiredVersionIsPulledAgainWithTheToken() throws Exception {
		HttpUtil.sendOtpRequest(context, url, "15551234567", "model", "1", null);
		ConfigurationDetails first = parse(HttpUtil.sendConfigurationRequest(context, url,
				server.otpFor("15551234567"), null));
		assertNotNull(first.token);

		HttpResponse refused = HttpUtil.sendConfigVersionValidityRequest(context, url, first.version,
				"unknown", "1", "vendor", "1", "vendor", "model", "35", "001010123456789", "35");
		assertEquals(401, refused.getStatusLine().getStatusCode());
		HttpResponse again = HttpUtil.sendConfigVersionValidityRequest(context, url, first.version,
				first.token, "1", "vendor", "1", "vendor", "model", "35", "001010123456789", "35");
		assertEquals(200, again.getStatusLine().getStatusCode());
		ConfigurationDetails pulled = parse(again);
		assertEquals(first.version, pulled.version);
		// What the re-pull carries is stored, numbers included.
		ConfigurationDetails.saveReceivedParamsForCPull(Engine.initMediaStack().getConfigurationService(), pulled);
		assertEquals(pulled.roveInWifiRssi, Engine.initMediaStack().getConfigurationService().getInt(ConfigKeys.ROVE_IN_WIFI_RSSI, 0));

		// The next re-pull is timed from the stored validity, or from an absolute expiry.
		Engine.initMediaStack().getConfigurationService().putLong(ConfigKeys.VERSION_VALIDITY_TIMER, 3600L);
		assertEquals(3600000L, ConfigPullOnVersion.getVersionValidityInterval(0));
		long left = ConfigPullOnVersion.getVersionValidityInterval(System.currentTimeMillis() + 60000L);
		assertTrue(left > 50000L && left <= 60000L);
		ConfigPullOnVersion.setVersionValidityFlag(true);
		assertTrue(Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.VERSION_VALIDITY_FLAG, false));
	}
}
