package com.ixvolia.ello.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import com.selnevan.ello.ngn.cache.FeatureFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Switching Wi-Fi calling on in its settings screen registers to the IMS core once the timer
 * service's Wi-Fi RSSI polling says the signal is good enough; switching it off de-registers.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiCallingRegistrationTest {
    private final WifiCallingRun run = new WifiCallingRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void switchOnRegistersOverWifiFromThePolledSignalAndSwitchOffDeregisters() throws Exception {
        Application app = run.registerFromTheSwitch();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        run.await(app, () -> shadowOf(notifications).getNotification(Notifications.WIFI_CALLING_ID) != null);

        // Switched off: de-registered, and the "Wi-Fi calling is on" notification goes.
        Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get().wifiCallingToggle.setChecked(false);
        run.await(app, () -> !FeatureFlags.registered);
        run.await(app, () -> shadowOf(notifications).getNotification(Notifications.WIFI_CALLING_ID) == null);
    }
}
