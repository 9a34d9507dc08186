package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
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

/** Handover settings: automatic handover and its sensitivity. */
@RunWith(RobolectricTestRunner.class)
public class HOSettingsScreenTest {
    @Before
    public void setUp() {
        Application app = ShellTestSupport.app();
        ShellTestSupport.grantRequirements(app);
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.AUTO_HANDOVER_ENABLED, false);
        Engine.initMediaStack().getSettings().putInt(ConfigKeys.HANDOVER_SENSITIVITY, 0);
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void sensitivityIsChosenAfterAutomaticHandoverIsOn() {
        HOSettingsScreen screen = Robolectric.buildActivity(HOSettingsScreen.class).setup().get();
        TextView label = (TextView) screen.findViewById(R.id.handover_sensitivity_label);

        CheckBox auto = (CheckBox) screen.findViewById(R.id.auto_handover_option_checkbox);
        auto.performClick();
        assertTrue(Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.AUTO_HANDOVER_ENABLED, false));
        assertEquals(screen.getString(R.string.ho_scrn_mode_medium), label.getText().toString());

        tap(screen.findViewById(R.id.handover_sensitivity_id));
        View high = ShadowDialog.getLatestDialog().findViewById(R.id.high_level_id);
        tap(high);

        assertEquals(5, Engine.initMediaStack().getSettings().getInt(ConfigKeys.HANDOVER_SENSITIVITY, 0));
        assertEquals(screen.getString(R.string.ho_scrn_mode_high), label.getText().toString());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
