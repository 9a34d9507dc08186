package com.selnevan.ello.ui.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigXmlParser;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The carrier's switches in the configuration reach the registration rules that read them. */
@RunWith(RobolectricTestRunner.class)
public class CarrierSwitchesTest
{
	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		AppUtils.lastDefaultSmsState = true;
	}

	/** Parses and stores a configuration with this application parameter, as an activation does. */
	private static void configure(String name, String value) throws Exception {
		String xml = "<?xml version=\"1.0\"?><wap-provisioningdoc version=\"1.1\"><characteristic type=\"APPLICATION\">"
				+ "<parm name=\"" + name + "\" value=\"" + value + "\"/></characteristic></wap-provisioningdoc>";
		ConfigurationDetails details = ConfigXmlParser.parseConfiguration(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		ConfigurationDetails.saveConfigurationInEngMenu(Engine.initMediaStack().getSettings(), details,
				ConfigurationDetails.ActivationType.INITIAL_ACTIVATION);
	}

	@Test
	public void pullbackAuthSwitchesThePullBackServiceOnAndOff() throws Exception {
		configure("PullbackAuth", "1");
		assertTrue(RegistrationRulesUtil.isPullBackEnabled());
		configure("PullbackAuth", "0");
		assertFalse(RegistrationRulesUtil.isPullBackEnabled());
	}

	@Test
	public void smsOverCellularDataFollowsTheCarriersSmsoDc() throws Exception {
		// Calling over cellular data on, on LTE.
		Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.VOICE_OVER_DATA, true);
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).clearAllNetworks();
		shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE), lte);
		shadowOf(connectivity).setActiveNetworkInfo(lte);
		NetworkService.handleNetworkStateChanged(RuntimeEnvironment.getApplication());

		configure("SMSoDC", "0");
		assertFalse(RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps()).isWiFiSMSEnabled);
		configure("SMSoDC", "1");
		RegistrationRulesUtil.FeatureCaps caps = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
		assertTrue(caps.isWiFiSMSEnabled && caps.isWiFiCallingFeatureEnabled);
	}
}
