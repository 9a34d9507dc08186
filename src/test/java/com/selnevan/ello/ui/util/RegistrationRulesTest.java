package com.selnevan.ello.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.PowerManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rove-in and rove-out follow the average of the last five Wi-Fi RSSI readings against the
 * configured thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest
{
	@Test
	public void averageOfTheLastFiveReadingsIsWeighedAgainstTheThresholds() {
		Application app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		AppUtils.lastDefaultSmsState = AppUtils.isDefaultSmsApp();
		NgnSettings settings = Engine.initMediaStack().getSettings();
		settings.putInt(ConfigKeys.WIFI_RSSI_THRESHOLD, -70);
		settings.putInt(ConfigKeys.ROVE_OUT_RSSI_THRESHOLD, -75);
		settings.putInt(ConfigKeys.ROVE_OUT_RSSI_OFFSET, -5);
		// Registered on Wi-Fi already: a strong average keeps it so.
		FeatureFlags.registered = true;
		FeatureFlags.wifiRegistered = true;
		FeatureFlags.cellularRegistered = false;
		RegistrationRulesUtil.RegFeatureTags.mmtel = false;
		RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.IntfType.TYPE_WLAN);

		for (int i = 0; i < 5; i++) {
			RegistrationRulesUtil.updateRssi(-55);
		}
		assertEquals(-55, RegistrationRulesUtil.getAvgRssi());
		assertTrue(RegistrationRulesUtil.getAvgRssi() >= settings.getInt(ConfigKeys.WIFI_RSSI_THRESHOLD, -201));

		// Readings below the floor count as -199; two of them and three of -55 drop the average
		// under the rove-out threshold of -80 (the rove-out finds no MMTEL registration to drop).
		RegistrationRulesUtil.updateRssi(-250);
		RegistrationRulesUtil.updateRssi(-250);
		assertEquals((-199 * 2 - 55 * 3) / 5, RegistrationRulesUtil.getAvgRssi());
		assertEquals(-80, RegistrationRulesUtil.getRoveOutThreshold());
		assertFalse(RegistrationRulesUtil.getAvgRssi() >= RegistrationRulesUtil.getRoveOutThreshold());
	}
}
