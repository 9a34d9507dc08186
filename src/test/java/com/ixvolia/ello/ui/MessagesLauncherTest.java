package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening Messages: the launcher's checks, in the order it makes them. */
@RunWith(RobolectricTestRunner.class)
public class MessagesLauncherTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.APP_DEACTIVATED, false);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void deactivatedAppOpensOnlyTheDeactivatedScreen() {
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.APP_DEACTIVATED, true);
        MessagesLauncher launcher = Robolectric.buildActivity(MessagesLauncher.class).create().get();
        assertEquals(DeactivatedActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void missingPermissionsOpenThePermissionScreen() {
        MessagesLauncher launcher = Robolectric.buildActivity(MessagesLauncher.class).create().get();
        Intent intent = next();
        assertEquals(AppPermissionsDozeModeRequestScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals("Messages", intent.getStringExtra("LaunchType"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void duringARestartTheLauncherOnlySaysWait() {
        ShellTestSupport.grantRequirements(app);
        AppUtils.exitRequested = true;
        try {
            MessagesLauncher launcher = Robolectric.buildActivity(MessagesLauncher.class).create().get();
            assertEquals(app.getString(com.ixvolia.ello.R.string.please_wait), ShadowToast.getTextOfLatestToast());
            assertTrue(launcher.isFinishing());
            assertEquals(null, next());
        } finally {
            AppUtils.exitRequested = false;
        }
    }

    @Test
    public void withoutSimTheLauncherWaitsOnTheSimNotReadyDialog() {
        ShellTestSupport.grantRequirements(app);
        MessagesLauncher launcher = Robolectric.buildActivity(MessagesLauncher.class).create().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(false, launcher.isFinishing());
    }
}
