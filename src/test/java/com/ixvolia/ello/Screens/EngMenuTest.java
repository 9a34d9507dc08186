package com.ixvolia.ello.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ActivationTestSupport;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The engineering menu and its sub-screens (opened from About behind its password): every change
 * ends up in the engine settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EngMenuTest {
    private NgnSettings settings;

    @Before
    public void setUp() throws Exception {
        ActivationTestSupport.prepareDevice();
        settings = Engine.initMediaStack().getSettings();
    }

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void menuRoutingChoicesAndFlagsAreStored() {
        ScreenEngMenu menu = Robolectric.buildActivity(ScreenEngMenu.class).setup().get();
        click(menu.getPreferenceScreen().findPreference("ussd_cmd_routing"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, settings.getInt(ConfigKeys.USSD_CMD_ROUTING, 0));

        click(menu.getPreferenceScreen().findPreference("suppserv_cmd_routing"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, settings.getInt(ConfigKeys.SUPPSERV_CMD_ROUTING, 0));

        CheckBoxPreference ims = (CheckBoxPreference) menu.getPreferenceScreen().findPreference("ims_security");
        ims.setChecked(!ims.isChecked());
        click(ims);
        assertEquals(ims.isChecked(), settings.getBoolean(ConfigKeys.IMS_SECURITY, !ims.isChecked()));

        CheckBoxPreference sonus = (CheckBoxPreference) menu.getPreferenceScreen().findPreference("SONUS_SBC");
        sonus.setChecked(true);
        click(sonus);
        assertEquals("true", settings.getString(ConfigKeys.SONUS_SBC, "false"));
    }

    @Test
    public void theDbPullPathIsTheOneEnteredInItsDialog() {
        ScreenEngMenu menu = Robolectric.buildActivity(ScreenEngMenu.class).setup().get();
        EditTextPreference pull = (EditTextPreference) menu.getPreferenceScreen().findPreference("smart_chat_db_pull");
        int row = 0;
        while (menu.getListView().getAdapter().getItem(row) != pull) row++;
        menu.getListView().performItemClick(null, row, row);
        pull.getEditText().setText("/sdcard/Download/copy.db");
        ((AlertDialog) pull.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/sdcard/Download/copy.db", settings.getString(ConfigKeys.DB_PULL_PATH, ""));
    }

    /** Types into one field of an edit screen and pauses it; returns the screen. */
    private <T extends Activity> T editAndPause(Class<T> screen, int field, String text) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        ((EditText) controller.get().findViewById(field)).setText(text);
        controller.pause();
        return controller.get();
    }

    /** The fields land under the keys the engine reads them by (P-CSCF, public identity, security gateway, AEC). */
    @Test
    public void editScreensStoreTheirFieldsWhenLeft() {
        editAndPause(ScreenNetwork.class, R.id.tEtxtServer, "sbc.example.net");
        assertEquals("sbc.example.net", settings.getString(ConfigKeys.pcscfHostKey, ""));
        editAndPause(ScreenIdentity.class, R.id.tEtxtSipUri, "sip:+15550001234@ims.example.net");
        assertEquals("sip:+15550001234@ims.example.net", settings.getString(ConfigKeys.remoteUriKey, ""));
        editAndPause(ScreenSecurity.class, R.id.security_gateway_edittext, "epdg.example.net");
        assertEquals("epdg.example.net", settings.getString(ConfigKeys.segwHostKey, ""));
        editAndPause(ScreenWiFiMMS.class, R.id.wifi_mms_server_edittext, "http://127.0.0.1:8514/mms");
        assertEquals("http://127.0.0.1:8514/mms", settings.getString(ConfigKeys.WIFI_MMS_SERVER, ""));
        editAndPause(ScreenHandover.class, R.id.tEtxtCellidUrl, "http://127.0.0.1/cellid");
        assertEquals("http://127.0.0.1/cellid", settings.getString(ConfigKeys.HANDOVER_CELLID_URL, ""));

        ActivityController<ScreenDeviceConfiguration> device =
                Robolectric.buildActivity(ScreenDeviceConfiguration.class).setup();
        CheckBox aec = device.get().findViewById(R.id.device_config_aec_checkbox);
        aec.setChecked(!aec.isChecked());
        device.pause();
        assertEquals(aec.isChecked(), settings.getBoolean(ConfigKeys.AEC_ENABLED, !aec.isChecked()));
    }

    @Test
    public void aSessionTimeoutEditedAfterComingBackIsStored() {
        ActivityController<ScreenNetwork> network = Robolectric.buildActivity(ScreenNetwork.class).setup();
        network.pause().resume();
        ((EditText) network.get().findViewById(R.id.tEtxtSesTimeOut)).setText("90");
        network.pause();
        assertEquals(90, settings.getInt(ConfigKeys.SESSION_TIMEOUT, 100));
    }

    @Test
    public void aClearedRetryCountKeepsTheStoredCount() {
        editAndPause(ScreenHandover.class, R.id.tEtxtRetryCount, "");
        assertEquals(6, settings.getInt(ConfigKeys.HANDOVER_RETRY_COUNT, 6));
    }

    @Test
    public void preferenceScreensStoreCodecsThresholdsAndCalling() {
        ScreenCodecs codecs = Robolectric.buildActivity(ScreenCodecs.class).setup().get();
        int before = settings.getInt(ConfigKeys.MEDIA_CODECS, ConfigKeys.DEFAULT_MEDIA_CODECS);
        click(codecs.getPreferenceScreen().findPreference("codec_pcmu"));
        assertNotEquals(before, settings.getInt(ConfigKeys.MEDIA_CODECS, ConfigKeys.DEFAULT_MEDIA_CODECS));
        click(codecs.getPreferenceScreen().findPreference("codec_pcmu"));
        assertEquals(before, settings.getInt(ConfigKeys.MEDIA_CODECS, ConfigKeys.DEFAULT_MEDIA_CODECS));

        ScreenMobility mobility = Robolectric.buildActivity(ScreenMobility.class).setup().get();
        click(mobility.getPreferenceScreen().findPreference("ro_ri_settings"));
        Intent next = shadowOf(mobility).getNextStartedActivity();
        assertEquals(ThresholdSettings.class.getName(), next.getComponent().getClassName());
        ThresholdSettings thresholds = Robolectric.buildActivity(ThresholdSettings.class, next).setup().get();
        ((ListPreference) thresholds.getPreferenceScreen().findPreference("eThreshrovein")).setValue("-75");
        assertEquals(-75, settings.getInt(ConfigKeys.ROVE_IN_THRESHOLD, 0));

        ScreenEnhancedCalling calling = Robolectric.buildActivity(ScreenEnhancedCalling.class).setup().get();
        PreferenceFragment fragment =
                (PreferenceFragment) calling.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference wifiCalling = (CheckBoxPreference) fragment.findPreference("wifi_calling");
        wifiCalling.setChecked(true);
        click(wifiCalling);
        assertTrue(settings.getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false));
    }

    @Test
    public void theHysteresisTimerIsTheWaitOfTheHysteresisAlarm() {
        ThresholdSettings thresholds = Robolectric.buildActivity(ThresholdSettings.class).setup().get();
        ((EditTextPreference) thresholds.getPreferenceScreen().findPreference("hysteresis_timer")).setText("40");
        IxvoliaTimerHandler timers = IxvoliaTimerHandler.getInstance();
        timers.start();
        assertTrue(timers.manageHystersisTimer(true));
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        assertEquals(SystemClock.elapsedRealtime() + 40000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aLoneMinusInTheHysteresisTimerKeepsTheStoredTimer() {
        ThresholdSettings thresholds = Robolectric.buildActivity(ThresholdSettings.class).setup().get();
        EditTextPreference timer = (EditTextPreference) thresholds.getPreferenceScreen().findPreference("hysteresis_timer");
        timer.setText("40");
        timer.setText("-");
        assertEquals("40", timer.getText());
        assertEquals(40, settings.getInt(ConfigKeys.HYSTERESIS_TIMER, 15));
    }

    @Test
    public void aLoneMinusInTheRoveInCellularRssiKeepsTheStoredValue() {
        ThresholdSettings thresholds = Robolectric.buildActivity(ThresholdSettings.class).setup().get();
        EditTextPreference rssi = (EditTextPreference) thresholds.getPreferenceScreen().findPreference("roveInCellularRSSI");
        rssi.setText("-100");
        rssi.setText("-");
        assertEquals("-100", rssi.getText());
        assertEquals(-100, settings.getInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, 0));
    }

    @Test
    public void reopenedMenuAndScreensKeepWhatWasStored() {
        ScreenSecurity security = editAndPause(ScreenSecurity.class, R.id.security_dscp_edittext, "46");
        ScreenSecurity securityAgain = Robolectric.buildActivity(ScreenSecurity.class).setup().get();
        assertEquals("46", ((EditText) securityAgain.findViewById(R.id.security_dscp_edittext)).getText().toString());

        // Activation stores the credentials encrypted; an identity edit keeps them readable.
        settings.putStringAttribute(ConfigKeys.PASSWORD, "s3cret", "activation-key");
        editAndPause(ScreenIdentity.class, R.id.tEtxtName, "Alice");
        assertEquals("s3cret", settings.getStringOrDefault(ConfigKeys.PASSWORD, ""));

        ActivityController<ScreenEngMenu> first = Robolectric.buildActivity(ScreenEngMenu.class).setup();
        ScreenEngMenu menu = first.get();
        ((EditTextPreference) menu.getPreferenceScreen().findPreference("active_refresh_timer")).setText("120");
        menu.showLogLevelDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        first.pause().stop().destroy();
        ScreenEngMenu again = Robolectric.buildActivity(ScreenEngMenu.class).setup().get();
        assertEquals(120, settings.getInt(ConfigKeys.ACTIVE_REFRESH_TIMER, 0));
        again.showLogLevelDialog();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

        // Clearing "Service activated" and then cancelling keeps it activated, on screen and stored.
        CheckBoxPreference activation = (CheckBoxPreference) again.getPreferenceScreen().findPreference("activation_settings");
        activation.setChecked(false);
        click(activation);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activation.isChecked());
        assertTrue(settings.getBoolean(ConfigKeys.SERVICE_ACTIVATION, false));
    }
}
