package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.services.messaging.common.MessagingActions;
import com.selnevan.ello.ui.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Messaging settings: the tone and vibrate choices are shown and stored; switched off, no message notification; the contact name order. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() {
        Application app = ShellTestSupport.app();
        ShellTestSupport.grantRequirements(app);
        ShellTestSupport.startEngine();
        Engine.initMediaStack().getSettings().putInt(ConfigKeys.vibrateMode, 1);
    }

    @Test
    public void vibrateAlwaysIsChosenFromTheDialog() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        HOSettingsScreenTest.tap(screen.findViewById(R.id.notification_vibrate_row));
        View always = ShadowDialog.getLatestDialog().findViewById(R.id.vibrate_always_radio);
        HOSettingsScreenTest.tap(always);

        assertEquals(0, Engine.initMediaStack().getSettings().getInt(ConfigKeys.vibrateMode, 1));
        assertEquals(screen.getString(R.string.notification_vibrate_summary_always),
                ((TextView) screen.findViewById(R.id.notification_vibrate_summary)).getText().toString());
    }

    @Test
    public void theTonePickedIsTheRowsOnlySummary() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        HOSettingsScreenTest.tap(screen.findViewById(R.id.notification_tone_row));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView tones = dialog.findViewById(R.id.ringtonelist);
        tones.getAdapter().getView(1, null, tones).findViewById(R.id.ringtoneRow).performClick();
        dialog.findViewById(R.id.ringtone_ok_btn).performClick();

        String silent = screen.getString(R.string.settings_notification_ringtone_silent_value);
        assertEquals(silent, Engine.initMediaStack().getSettings().getString(ConfigKeys.ringtoneUri, ""));
        assertEquals(silent, ((TextView) screen.findViewById(R.id.notification_tone_text)).getText().toString());
    }

    @Test
    public void aMessageInPostsNoNotificationWhileNotificationsAreOff() throws Exception {
        Application app = MessagingTestSupport.start();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        screen.findViewById(R.id.notification_toggle_button).performClick();
        Notifications.valueWhenCleared = 0;
        MessagingTestSupport.insertSms(app, "+15550100", "quiet", 1, 0);
        // Switched off, the worker drops the notification and counts the message as cleared.
        runWorker(app, () -> Notifications.valueWhenCleared == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, notifications.size());

        screen.findViewById(R.id.notification_toggle_button).performClick();
        runWorker(app, () -> notifications.size() > 0);
        assertEquals(1, notifications.size());
    }

    @Test
    public void theNameOrderPickedOrdersAContactsName() {
        NgnContact ann = new NgnContact(1, "Ann B Lee");
        ann.setFirstName("Ann");
        ann.setMiddleName("B");
        ann.setFamilyName("Lee");
        // The default SMS app's screen, where the display options are open.
        AppUtils.lastDefaultSmsState = true;
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        HOSettingsScreenTest.tap(screen.findViewById(R.id.display_options_row));
        HOSettingsScreenTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.options_second_radio));
        assertEquals("Lee, Ann B", ann.getDisplayNameByOrder());

        HOSettingsScreenTest.tap(screen.findViewById(R.id.display_options_row));
        HOSettingsScreenTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.options_first_radio));
        assertEquals("Ann B Lee", ann.getDisplayNameByOrder());
    }

    /** Runs the worker service for each notification update asked of it, until done holds. */
    private static void runWorker(Application app, BooleanSupplier done) throws InterruptedException {
        MessagingTestSupport.waitFor(() -> {
            for (Intent update; (update = shadowOf(app).getNextStartedService()) != null; ) {
                if (MessagingActions.ACTION_UPDATE_NOTIFICATION.equals(update.getAction())) {
                    Robolectric.buildService(NgnWorkerService.class, update).create().startCommand(0, 1);
                }
            }
            // The notification is built half a second after the worker asks for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    @Test
    public void settingsCloseWhileTheEngineIsDown() {
        Engine.initMediaStack().stop();
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).create().get();
        assertEquals(true, screen.isFinishing());
    }
}
