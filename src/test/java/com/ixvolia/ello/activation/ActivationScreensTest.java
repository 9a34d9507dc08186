package com.ixvolia.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ServiceActivationProtectedScreen;
import com.ixvolia.ello.activation.ui.ServiceActivationStart;
import com.ixvolia.ello.activation.ui.ServiceActivationURLChangeScreen;
import com.ixvolia.ello.activation.ui.ServiceActivationWelcomeScreen;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The start screen's hidden server settings and the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivationScreensTest {
    private Application app;
    private NgnSettings settings;

    @Before
    public void setUp() throws Exception {
        app = ActivationTestSupport.prepareDevice();
        settings = Engine.initMediaStack().getSettings();
    }

    @Test
    public void fiveLogoTapsOpenTheUrlScreenWhichStoresServerAndModes() {
        ServiceActivationStart start = Robolectric.buildActivity(ServiceActivationStart.class).setup().get();
        for (int i = 0; i < 4; i++) {
            start.findViewById(R.id.logoImageView).performClick();
        }
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        start.findViewById(R.id.logoImageView).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ServiceActivationURLChangeScreen.class.getName(), next.getComponent().getClassName());

        ServiceActivationURLChangeScreen urls = Robolectric.buildActivity(ServiceActivationURLChangeScreen.class, next).setup().get();
        // The carrier's default server is shown with its protocol.
        assertTrue(settings.getString(ConfigKeys.PHASE1_URL, "").startsWith("https://"));
        ((EditText) urls.findViewById(R.id.hostInput)).setText("127.0.0.1:8443");
        ((EditText) urls.findViewById(R.id.operatorIDInput)).setText("OP42");
        urls.findViewById(R.id.aocRadio).performClick();
        urls.findViewById(R.id.preProvystioningRadio).performClick();
        urls.onBackPressed();

        assertEquals("AOC", settings.getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, ""));
        assertEquals("PRE-PROVISIONING", settings.getString(ConfigKeys.PROVISIONING_MODE, ""));
        assertEquals("OP42", settings.getString(ConfigKeys.OPERATOR_ID, ""));
        assertTrue(settings.getString(ConfigKeys.HOST_NAME_PHASE2, "").contains("127.0.0.1:8443"));
    }

    @Test
    public void theTrialCodeKeepsTheHttpsOfTheCellularModeServer() {
        settings.putString(ConfigKeys.HOST_NAME, "https://127.0.0.1:8443");
        settings.putString(ConfigKeys.ACT_MODE_PROTOCOL, "CELL");
        com.ixvolia.ello.ui.AppUtils.appendOpTrialCode("op");
        assertEquals("https://op127.0.0.1:8443", settings.getString(ConfigKeys.HOST_NAME, ""));
    }

    @Test
    public void welcomeScreenInstallsBothShortcutsAndWaitsForTheEngine() {
        ServiceActivationWelcomeScreen welcome = Robolectric.buildActivity(ServiceActivationWelcomeScreen.class).setup().get();
        List<String> shortcuts = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts.add(sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            }
        }
        assertTrue(shortcuts.contains(app.getString(R.string.wifi_calling_app_name)));
        assertTrue(shortcuts.contains(app.getString(R.string.messaging_app_name)));

        welcome.findViewById(R.id.start_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (Engine.initMediaStack().isPhase2Started()) {
            // Phase 2 already up: the tutorial opens and the welcome screen closes.
            Intent next = shadowOf(welcome).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(welcome.isFinishing());
        } else {
            // Otherwise the screen stays with a progress dialog.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void onAHuaweiPhoneTheWelcomeScreenLeadsToTheProtectedAppsScreen() {
        org.robolectric.shadows.ShadowBuild.setManufacturer("HUAWEI");
        android.content.ComponentName protect = new android.content.ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(protect);
        android.content.IntentFilter main = new android.content.IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(protect, main);
        Engine.initMediaStack().startPhase2();
        ServiceActivationWelcomeScreen welcome = Robolectric.buildActivity(ServiceActivationWelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.start_button).performClick();
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !ServiceActivationProtectedScreen.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        assertTrue(welcome.isFinishing());
    }
}
