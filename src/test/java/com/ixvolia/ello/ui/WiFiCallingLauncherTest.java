package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opening Wi-Fi calling: permissions first, then an expired activation token. */
@RunWith(RobolectricTestRunner.class)
public class WiFiCallingLauncherTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.APP_DEACTIVATED, false);
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.TOKEN_EXPIRED, false);
        UiHelper.routeFlag = false;
    }

    @Test
    public void missingPermissionsOpenThePermissionScreenForWifiCalling() {
        Robolectric.buildActivity(WiFiCallingLauncher.class).create();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppPermissionsDozeModeRequestScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals("WiFiCalling", intent.getStringExtra("LaunchType"));
    }

    @Test
    public void expiredTokenAsksToActivateAgain() {
        ShellTestSupport.grantRequirements(app);
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.TOKEN_EXPIRED, true);
        WiFiCallingLauncher launcher = Robolectric.buildActivity(WiFiCallingLauncher.class).create().get();
        assertEquals(HandleNotificationClick.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals(false, UiHelper.routeFlag);
    }

    @Test
    public void theTokenValidityTimersExpiryAsksToActivateAgain() {
        ShellTestSupport.grantRequirements(app);
        ConfigPullOnVersion.getInstance().onTokenValidityTimerExpiry();
        Robolectric.buildActivity(WiFiCallingLauncher.class).create();
        assertEquals(HandleNotificationClick.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Nothing else of the launcher's (the SIM check's dialog or screen) comes over it.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog asks with its message over an OK button.
        Robolectric.buildActivity(HandleNotificationClick.class).setup();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.token_issue_message), ((android.widget.TextView) dialog.findViewById(R.id.messagetxt)).getText().toString());
        assertEquals(app.getString(R.string.act_ok), ((android.widget.TextView) dialog.findViewById(R.id.ok_btn)).getText().toString());
    }
}
