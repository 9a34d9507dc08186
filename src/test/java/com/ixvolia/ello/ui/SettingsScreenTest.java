package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Messaging settings: the tone and vibrate choices are shown and stored. */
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
    public void settingsCloseWhileTheEngineIsDown() {
        Engine.initMediaStack().stop();
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).create().get();
        assertEquals(true, screen.isFinishing());
    }
}
