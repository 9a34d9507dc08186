package com.ixvolia.ello.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.FeaturesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Calling over cellular data, and then while roaming, each confirmed in a dialog. */
@RunWith(RobolectricTestRunner.class)
public class CallingOverCellularDataTest {
    private NgnSettings settings;

    @Before
    public void setUp() {
        ShellTestSupport.app();
        settings = Engine.initMediaStack().getSettings();
        settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false);
        settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, false);
        settings.putBoolean("vodc_ask_enable", false);
    }

    @Test
    public void enablingAsksFirstAndThenAllowsRoaming() {
        CallingOverCellularDataActivity screen =
                Robolectric.buildActivity(CallingOverCellularDataActivity.class).setup().get();
        CheckBox roaming = (CheckBox) screen.findViewById(R.id.VoiceOverDCRoamingCheckBox);
        assertFalse(roaming.isEnabled());

        screen.findViewById(R.id.callingOverData).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false));

        confirm.findViewById(R.id.popup_leave).performClick();
        assertTrue(settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false));
        assertTrue(roaming.isEnabled());

        roaming.performClick();
        Dialog roamingConfirm = ShadowDialog.getLatestDialog();
        roamingConfirm.findViewById(R.id.popup_leave).performClick();
        assertTrue(settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, false));
        assertTrue(roaming.isChecked());
        // The registration rules read both choices.
        assertTrue(FeaturesUtil.isVoiceOverDataConnectionEnabled());
        assertTrue(FeaturesUtil.isVoiceOverDataConnectionEnabledWhileRoaming());
    }

    @Test
    public void cancellingTheConfirmationKeepsItOff() {
        CallingOverCellularDataActivity screen =
                Robolectric.buildActivity(CallingOverCellularDataActivity.class).setup().get();
        screen.findViewById(R.id.callingOverData).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_stay).performClick();
        assertFalse(settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false));
        assertFalse(((CheckBox) screen.findViewById(R.id.callingOverData)).isChecked());
    }
}
