package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import com.ixvolia.stubs.provisioning.ProvisioningServer;
import com.selnevan.ello.ngn.NgnAppInfo;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The OTP request and the configuration pull against the provisioning stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationPullTest
{
	private ProvisioningServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		NgnAppInfo.setContext(RuntimeEnvironment.getApplication());
		server = new ProvisioningServer(ProvisioningServer.defaultSettings());
		url = "http://127.0.0.1:" + server.start(0) + "/";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void otpThenConfigurationIsParsed() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		HttpUtil.sendOtpRequest(context, url, "15551234567", "model", "1", null);
		String otp = server.otpFor("15551234567");

		HttpResponse response = HttpUtil.sendConfigurationRequest(context, url, otp, null);
		assertEquals(200, response.getStatusLine().getStatusCode());
		byte[] body = EntityUtils.toByteArray(response.getEntity());
		ConfigurationDetails details = ConfigXmlParser.parseConfiguration(new ByteArrayInputStream(body));
		assertEquals("1", details.version);
		assertEquals("127.0.0.1", details.pcscfAddress);
		assertNotNull(details.token);
	}
}
