package com.ixvolia.ello.ui;

import android.app.Application;
import android.preference.ListPreference;

import com.ixvolia.ello.Screens.ThresholdSettings;
import com.selnevan.ello.ngn.ImsTestHarness;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The polled Wi-Fi signal against the rove thresholds: a weak one roves out, a good one back in. */
@RunWith(RobolectricTestRunner.class)
public class WiFiRoveTest {
    private final ImsTestHarness harness = new ImsTestHarness();
    private final WifiCallingRun run = new WifiCallingRun();

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void weakSignalRovesOutAndAGoodOneRovesBackIn() throws Exception {
        harness.startAndRegister();
        Application app = RuntimeEnvironment.getApplication();
        // The engineering menu's thresholds, which the rules weigh the polled signal against.
        ThresholdSettings thresholds = Robolectric.buildActivity(ThresholdSettings.class).setup().get();
        ((ListPreference) thresholds.getPreferenceScreen().findPreference("eThreshrovein")).setValue("-75");
        ((ListPreference) thresholds.getPreferenceScreen().findPreference("eThreshroveout")).setValue("-85");

        WifiCallingRun.phoneOnWifi(app, -95);
        run.await(app, () -> !FeatureFlags.registered
                && RegistrationRulesUtil.getCurrentRegStatus() == RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_WEAK_RSSI);

        WifiCallingRun.phoneOnWifi(app, -60);
        run.await(app, () -> FeatureFlags.registered);
    }
}
