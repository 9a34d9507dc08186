package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.ConfigXmlParser;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.HandoverUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Handover settings: automatic handover and its sensitivity. */
@RunWith(RobolectricTestRunner.class)
public class HOSettingsScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = ShellTestSupport.app();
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

    @Test
    public void automaticHandoutWithDisplayedRoamingOpensTheHandoverSettings() throws Exception {
        // Activation stores what the configuration carries: automatic handout, roaming option shown.
        String xml = "<wap-provisioningdoc><characteristic type=\"APPLICATION\">"
                + "<parm name=\"HandoutToCS\" value=\"automatic\"/><parm name=\"HandoutToCSRoamingAuth\" value=\"3\"/>"
                + "</characteristic></wap-provisioningdoc>";
        ConfigurationDetails details = ConfigXmlParser.parseConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        ConfigurationDetails.saveConfigurationInEngMenu(Engine.initMediaStack().getSettings(), details,
                ConfigurationDetails.ActivationType.INITIAL_ACTIVATION);
        ShellTestSupport.startEngine();

        WiFiCallingSettingsScreen settings = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        View row = settings.findViewById(R.id.ho_settings_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        tap(row);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HOSettingsScreen.class.getName(), next.getComponent().getClassName());
        HOSettingsScreen screen = Robolectric.buildActivity(HOSettingsScreen.class, next).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.home_options_container).getVisibility());

        // Ticked, the option lets calls hand over while the phone roams.
        screen.findViewById(R.id.home_options_checkbox).performClick();
        CellularStateMonitor.roaming = true;
        assertTrue(HandoverUtil.isHOOk());
    }
}
