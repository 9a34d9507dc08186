package com.ixvolia.ello.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import com.selnevan.ello.ngn.ImsTestHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "Wi-Fi calling is on" notification shows while registered and goes with the switch; the
 * expired version's block de-registers.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiCallingRegistrationTest {
    private final ImsTestHarness harness = new ImsTestHarness();

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void theNotificationShowsWhileRegisteredAndGoesWhenSwitchedOff() throws Exception {
        harness.startAndRegister();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ImsTestHarness.waitFor("notification", () -> shadowOf(notifications).getNotification(Notifications.WIFI_CALLING_ID) != null);

        Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get().wifiCallingToggle.setChecked(false);
        ImsTestHarness.waitFor("notification gone", () -> shadowOf(notifications).getNotification(Notifications.WIFI_CALLING_ID) == null);
    }

    @Test
    public void theExpiredVersionsBlockDeregisters() throws Exception {
        harness.startAndRegister();
        ClientVersionExpiryTest.expireInDays(-1);
        Robolectric.buildActivity(ConversationLists.class).setup();
        ImsTestHarness.waitFor("deregistered at the IMS core", () -> harness.imsUsers().isEmpty());
    }
}
