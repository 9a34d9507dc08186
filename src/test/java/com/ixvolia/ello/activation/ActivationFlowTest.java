package com.ixvolia.ello.activation;

import static com.ixvolia.ello.activation.ActivationTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.activation.ui.ServiceActivationActivate;
import com.ixvolia.ello.activation.ui.ServiceActivationAltNo;
import com.ixvolia.ello.activation.ui.ServiceActivationNumberVerification;
import com.ixvolia.ello.activation.ui.ServiceActivationURLChangeScreen;
import com.ixvolia.ello.activation.ui.ServiceActivationWelcomeScreen;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AboutView;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.ixvolia.stubs.provisioning.ProvisioningServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;

/**
 * Activation against the provisioning stand-in on loopback, driven through the real screens from
 * number verification on (the trial-code dialog of the start screen stays in front of it).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationFlowTest {
    private static final String IMEI = "490154203237518";
    private Application app;
    private ProvisioningServer server;
    private NgnSettings settings;
    /** The stand-in's settings; it reads them on every request, so a test can change them. */
    private Properties serverSettings;

    @Before
    public void setUp() throws Exception {
        app = ActivationTestSupport.prepareDevice();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setSubscriberId("310260000000001");
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        settings = Engine.initMediaStack().getSettings();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // The carrier rules are one object per process, and each test is a fresh start of the app.
        CarrierRules.getInstance().alternateNumberRequired = false;
    }

    /** Starts the stand-in with extra settings and points the stored activation server at it. */
    private void serve(String... keyValues) throws Exception {
        serverSettings = ProvisioningServer.defaultSettings();
        for (int i = 0; i < keyValues.length; i += 2) {
            serverSettings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        server = new ProvisioningServer(serverSettings);
        String host = "127.0.0.1:" + server.start(0);
        settings.putString(ConfigKeys.URL_PHASE1, "http");
        settings.putString(ConfigKeys.URL_PHASE2, "http");
        settings.putString(ConfigKeys.HOST_NAME, host);
        settings.putString(ConfigKeys.HOST_NAME_PHASE2, host);
        settings.putString(ConfigKeys.ACTIVATION_SERVER_URL, "http://" + host + "/");
        settings.putString(ConfigKeys.PROVISIONING_MODE, "AUTO-PROVISIONING");
        settings.reset();
    }

    /** Types a US number on the verification screen and approves it; returns the screen. */
    private ServiceActivationNumberVerification requestOtp() throws Exception {
        ServiceActivationNumberVerification screen =
                Robolectric.buildActivity(ServiceActivationNumberVerification.class).setup().get();
        CountryCodeUtils.load();
        ((Spinner) screen.findViewById(R.id.msisdn_country))
                .setSelection(CountryCodeUtils.countryIndexMap.get("US") + 1);
        ((EditText) screen.findViewById(R.id.msisdn_number)).setText("2025550123");
        screen.findViewById(R.id.verify_number_continue).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    private Intent awaitStarted(Class<?> activity) throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && started[0] == null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = next;
                }
                next = shadowOf(app).getNextStartedActivity();
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Types the code on the activate screen started by intent and submits it. */
    private ServiceActivationActivate submitOtp(Intent intent, String otp) {
        ServiceActivationActivate screen =
                Robolectric.buildActivity(ServiceActivationActivate.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.serviceActivationActivateEditBox)).setText(otp);
        screen.findViewById(R.id.serviceActivationActivateSubmitButton).performClick();
        return screen;
    }

    private String latestDialogText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.ixvolia.ello.R.id.messagetxt);
        // The progress dialog in front of the result has no message view.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void activatesWithTheOtpTheServerTexted() throws Exception {
        serve();
        requestOtp();
        Intent activate = awaitStarted(ServiceActivationActivate.class);
        String number = activate.getStringExtra("number");
        String otp = server.otpFor(number);
        assertNotNull("the OTP request reached the server for " + number, otp);

        ServiceActivationActivate screen = submitOtp(activate, otp);
        awaitStarted(ServiceActivationWelcomeScreen.class);
        assertTrue(settings.getBoolean(ConfigKeys.ACTIVATION_PERSISTED, false));
        assertEquals("the app keeps its own number", number, settings.getString(ConfigKeys.STORED_NUMBER, ""));
        await(screen::isFinishing);

        // About no longer says that activation is required.
        Engine.initMediaStack().startPhase2();
        AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.serviceActivationFailed).getVisibility());
    }

    @Test
    public void airplaneModeRefusesActivationWithoutARequest() throws Exception {
        serve();
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
        requestOtp();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && latestDialogText().equals(app.getString(R.string.act_airplane_msg)));
        assertEquals(null, server.lastOtp());
    }

    @Test
    public void preProvisionedSubscriberIsFoundByImsi() throws Exception {
        serve("subscriber.310260000000001", "12025550100");
        settings.putString(ConfigKeys.PROVISIONING_MODE, "PRE-PROVISIONING");
        requestOtp();
        Intent activate = awaitStarted(ServiceActivationActivate.class);
        String otp = server.otpFor("12025550100");
        assertNotNull("the OTP was texted to the subscriber of the IMSI", otp);
        submitOtp(activate, otp);
        awaitStarted(ServiceActivationWelcomeScreen.class);
    }

    @Test
    public void wrongOtpIsRefusedWithItsMessage() throws Exception {
        serve();
        requestOtp();
        Intent activate = awaitStarted(ServiceActivationActivate.class);
        String otp = server.otpFor(activate.getStringExtra("number"));
        submitOtp(activate, otp.equals("0000") ? "1111" : "0000");

        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && latestDialogText().equals(app.getString(0x7f0d01d9)));
        assertFalse(settings.getBoolean(ConfigKeys.ACTIVATION_PERSISTED, false));
    }

    @Test
    public void serverErrorsShowTheirMessage() throws Exception {
        // 503 answers the OTP request, then the configuration request.
        serve("unavailable", "true");
        requestOtp();
        await(() -> ShadowDialog.getLatestDialog() != null
                && latestDialogText().equals(app.getString(0x7f0d01c9, 503)));

        serverSettings.setProperty("unavailable", "false");
        requestOtp();
        Intent activate = awaitStarted(ServiceActivationActivate.class);
        String otp = server.otpFor(activate.getStringExtra("number"));
        serverSettings.setProperty("unavailable", "true");
        submitOtp(activate, otp);
        await(() -> ShadowDialog.getLatestDialog() != null
                && latestDialogText().equals(app.getString(0x7f0d01ce)));
        assertFalse(settings.getBoolean(ConfigKeys.ACTIVATION_PERSISTED, false));
    }

    @Test
    public void blacklistedDeviceGetsTheBlacklistScreen() throws Exception {
        serve("blacklist.imei", IMEI + "," + IMEI.substring(0, 14) + "0");
        requestOtp();
        awaitStarted(HandleBlackListActivity.class);
        assertTrue(settings.getBoolean(ConfigKeys.BLACKLISTED, false));
        HandleBlackListActivity screen = Robolectric.buildActivity(HandleBlackListActivity.class).setup().get();
        assertTrue(shadowOf(screen).getContentView() != null);

        // Opened again from the launcher, the app keeps to the blacklist screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        Robolectric.buildActivity(MessagesLauncher.class).setup();
        awaitStarted(HandleBlackListActivity.class);
    }

    @Test
    public void alternateNumberPathRequestsTheOtpAndOpensActivate() throws Exception {
        serve();
        // Set on the activation server screen; the preferences are wiped when the OTP request succeeds.
        ServiceActivationURLChangeScreen urls = Robolectric.buildActivity(ServiceActivationURLChangeScreen.class).setup().get();
        urls.findViewById(R.id.aoiRadio).performClick();
        ((CheckBox) urls.findViewById(R.id.alternateNumberCheck)).setChecked(true);
        ((CheckBox) urls.findViewById(R.id.otpHiddenCheck)).setChecked(true);
        urls.onBackPressed();
        requestOtp();
        Intent alt = awaitStarted(ServiceActivationAltNo.class);
        String primary = alt.getStringExtra("number");

        ServiceActivationAltNo screen = Robolectric.buildActivity(ServiceActivationAltNo.class, alt).setup().get();
        ((Spinner) screen.findViewById(R.id.activationalt_country))
                .setSelection(CountryCodeUtils.countryIndexMap.get("US") + 1);
        ((EditText) screen.findViewById(R.id.activationalt_number)).setText("2025550199");
        screen.findViewById(R.id.send_alt_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent activate = awaitStarted(ServiceActivationActivate.class);
        String altNumber = activate.getStringExtra("number");
        assertTrue(altNumber.endsWith("2025550199"));
        assertTrue(server.otpFor(primary) != null || server.otpFor(altNumber) != null);

        ServiceActivationActivate access = Robolectric.buildActivity(ServiceActivationActivate.class, activate).setup().get();
        assertEquals(View.INVISIBLE, access.findViewById(R.id.serviceActivationActivateEditBox).getVisibility());
        assertEquals(app.getString(2131558877),
                ((TextView) access.findViewById(R.id.serviceActivationActivateAccessMessageText)).getText().toString());
    }
}
