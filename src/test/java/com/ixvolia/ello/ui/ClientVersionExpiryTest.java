package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The client version expiry: a daily warning in the last 21 days, then a block. */
@RunWith(RobolectricTestRunner.class)
public class ClientVersionExpiryTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
        ShellTestSupport.grantRequirements(app);
        ShellTestSupport.startEngine();
        Engine.initMediaStack().getSettings().putString(ConfigKeys.POPUP_DISPLAY_DATE, "");
    }

    static void expireInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        Engine.initMediaStack().getSettings().putString(ConfigKeys.ACTIVATION_EXPIRY,
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(c.getTime()));
    }

    @Test
    public void expiredVersionBlocksWithAnUncancellableDialog() {
        expireInDays(-1);
        assertBlocks(WiFiCallingSettingsScreen.class);
        assertTrue(ClientVersionExpiryUtils.isClientVersionExpired2());
    }

    @Test
    public void expiredVersionBlocksTheConversationList() {
        expireInDays(-1);
        assertBlocks(ConversationLists.class);
    }

    /** The screen opens under the expiry's dialog, which can't be cancelled. */
    private void assertBlocks(Class<? extends android.app.Activity> screen) {
        Robolectric.buildActivity(screen).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.ngn_subscription_expired_message),
                shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void warningIsShownOnceADay() {
        expireInDays(10);
        Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(first);
        assertTrue(shadowOf(first).getMessage().toString()
                .startsWith(app.getString(R.string.ngn_subscription_warning_message)));
        assertEquals(ClientVersionExpiryUtils.getTodayDate(),
                Engine.initMediaStack().getSettings().getString(ConfigKeys.POPUP_DISPLAY_DATE, ""));
        assertFalse(ClientVersionExpiryUtils.haveShownWarningPopupToday2());

        ShadowAlertDialog.reset();
        Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
