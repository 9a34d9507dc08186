/*
 * Shows and edits messaging settings: notifications with their tone and vibrate mode, how contact
 * names are displayed, MMS auto-retrieve, roaming auto-retrieve and group MMS, plus a Wi-Fi
 * messaging row whose visibility follows stored feature flags. Every value lives in the
 * NgnSettings object from Engine.initMediaStack().getSettings(), which prefs holds once onCreate
 * gets past its early exits. Each setter updates its view, writes one key and then calls reset().
 * onCreate builds the screen and registers a broadcast receiver, onResume re-reads the settings
 * and reapplies them through the same setters that onClick uses, and onPause and onDestroy dismiss
 * open dialogs and call stopRingtone on the tone list adapter.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.api.NgnRegistrationControl;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class SettingsScreen extends AppCompatActivity implements View.OnClickListener {

    private static final String LOGTAG = "SmartChat:SettingsScreen";

    /**
     * Created anew by each showRingtoneDialog2 call, so it only holds the rows of the latest tone
     * dialog. Stays null until that dialog is first opened, which is why onPause and onDestroy
     * check it before calling stopRingtone.
     */
    RingtonePickerAdapter ringtoneAdapter;

    /**
     * One row of the tone list. uri is the text compared case-insensitively with the saved
     * ConfigKeys.ringtoneUri to find the selected row, and title is the label shown. For the
     * silent row both fields hold the same silent-value string resource.
     */
    public final class RingtoneEntry {
        String uri;
        String title;
    }

    /**
     * Tells the shared two-option dialog which setting it edits. showDisplayOptionsDialog sets
     * texts and radios only for SortListBy and ViewContactNameAs; any other value leaves the
     * inflated layout as it is.
     */
    private enum DialogType {
        SortListBy,
        ViewContactNameAs, ManageLocations
    }

    /**
     * Set at the end of showDisplayOptionsDialog and read by actionDown when an option is picked.
     * Any value other than SortListBy, including the initial null, takes the contactNameDisplay
     * branch there.
     */
    DialogType dialogType = null;
    /**
     * Replaced on every showDisplayOptionsDialog call and never cleared, so after dismissal it
     * still points at the last dialog; the dismiss() calls in onPause and onDestroy rely on that
     * having no effect on a dialog that is no longer showing.
     */
    Dialog displayOptionsDialog = null;
    /**
     * Both option radios are bound from the newly inflated dialog each time it opens. actionDown
     * dereferences them for the display-option ids, so those ids must only arrive after a display
     * dialog has been shown.
     */
    RadioButton firstOptionRadio = null;
    RadioButton secondOptionRadio = null;
    /**
     * True only after onCreate reaches registerReceiver. The two early finish() paths in onCreate
     * never register, and this flag keeps onDestroy from unregistering a receiver that was never
     * registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Null until onCreate passes both early-exit checks. Every method that reads or writes it
     * assumes the normal onCreate path has already run.
     */
    NgnSettings prefs = null;

    /**
     * Bound by showVibrateDialog. actionDown dereferences all three for the vibrate ids, so it
     * needs the vibrate dialog to have been shown at least once.
     */
    RadioButton vibrateFirstRadio = null;
    RadioButton vibrateSecondRadio = null;
    RadioButton vibrateThirdRadio = null;
    AlertDialog vibrateDialog = null;
    Dialog ringtoneDialog = null;
    /**
     * The MMS values below are filled in onCreate from the shared settings. Only mmsUrl is read
     * later, in onResume's group messaging check.
     */
    private String mmscUrl = null;
    private String mmsProfileUrl = null;
    private String mmsUrl = null;
    private String mmsApnName = null;
    private int mmsRetryCount = 0;

    /**
     * Holds -1 until onCreate reads maxMessageSizeKey. If that key is unset, onCreate uses 300 *
     * 1024 = 307200.
     */
    private int maxMessageSize = -1;

    private RelativeLayout wifiMessagingLayout;
    private RelativeLayout overlayLayout;
    private CheckBox wifiMessagingToggle;
    private RelativeLayout mmsSettingsLayout;
    private TextView titleText;
    private TextView sortOrderText;
    private LinearLayout displayOptionsRow;
    private RelativeLayout mmsRow;
    private LinearLayout headerLayout;

    View.OnClickListener rowClickListener = new SettingsClickListener(this);

    /**
     * Static, so it works without an activity instance. Sets the default-app flag, calls reset(),
     * and lets AppUtils refresh its default-SMS state. playToneEnabled is then written after that
     * reset() call, and no reset() follows it in this method.
     */
    static void defaultAppSelected() {
        DebugLog.logInfo(LOGTAG, "defaultAppSelected : isDefaultAppSelected : true");
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.defaultAppSelectedKey, true);
        Engine.initMediaStack().getSettings().reset();
        AppUtils.updateDefaultSmsAppState();
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.playToneEnabled, true);
    }

    /** The settings are covered while Wi-Fi messaging is off: a tap says how to reach them. */
    void showSdCardError() {
        Toast.makeText(this, R.string.settings_disabled_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the framework AlertDialog builder, not the support one. ResourceListAdapter supplies
     * the rows and AboutClickListener handles a tap on any row.
     */
    void showMenuItemDialog() {
        DebugLog.logInfo(LOGTAG, "menuItemView : onClick");
        ResourceListAdapter menuAdapter = new ResourceListAdapter(this);
        new android.app.AlertDialog.Builder(this).setAdapter(menuAdapter, new AboutClickListener(this)).create().show();
    }

    // Applies the option picked in the vibrate or display options dialogs.
    void actionDown(int resId) {
        // The case ids come in pairs of a row layout and its radio, matching the bindings in
        // showVibrateDialog and showDisplayOptionsDialog (for example 2131493640 is the first
        // vibrate row and 2131493680 its radio). A touch on either one of a pair gives the same
        // result.
        DebugLog.logDebug(LOGTAG, "actionDown : resId : " + resId);
        TextView notificationVibrateSummary = (TextView) findViewById(R.id.notification_vibrate_summary);
        TextView displayNameView = (TextView) findViewById(R.id.displayname);
        // Every branch writes to this same shared settings object. The reset() after the switch
        // runs for every id, including ones that match no case.
        NgnSettings settings = Engine.initMediaStack().getSettings();
        switch (resId) {
            // First vibrate option. It stores vibrateMode 0, the value that showVibrateDialog and
            // onCreate map back to the "always" summary.
            case 2131493640:
            case 2131493680: {
                vibrateFirstRadio.setChecked(true);
                vibrateSecondRadio.setChecked(false);
                vibrateThirdRadio.setChecked(false);
                notificationVibrateSummary.setText(R.string.notification_vibrate_summary_always);
                settings.putInt(ConfigKeys.vibrateMode, 0);
            }
            break;
            // First display option stores 0 under whichever key dialogType selects. Only the
            // contact-name case also rewrites the main screen's displayname text; the sort case
            // changes no text on this screen.
            case 2131493670:
            case 2131493671: {
                firstOptionRadio.setChecked(true);
                secondOptionRadio.setChecked(false);
                if (dialogType == DialogType.SortListBy) {
                    settings.putInt(ConfigKeys.sortListBy, 0);
                } else {
                    settings.putInt(ConfigKeys.contactNameDisplay, 0);
                    displayNameView.setText(getResources().getString(R.string.sort_first_name));
                }
                settings.reset();
                if (displayOptionsDialog != null) {
                    displayOptionsDialog.dismiss();
                }
                // The settings-change broadcast is sent only for the two display-option pairs;
                // vibrate picks send nothing.
                Intent settingsChangeIntent = new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
                NgnAppInfo.getContext().sendBroadcast(settingsChangeIntent);
            }
            break;
            // Second display option stores 1, which onCreate shows as the last-name label for
            // contactNameDisplay.
            case 2131493673:
            case 2131493674: {
                secondOptionRadio.setChecked(true);
                firstOptionRadio.setChecked(false);
                if (dialogType == DialogType.SortListBy) {
                    settings.putInt(ConfigKeys.sortListBy, 1);
                } else {
                    settings.putInt(ConfigKeys.contactNameDisplay, 1);
                    displayNameView.setText(getResources().getString(R.string.sort_last_name));
                }
                settings.reset();
                if (displayOptionsDialog != null) {
                    displayOptionsDialog.dismiss();
                }
                Intent settingsChangeIntent = new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
                NgnAppInfo.getContext().sendBroadcast(settingsChangeIntent);
            }
            break;
            // Second vibrate option stores 1, the default that showVibrateDialog and onCreate use
            // when vibrateMode is unset.
            case 2131493682:
            case 2131493683: {
                vibrateFirstRadio.setChecked(false);
                vibrateSecondRadio.setChecked(true);
                vibrateThirdRadio.setChecked(false);
                notificationVibrateSummary.setText(R.string.notification_vibrate_summary_never);
                settings.putInt(ConfigKeys.vibrateMode, 1);
            }
            break;
            // Third vibrate option stores 2, shown as the silent-mode summary.
            case 2131493685:
            case 2131493686: {
                vibrateFirstRadio.setChecked(false);
                vibrateSecondRadio.setChecked(false);
                vibrateThirdRadio.setChecked(true);
                notificationVibrateSummary.setText(R.string.notification_vibrate_summary_silent_mode);
                settings.putInt(ConfigKeys.vibrateMode, 2);
            }
            break;
            default:
                break;
        }
        // The display-option cases have already called reset() and will call it again here.
        // vibrateDialog is dismissed even after a display pick whenever the field is non-null,
        // because it is never cleared.
        settings.reset();
        if (vibrateDialog != null) {
            vibrateDialog.dismiss();
        }
    }

    // Opens the screen or dialog that belongs to the released settings row.
    void actionUp(int resId) {
        // resId is a row layout id from the main settings screen. Rows not listed here, such as
        // the MMS rows that share the same touch listener, reach the default case and do nothing
        // in this method.
        DebugLog.logDebug(LOGTAG, "actionUp : resId : " + resId);
        switch (resId) {
            case R.id.aboutRow: {
                Intent about_activity = new Intent(SettingsScreen.this, AboutView.class);
                startActivity(about_activity);
            }
            break;
            case R.id.notification_tone_row: {
                showRingtoneDialog2();
            }
            break;
            case R.id.notification_vibrate_row: {
                showVibrateDialog();
            }
            break;
            case R.id.wifi_messaging_row: {
                // The CarrierRules return values are not read here, and WiFiCallingSettingsScreen
                // is started in every case.
                CarrierRules.getInstance();
                CarrierRules.isCarrierSupported();
                startActivity(new Intent(SettingsScreen.this, WiFiCallingSettingsScreen.class));
            }
            break;
            case R.id.display_options_row: {
                // This row always opens the dialog in ViewContactNameAs mode; SortListBy is not
                // reached from this method.
                showDisplayOptionsDialog(DialogType.ViewContactNameAs);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Inflates a new dialog view on each call and rebinds the three vibrate radios and their rows
     * to the shared row touch listener, so each pick goes through actionDown. The extra button
     * gets a VibrateDialogDismissListener. The radio marked at open time comes from the stored
     * vibrateMode, and the main screen's summary is rewritten to match.
     */
    private void showVibrateDialog() {
        DebugLog.logInfo(LOGTAG, "showVibrateModeDialog()");
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        DebugLog.logDebug(LOGTAG, "inflator : " + inflater);
        View inflate_view = inflater.inflate(2130968745, null);
        vibrateFirstRadio = (RadioButton) inflate_view.findViewById(2131493680);
        vibrateFirstRadio.setOnTouchListener(m_row_touch_listener);
        ((RelativeLayout) inflate_view.findViewById(2131493640)).setOnTouchListener(m_row_touch_listener);
        vibrateSecondRadio = (RadioButton) inflate_view.findViewById(2131493683);
        vibrateSecondRadio.setOnTouchListener(m_row_touch_listener);
        ((RelativeLayout) inflate_view.findViewById(2131493682)).setOnTouchListener(m_row_touch_listener);
        vibrateThirdRadio = (RadioButton) inflate_view.findViewById(2131493686);
        vibrateThirdRadio.setOnTouchListener(m_row_touch_listener);
        ((RelativeLayout) inflate_view.findViewById(2131493685)).setOnTouchListener(m_row_touch_listener);
        ((Button) inflate_view.findViewById(2131493314)).setOnClickListener(new VibrateDialogDismissListener(this));

        // An unset value reads as 1 (never). A stored value outside 0..2 hits the default case,
        // which leaves all three radios as inflated and the summary unchanged.
        int vibrateModeValue = prefs.getInt(ConfigKeys.vibrateMode, 1);
        TextView notificationVibrateSummary = (TextView) findViewById(R.id.notification_vibrate_summary);
        switch (vibrateModeValue) {
            case 0:
                vibrateFirstRadio.setChecked(true);
                vibrateSecondRadio.setChecked(false);
                vibrateThirdRadio.setChecked(false);
                notificationVibrateSummary.setText(R.string.notification_vibrate_summary_always);
                break;
            case 1:
                vibrateFirstRadio.setChecked(false);
                vibrateSecondRadio.setChecked(true);
                vibrateThirdRadio.setChecked(false);
                notificationVibrateSummary.setText(R.string.notification_vibrate_summary_never);
                break;
            case 2:
                vibrateFirstRadio.setChecked(false);
                vibrateSecondRadio.setChecked(false);
                vibrateThirdRadio.setChecked(true);
                notificationVibrateSummary.setText(R.string.notification_vibrate_summary_silent_mode);
                break;
            default:
                break;
        }

        // Built with the support-library AlertDialog because the vibrateDialog field has that
        // type, while the display and ringtone dialogs use the framework builder.
        AlertDialog.Builder vibrateDialogBuilder = new AlertDialog.Builder(this);
        vibrateDialogBuilder.setView(inflate_view);
        vibrateDialog = vibrateDialogBuilder.create();
        vibrateDialog.show();
    }

    /**
     * One layout serves both modes: the title, both labels and the checked radio are chosen from
     * viewType. The defaults differ per key. An unset sortListBy reads as 1 and checks the second
     * option, while an unset contactNameDisplay reads as 0 and checks the first.
     */
    private void showDisplayOptionsDialog(DialogType viewType) {
        DebugLog.logDebug(LOGTAG, "showDisplayOptionsDialog() : viewType : " + viewType);
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        DebugLog.logDebug(LOGTAG, "inflator : " + inflater);
        View inflate_dialog = inflater.inflate(2130968743, null);
        TextView dialogTitle = (TextView) inflate_dialog.findViewById(2131493669);
        firstOptionRadio = (RadioButton) inflate_dialog.findViewById(2131493671);
        firstOptionRadio.setOnTouchListener(m_row_touch_listener);
        TextView firstText = (TextView) inflate_dialog.findViewById(2131493672);
        ((RelativeLayout) inflate_dialog.findViewById(2131493670)).setOnTouchListener(m_row_touch_listener);
        secondOptionRadio = (RadioButton) inflate_dialog.findViewById(2131493674);
        secondOptionRadio.setOnTouchListener(m_row_touch_listener);
        TextView secondText = (TextView) inflate_dialog.findViewById(2131493675);
        ((RelativeLayout) inflate_dialog.findViewById(2131493673)).setOnTouchListener(m_row_touch_listener);
        ((Button) inflate_dialog.findViewById(2131493314)).setOnClickListener(new PopupDismissClickListener(this));

        NgnSettings settings = Engine.initMediaStack().getSettings();
        if (viewType == DialogType.SortListBy) {
            dialogTitle.setText(2131558913);
            firstText.setText(getResources().getString(2131558920));
            secondText.setText(getResources().getString(2131558921));
            if (settings.getInt(ConfigKeys.sortListBy, 1) == 0) {
                firstOptionRadio.setChecked(true);
                secondOptionRadio.setChecked(false);
            } else {
                firstOptionRadio.setChecked(false);
                secondOptionRadio.setChecked(true);
            }
        } else if (viewType == DialogType.ViewContactNameAs) {
            dialogTitle.setText(2131558915);
            firstText.setText(getResources().getString(R.string.sort_first_name));
            secondText.setText(getResources().getString(R.string.sort_last_name));
            if (settings.getInt(ConfigKeys.contactNameDisplay, 0) == 0) {
                firstOptionRadio.setChecked(true);
                secondOptionRadio.setChecked(false);
            } else {
                firstOptionRadio.setChecked(false);
                secondOptionRadio.setChecked(true);
            }
        }

        android.app.AlertDialog.Builder displayDialogBuilder = new android.app.AlertDialog.Builder(this);
        displayDialogBuilder.setView(inflate_dialog);
        displayOptionsDialog = displayDialogBuilder.create();
        displayOptionsDialog.show();
        // Assigned after show(). Touch events are handled later on the same UI thread, so
        // actionDown already sees this value when a pick arrives.
        dialogType = viewType;
    }

    private static void setPlayToneVibrateMode(boolean playtoneVibMode) {
        DebugLog.logDebug(LOGTAG, "setPlayToneVibrateMode : playtoneVibMode : " + playtoneVibMode);
    }

    /**
     * Reports MMS off only when both URLs are null or empty; either one being non-empty is enough
     * for true. mmscUrlKey defaults to "" and mmsUrlKey to ConfigKeys.defaultMmsUrl, so when both
     * keys are unset the default MMS URL decides. For example, mmsc "" with mms "" gives false,
     * while mmsc "" with a non-empty mms gives true. There is no trim here, so a value of " "
     * counts as set.
     */
    private static boolean isMmsEnabled() {
        boolean status = true;
        String mmscURL = Engine.initMediaStack().getSettings().getString(ConfigKeys.mmscUrlKey, "");
        String mmsURL = Engine.initMediaStack().getSettings().getString(ConfigKeys.mmsUrlKey, ConfigKeys.defaultMmsUrl);
        DebugLog.logDebug(LOGTAG, "initView mmscURL: " + mmscURL);
        if ((mmscURL == null || mmscURL.equals("")) && (mmsURL == null || mmsURL.equals(""))) {
            DebugLog.logDebug(LOGTAG, "MMS is disabled");
            status = false;
        } else {
            DebugLog.logDebug(LOGTAG, "MMS is enabled");
        }
        return status;
    }

    /**
     * checked drives the toggle, the enabled state of the tone and vibrate rows, and the stored
     * notificationsEnabled key. Between the two branches only the vibrate summary colour differs,
     * sub-text colour when on and gray when off; the other three colours are set the same both
     * ways. user_trigger only controls whether conversations are refreshed afterwards; onCreate
     * passes false, while onClick passes true.
     */
    private void setNotifications(boolean checked, boolean user_trigger) {
        DebugLog.logDebug(LOGTAG, "setNotifications : notificationEnabled : " + checked + " isInit : " + user_trigger);
        TextView notificationTypeHeader = ((TextView) findViewById(R.id.notification_tone_header));
        TextView notificationTypeText = ((TextView) findViewById(R.id.notification_tone_text));
        LinearLayout notificationToneRow = (LinearLayout) findViewById(R.id.notification_tone_row);

        TextView notificationVibrateHeader = ((TextView) findViewById(R.id.notification_vibrate_header));
        LinearLayout notificationVibrateRow = (LinearLayout) findViewById(R.id.notification_vibrate_row);

        CheckBox enableNotificationsBtn = (CheckBox) findViewById(R.id.notification_toggle_button);

        // The tone row's touch listener is attached on every call, in both states, so it is
        // already set when onCreate first calls this method.
        notificationToneRow.setOnTouchListener(m_row_touch_listener);

        TextView notificationVibrateSummary = ((TextView) findViewById(R.id.notification_vibrate_summary));
        if (checked) {
            enableNotificationsBtn.setChecked(true);
            notificationToneRow.setEnabled(true);
            notificationVibrateRow.setEnabled(true);

            notificationVibrateHeader.setTextColor(getResources().getColor(R.color.stas_main_txt_color));
            notificationVibrateSummary.setTextColor(getResources().getColor(R.color.stas_sub_txt_color));
            notificationTypeHeader.setTextColor(getResources().getColor(R.color.stas_main_txt_color));
            notificationTypeText.setTextColor(getResources().getColor(2131296486));

            if (AppUtils.isDefaultSmsApp2()) {
                setPlayToneVibrateMode(true);
            } else {
                if (prefs.getBoolean(ConfigKeys.playToneEnabled, true)) {
                    setPlayToneVibrateMode(true);
                } else {
                    setPlayToneVibrateMode(false);
                }
            }

            prefs.putBoolean(ConfigKeys.notificationsEnabled, true);
            prefs.reset();
        } else {
            enableNotificationsBtn.setChecked(false);
            notificationToneRow.setEnabled(false);
            notificationVibrateRow.setEnabled(false);
            notificationVibrateHeader.setTextColor(getResources().getColor(R.color.stas_main_txt_color));
            notificationVibrateSummary.setTextColor(getResources().getColor(R.color.gray_disable));
            notificationTypeHeader.setTextColor(getResources().getColor(R.color.stas_main_txt_color));
            notificationTypeText.setTextColor(getResources().getColor(2131296486));
            prefs.putBoolean(ConfigKeys.notificationsEnabled, false);
            prefs.reset();
        }
        // Runs only for a user toggle, after the new value has been written and reset() called.
        if (user_trigger) {
            ThreadResolver.refreshConversations(false, false, true);
        }
    }

    /**
     * Resolves the label for the saved tone. An empty saved value means the system default
     * notification tone. A saved value equal to the silent-value string, ignoring case, shows that
     * string directly. Any other value is looked up as a ringtone, and the default-value label is
     * used when the lookup fails or the title is empty. Example: with a saved "", the default
     * notification URI is looked up and its title is shown.
     */
    private void updateRingtoneTitle() {
        DebugLog.logInfo(LOGTAG, "setNotificationType");
        String ringtonePrefUri = prefs.getString(ConfigKeys.ringtoneUri, "");
        DebugLog.logInfo(LOGTAG, "ringtonePrefUri : " + ringtonePrefUri);
        Uri ringtoneUri;
        if ((ringtonePrefUri != null && ringtonePrefUri.isEmpty())) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            ringtoneUri = Uri.parse(ringtonePrefUri);
        }

        TextView notiTypeView = (TextView) findViewById(R.id.notification_tone_text);

        if (!ringtonePrefUri.equalsIgnoreCase(getResources().getString(R.string.settings_notification_ringtone_silent_value))) {
            Ringtone ringtone = RingtoneManager.getRingtone(SettingsScreen.this, ringtoneUri);
            if (ringtone != null) {

                String ringtoneTitle = ringtone.getTitle(SettingsScreen.this);
                if (ringtoneTitle != null && !ringtoneTitle.isEmpty()) {
                    notiTypeView.setText(ringtoneTitle);
                } else {
                    notiTypeView.setText(getResources().getString(R.string.settings_notification_ringtone_default_value));
                }
            } else {
                notiTypeView.setText(getResources().getString(R.string.settings_notification_ringtone_default_value));
            }
        } else {
            notiTypeView.setText(getResources().getString(R.string.settings_notification_ringtone_silent_value));
        }
    }


    /**
     * Writes autoRetrieveKey and sets the toggle to match. The roaming toggle is enabled only
     * while auto-retrieve is on, and its checked state is left alone. Both flags then go to
     * MmsLibWrapper, with the roaming flag read from settings (default false). onResume calls this
     * too, so the library is told the current values on every resume.
     */
    private void setAutoRetrieveSettings(boolean checked) {
        DebugLog.logDebug(LOGTAG, "setAutoRetrieveSettings : autoRetrieveEnabled : " + checked);

        CheckBox auto_retrieve_toggle_button = (CheckBox) findViewById(R.id.auto_retrieve_toggle_button);
        CheckBox roaming_auto_retrieve_toggle_button = (CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle_button);
        MmsLibWrapper mmsLibObj = MmsLibWrapper.getInstance();
        if (checked) {
            auto_retrieve_toggle_button.setChecked(true);
            roaming_auto_retrieve_toggle_button.setEnabled(true);
            prefs.putBoolean(ConfigKeys.autoRetrieveKey, true);
            prefs.reset();
        } else {
            auto_retrieve_toggle_button.setChecked(false);
            roaming_auto_retrieve_toggle_button.setEnabled(false);
            prefs.putBoolean(ConfigKeys.autoRetrieveKey, false);
            prefs.reset();
        }

        boolean roamingAutoRetrieve = prefs.getBoolean(ConfigKeys.roamingAutoRetrieveKey, false);
        mmsLibObj.setAutoRetrieveSettings(SmartChatApplication.getContext(), checked, roamingAutoRetrieve);
    }

    /**
     * Builds the tone list in a fixed order: position 0 is the default notification tone, position
     * 1 is silent, and then come the rows of the notification RingtoneManager cursor. The saved
     * URI is matched case-insensitively against each row to choose the checked position, which
     * stays -1 when nothing matches. A new adapter and dialog replace the previous ones on each
     * call.
     */
    final void showRingtoneDialog2() {
        DebugLog.logInfo(LOGTAG, "showRingtoneDialog()");
        ringtoneAdapter = new RingtonePickerAdapter(this);
        View inflate_view = getLayoutInflater().inflate(R.layout.ringtone_manager, null);

        ListView ringtoneListView = (ListView) inflate_view.findViewById(R.id.ringtonelist);

        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor notificationCursor = null;

        String prefString = prefs.getString(ConfigKeys.ringtoneUri, "");

        int selectedPosition = -1;

        RingtoneEntry defaultEntry = new RingtoneEntry();
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        defaultEntry.uri = defaultUri.toString();

        Ringtone ringtone = RingtoneManager.getRingtone(this, defaultUri);
        if (ringtone != null) {
            String ringtoneTitle = ringtone.getTitle(this);
            if (ringtoneTitle != null && !ringtoneTitle.isEmpty()) {
                defaultEntry.title = ringtoneTitle;
            } else {
                defaultEntry.title = getResources().getString(R.string.
                        settings_notification_ringtone_default_value);
            }
            DebugLog.logDebug(LOGTAG, "ringtoneTitle : " + ringtoneTitle);
        } else {
            defaultEntry.title = getResources().getString(R.string.
                    settings_notification_ringtone_default_value);
        }
        ringtoneAdapter.add(defaultEntry);

        RingtoneEntry silentEntry = new RingtoneEntry();
        silentEntry.uri = getResources().getString(R.string.settings_notification_ringtone_silent_value);
        silentEntry.title = getResources().getString(R.string.settings_notification_ringtone_silent_value);
        ringtoneAdapter.add(silentEntry);

        // An empty saved value and the default URI both select position 0. The silent string
        // selects position 1. A later cursor match overrides either of these.
        if ((prefString != null && prefString.isEmpty()) || prefString.equalsIgnoreCase(defaultEntry.uri)) {
            selectedPosition = 0;
        } else if (prefString.equalsIgnoreCase(silentEntry.uri)) {
            selectedPosition = 1;
        }

        notificationCursor = ringtoneManager.getCursor();
        try {
            if (notificationCursor != null && notificationCursor.getCount() > 0) {

                while (notificationCursor.moveToNext()) {
                    RingtoneEntry newEntry = new RingtoneEntry();
                    String cursorRingtoneUri = notificationCursor.getString(RingtoneManager.URI_COLUMN_INDEX) +
                            "/" + notificationCursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
                    DebugLog.logDebug(LOGTAG, "path : " + cursorRingtoneUri);
                    newEntry.uri = cursorRingtoneUri;

                    if (prefString.equalsIgnoreCase(newEntry.uri)) {
                        // getCount() is read before add(), so it equals the index this row is
                        // about to take. After the two fixed rows the first cursor row has count
                        // 2, which makes it index 2.
                        selectedPosition = ringtoneAdapter.getCount();
                    }
                    newEntry.title = notificationCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    DebugLog.logDebug(LOGTAG, "ringToneTitle : " + newEntry.title);
                    ringtoneAdapter.add(newEntry);
                }
            }
        } catch (Exception e) {
            DebugLog.logError(LOGTAG, "Exception in ringtoneManager cursor: " + e.getMessage());
        }

        DebugLog.logDebug(LOGTAG, "selectionIndex : " + selectedPosition);
        ringtoneAdapter.setSelectedPosition(selectedPosition);

        ringtoneListView.setAdapter(ringtoneAdapter);

        android.app.AlertDialog.Builder ringtonedialog = new android.app.AlertDialog.Builder(this);
        ringtonedialog.setView(inflate_view);


        ringtoneDialog = ringtonedialog.create();
        // Back or an outside tap goes to SettingsCancelListener, while the OK and Cancel buttons
        // get their own listeners.
        ringtoneDialog.setOnCancelListener(new SettingsCancelListener(this));
        Button okButton = (Button) inflate_view.findViewById(R.id.ringtone_ok_btn);
        Button cancelButton = (Button) inflate_view.findViewById(R.id.ringtone_cancel_btn);
        okButton.setOnClickListener(new SettingsOkClickListener(this));
        cancelButton.setOnClickListener(new CancelButtonClickListener(this));

        ringtoneDialog.show();
    }

    /**
     * Mirrors setAutoRetrieveSettings for the roaming key. It writes roamingAutoRetrieveKey, then
     * passes the stored auto-retrieve flag (default true) together with the new roaming flag to
     * MmsLibWrapper.
     */
    private void setRoamingAutoRetrieveSettings(boolean autoRetrieveRoamingEnabled) {
        DebugLog.logDebug(LOGTAG, "setRoamingAutoRetrieveSettings : autoRoamingAutoRetrieveEnabled : " + autoRetrieveRoamingEnabled);
        CheckBox roamingAutoRetrieveToggleButton = (CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle_button);
        MmsLibWrapper mmsLibObj = MmsLibWrapper.getInstance();
        if (autoRetrieveRoamingEnabled) {
            roamingAutoRetrieveToggleButton.setChecked(true);
            prefs.putBoolean(ConfigKeys.roamingAutoRetrieveKey, true);
            prefs.reset();
        } else {
            roamingAutoRetrieveToggleButton.setChecked(false);
            prefs.putBoolean(ConfigKeys.roamingAutoRetrieveKey, false);
            prefs.reset();
        }
        boolean autoRetrieve = prefs.getBoolean(ConfigKeys.autoRetrieveKey, true);

        mmsLibObj.setAutoRetrieveSettings(getApplicationContext(), autoRetrieve, autoRetrieveRoamingEnabled);
    }

    // Handles clicks on the settings checkboxes
    @Override
    public void onClick(View v) {
        // Each toggle reads the stored value, using the same defaults as onCreate and onResume,
        // and writes its opposite. The checkbox's own checked state is not used; the setter then
        // forces the checkbox to the new stored value. Defaults: notifications true, auto-retrieve
        // true, roaming false, group MMS true.
        switch (v.getId()) {
            case R.id.notification_toggle_button: {
                DebugLog.logInfo(LOGTAG, "NotificationsSettingsScreen: onClick notification_tone_header");
                boolean notificationServicesEnabled = prefs.getBoolean(ConfigKeys.notificationsEnabled, true);
                if (notificationServicesEnabled) {
                    setNotifications(false, true);
                } else {
                    setNotifications(true, true);
                }
            }
            break;
            case R.id.auto_retrieve_toggle_button: {
                DebugLog.logInfo(LOGTAG, "MMSSettingsScreen: onClick auto_retrieve_toggle");
                boolean autoRetrieve = prefs.getBoolean(ConfigKeys.autoRetrieveKey, true);
                if (autoRetrieve) {
                    setAutoRetrieveSettings(false);
                } else {
                    setAutoRetrieveSettings(true);
                }
            }
            break;
            case R.id.roaming_auto_retrieve_toggle_button: {
                DebugLog.logInfo(LOGTAG, "MMSSettingsScreen: onClick roaming_auto_retrieve_toggle");
                boolean autoRetrieveRoaming = prefs.getBoolean(ConfigKeys.roamingAutoRetrieveKey, false);
                if (autoRetrieveRoaming) {
                    setRoamingAutoRetrieveSettings(false);
                } else {
                    setRoamingAutoRetrieveSettings(true);
                }
            }
            break;
            case R.id.mms_group_messaging_toggle_button: {
                DebugLog.logInfo(LOGTAG, "MMSSettingsScreen: onClick mms_group_messaging_toggle");
                ConversationActivity.messageSent = true;
                boolean groupMessagingState = prefs.getBoolean(ConfigKeys.groupMmsKey, true);
                if (groupMessagingState) {
                    setGroupMMSSettings(false);
                } else {
                    setGroupMMSSettings(true);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Changes only the checkbox and groupMmsKey. Unlike the two auto-retrieve setters, it does not
     * call MmsLibWrapper.
     */
    private void setGroupMMSSettings(boolean groupMMSEnabled) {
        DebugLog.logDebug(LOGTAG, "Entered setGroupMMSSettings : groupMMSEnabled : " + groupMMSEnabled);
        CheckBox groupMMSToggleButton = (CheckBox) findViewById(R.id.mms_group_messaging_toggle_button);
        if (groupMMSEnabled) {
            groupMMSToggleButton.setChecked(true);
            prefs.putBoolean(ConfigKeys.groupMmsKey, true);
            prefs.reset();
        } else {
            groupMMSToggleButton.setChecked(false);
            prefs.putBoolean(ConfigKeys.groupMmsKey, false);
            prefs.reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(LOGTAG, "onCreate");
        super.onCreate(savedInstanceState);
        // setTheme comes after super.onCreate and before setContentView, so the layout is inflated
        // with this theme.
        setTheme(R.style.crema_theme);
        setContentView(R.layout.settings_fragment);

        // Both early exits finish before prefs and the view fields are assigned, and before the
        // receiver is registered. When finish() is called inside onCreate, Android goes straight
        // to onDestroy, skipping onStart, onResume and onPause, which would otherwise dereference
        // these null fields.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            DebugLog.logInfo(LOGTAG, "Exit Settings Screen Activity()");
            finish();
        } else if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo(LOGTAG, "onCreate() called while Engine has not started.");
            finish();
        } else {
            DebugLog.logInfo(LOGTAG, "initView");
            prefs = Engine.initMediaStack().getSettings();

            headerLayout = (LinearLayout) findViewById(R.id.setting_header);
            wifiMessagingLayout = (RelativeLayout) findViewById(R.id.wifi_messaging_row);
            wifiMessagingToggle = (CheckBox) findViewById(R.id.wifi_messaging_toggle_button);
            overlayLayout = (RelativeLayout) findViewById(R.id.settings_overlay);



            // Sets the Wi-Fi messaging row as the screen opens. Pull-back hides it. Otherwise it
            // needs wifiCallingKey; then, with both wifiSmsKey and the user preference true, the
            // toggle is checked and the preference rewritten true. With wifiSmsKey false the row
            // is hidden. With wifiSmsKey true but the preference false, the row stays visible and
            // the toggle keeps its inflated state. onResume recomputes visibility anyway.
            if (RegistrationRulesUtil.isPullBackEnabled()) {
                DebugLog.logInfo(LOGTAG, "Pull Back Service enabled, Hide Messaging");
                wifiMessagingLayout.setVisibility(View.GONE);
            } else {
                boolean isWifiMessagingPref = Engine.initMediaStack().getSettings().getBoolean(
                        ConfigKeys.wifiMessagingKey, false);
                boolean isWifiCallingSupported =
                        Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.wifiCallingKey,
                                false);
                boolean isWifiMessagingSupported =
                        Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.wifiSmsKey, false);

                if (isWifiCallingSupported) {
                    wifiMessagingLayout.setVisibility(View.VISIBLE);
                    if (isWifiMessagingSupported && isWifiMessagingPref) {
                        wifiMessagingToggle.setChecked(true);
                        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.wifiMessagingKey, true);
                        Engine.initMediaStack().getSettings().reset();
                    } else {
                        if (!isWifiMessagingSupported) {
                            DebugLog.logInfo(LOGTAG,
                                    "WiFi SMS is Disabled from Engmenu, Hide Messaging");
                            wifiMessagingToggle.setChecked(false);
                            wifiMessagingLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    DebugLog.logInfo(LOGTAG, "WiFi calling is disabled, Hide Messaging");
                    wifiMessagingLayout.setVisibility(View.GONE);
                }
            }

            titleText = (TextView) findViewById(R.id.displaynameheader);
            sortOrderText = (TextView) findViewById(R.id.displayname);
            displayOptionsRow = (LinearLayout) findViewById(R.id.display_options_row);
            displayOptionsRow.setOnTouchListener(m_row_touch_listener);

            // mmsRow gets the shared row touch listener, but actionUp has no case for it.
            mmsRow = (RelativeLayout) findViewById(2131493708);
            mmsRow.setOnTouchListener(m_row_touch_listener);

            mmsSettingsLayout = (RelativeLayout) findViewById(R.id.MMSSettingsRow);
            mmsSettingsLayout.setOnTouchListener(m_row_touch_listener);

            // The MMS settings row follows isMmsEnabled here, and onResume checks it again.
            if (!isMmsEnabled()) {
                mmsSettingsLayout.setVisibility(View.GONE);
            } else {
                mmsSettingsLayout.setVisibility(View.VISIBLE);
            }

            RelativeLayout aboutRow = (RelativeLayout) findViewById(R.id.aboutRow);
            TextView aboutTextView = ((TextView) findViewById(R.id.about_sub_header));

            aboutTextView.setText(getApplicationContext().getResources().getString(R.string.settings_about) + " "
                    + getApplicationContext().getResources().getString(R.string.wifi_calling_app_name));
            aboutRow.setOnTouchListener(m_row_touch_listener);

            // 0 or unset shows the first-name label; any other stored value shows the last-name
            // label, the same reading the display dialog uses.
            if (prefs.getInt(ConfigKeys.contactNameDisplay, 0) == 0) {
                sortOrderText.setText(getResources().getString(R.string.sort_first_name));
            } else {
                sortOrderText.setText(getResources().getString(R.string.sort_last_name));
            }

            CheckBox notificationToggleButton = (CheckBox) findViewById(R.id.notification_toggle_button);
            notificationToggleButton.setEnabled(true);
            notificationToggleButton.setOnClickListener(this);

            TextView notificationToneHeader = ((TextView) findViewById(R.id.notification_tone_header));
            notificationToneHeader.setTextColor(getResources().getColor(R.color.stas_main_txt_color));

            TextView notification_tone_text = (TextView) findViewById(R.id.notification_tone_text);
            notification_tone_text.setTextColor(getResources().getColor(2131296486));

            updateRingtoneTitle();

            TextView notificationVibrateHeader = ((TextView) findViewById(R.id.notification_vibrate_header));
            notificationVibrateHeader.setTextColor(getResources().getColor(R.color.stas_main_txt_color));

            TextView notificationVibrateSummary = ((TextView) findViewById(R.id.notification_vibrate_summary));
            notificationVibrateSummary.setTextColor(getResources().getColor(R.color.stas_sub_txt_color));

            LinearLayout notification_vibrate_row = (LinearLayout) findViewById(R.id.notification_vibrate_row);
            notification_vibrate_row.setOnTouchListener(m_row_touch_listener);

            // The same 0/1/2 mapping as showVibrateDialog, with 1 as the default; an unknown value
            // leaves the summary text as inflated.
            int vibrateModeValue = prefs.getInt(ConfigKeys.vibrateMode, 1);
            switch (vibrateModeValue) {
                case 0:
                    notificationVibrateSummary.setText(R.string.notification_vibrate_summary_always);
                    break;
                case 1:
                    notificationVibrateSummary.setText(R.string.notification_vibrate_summary_never);
                    break;
                case 2:
                    notificationVibrateSummary.setText(R.string.notification_vibrate_summary_silent_mode);
                    break;
                default:
                    break;
            }

            // user_trigger is false here, so opening the screen does not refresh conversations.
            boolean handleNotifications = prefs.getBoolean(ConfigKeys.notificationsEnabled, true);
            if (handleNotifications) {
                setNotifications(true, false);
            } else {
                setNotifications(false, false);
            }

            // Below KitKat only the MMS title and header views are hidden; the auto-retrieve
            // toggles below them stay set up.
            if (!AppUtils.isKitKatOrLater()) {
                findViewById(R.id.mms_settings_title).setVisibility(View.GONE);
                findViewById(R.id.mms_settings_header).setVisibility(View.GONE);
            }
            CheckBox autoRetrieveToggleButton = (CheckBox) findViewById(R.id.auto_retrieve_toggle_button);
            autoRetrieveToggleButton.setEnabled(true);
            autoRetrieveToggleButton.setOnClickListener(this);

            CheckBox roamingAutoRetrieveToggleButton = (CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle_button);

            // The roaming toggle is enabled only while auto-retrieve is on, the same rule
            // setAutoRetrieveSettings applies later.
            boolean autoRetrieve = prefs.getBoolean(ConfigKeys.autoRetrieveKey, true);

            if (autoRetrieve) {
                roamingAutoRetrieveToggleButton.setEnabled(true);

            } else {
                roamingAutoRetrieveToggleButton.setEnabled(false);
            }
            roamingAutoRetrieveToggleButton.setOnClickListener(this);

            NgnSettings settings = Engine.initMediaStack().getSettings();
            mmscUrl = settings.getString(ConfigKeys.mmscUrlKey, "");
            // mmsProfileUrl is assigned twice in this block; the later read from mmsProfileUrlKey
            // is the value that remains.
            mmsProfileUrl = settings.getString(ConfigKeys.profileUrlKey, ConfigKeys.defaultProfileUrl);

            mmsRetryCount = settings.getInt(ConfigKeys.mmsRetryCountKey, 0);
            maxMessageSize = settings.getInt(ConfigKeys.maxMessageSizeKey, 300 * 1024);
            mmsUrl = settings.getString(ConfigKeys.mmsUrlKey, ConfigKeys.defaultMmsUrl);
            mmsProfileUrl = settings.getString(ConfigKeys.mmsProfileUrlKey, ConfigKeys.defaultMmsProfileUrl);

            // settingsReceiver listens for the access point list change and the Wi-Fi calling
            // state change. Setting receiverRegistered right after registering is what lets
            // onDestroy unregister exactly once.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
            filter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
            registerReceiver(settingsReceiver, filter);
            receiverRegistered = true;

            getSupportActionBar().setTitle(getResources().getString(R.string.settings_actionbartitle));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.stas_status_bar_color));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.stas_status_bar_color));
        }
    }


    @Override
    public void onDestroy() {
        DebugLog.logInfo(LOGTAG, "onDestroy Enter");
        if (displayOptionsDialog != null) {
            displayOptionsDialog.dismiss();
        }
        super.onDestroy();

        if (ringtoneAdapter != null)
            ringtoneAdapter.stopRingtone();

        if (vibrateDialog != null) {
            vibrateDialog.dismiss();
        }

        if (ringtoneDialog != null) {
            ringtoneDialog.dismiss();
        }

        if (receiverRegistered) {
            unregisterReceiver(settingsReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                DebugLog.logInfo(LOGTAG, "home");
                finish();
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onPause() {
        DebugLog.logInfo(LOGTAG, "onPause Enter");
        if (ringtoneAdapter != null) {
            ringtoneAdapter.stopRingtone();
        }
        if (vibrateDialog != null) {
            vibrateDialog.dismiss();
        }
        if (ringtoneDialog != null) {
            ringtoneDialog.dismiss();
        }
        if (displayOptionsDialog != null) {
            displayOptionsDialog.dismiss();
        }

        // Registration follows default-SMS-app status, and both paths also require
        // FeatureFlags.registered and FeaturesUtil.isWiFiSMSEnabled(). As the default app, with WiFi
        // SMS not yet registered, it registers with the current feature caps. As a non-default
        // app, with WiFi SMS registered, it deregisters.
        NgnRegistrationControl regService = Engine.initMediaStack().getRegistrationService();
        if (AppUtils.isDefaultSmsApp2()) {
            if (FeatureFlags.registered && !RegistrationRulesUtil.RegFeatureTags.wifiSms) {
                NgnAppInfo.getContext();
                if (FeaturesUtil.isWiFiSMSEnabled()) {
                    RegistrationRulesUtil.FeatureCaps featureCaps = RegistrationRulesUtil.getFeatureCaps();
                    DebugLog.logDebug(LOGTAG,
                            "setDefault SMS app and register over SMSOIP");
                    regService.register2(true, NgnAppInfo.getContext(), featureCaps);
                }
            }
        } else {
            if (FeatureFlags.registered && RegistrationRulesUtil.RegFeatureTags.wifiSms) {
                NgnAppInfo.getContext();
                if (FeaturesUtil.isWiFiSMSEnabled()) {
                    DebugLog.logDebug(LOGTAG,
                            "deRegister for SMSOIP");
                    regService.isStarted();
                }
            }
        }
        // super.onPause() is called last, after the registration checks.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logDebug(LOGTAG, "onResume");

        boolean isWifiMessagingSupported =
                Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.wifiSmsKey, false);
        DebugLog.logDebug(LOGTAG,
                "updateWifiSettings :  isWifiMessagingSupported : " + isWifiMessagingSupported);

        if (isWifiMessagingSupported) {
            wifiMessagingLayout.setVisibility(View.VISIBLE);
        } else {
            wifiMessagingLayout.setVisibility(View.GONE);
        }

        if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
            updateWifiMessagingState(false);
        } else {
            updateWifiMessagingState(true);
        }

        boolean isWifiMessagingPref = Engine.initMediaStack().getSettings().getBoolean(
                ConfigKeys.wifiMessagingKey, false);
        boolean isWifiMessagingSupportedVar = Engine.initMediaStack().getSettings().getBoolean(
                ConfigKeys.wifiSmsKey, false);

        DebugLog.logDebug(LOGTAG,
                "updateToggleButtonForWiFiMessaging : wifiMessagingSettingsPrefs : " +
                        isWifiMessagingPref + " isWifiMessagingSupported : "
                        + isWifiMessagingSupportedVar);

        // The toggle is checked only when both the preference and wifiSmsKey are true, and then
        // enabled only while no AV session is active. In the unchecked branch its enabled state is
        // left unchanged. setOnCheckedChangeListener replaces any listener from an earlier resume.
        if (wifiMessagingToggle != null) {
            if (isWifiMessagingPref && isWifiMessagingSupportedVar) {
                wifiMessagingToggle.setChecked(true);

                if (!AvCallManager.isActiveSession2()) {
                    wifiMessagingToggle.setEnabled(true);
                } else {
                    wifiMessagingToggle.setEnabled(false);
                }
            } else {
                wifiMessagingToggle.setChecked(false);
            }
            wifiMessagingToggle.setOnCheckedChangeListener(new WifiMessagingCheckListener(this));
        } else {
            DebugLog.logWarn(LOGTAG, "enableWifiCallingToggleBtn == null");
        }

        if (RegistrationRulesUtil.isPullBackEnabled()) {
            DebugLog.logInfo(LOGTAG, "Pull Back Service enabled, Hide Messaging");
            wifiMessagingLayout.setVisibility(View.GONE);
        } else {
            boolean isWifiCallingSupported =
                    Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.wifiCallingKey,
                            false);
            boolean isWifiMessagingSupportedVar1 =
                    Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.wifiSmsKey, false);
            if (isWifiCallingSupported && isWifiMessagingSupportedVar1) {
                DebugLog.logInfo(LOGTAG, "WiFi Calling is enabled, Show Messaging");
                wifiMessagingLayout.setVisibility(View.VISIBLE);
            } else {
                DebugLog.logInfo(LOGTAG,
                        "WiFi calling is disabled or SMSOIP is not activated from server, Hide " +
                                "Messaging");
                wifiMessagingLayout.setVisibility(View.GONE);
            }
        }

        // Read fresh on each resume, while mmsUrl in the group check below is the field read once
        // in onCreate.
        String mmscURL = Engine.initMediaStack().getSettings().getString(ConfigKeys.mmscUrlKey, "");
        DebugLog.logDebug(LOGTAG, "onResume mmscURL: " + mmscURL);

        if (!isMmsEnabled()) {
            mmsSettingsLayout.setVisibility(View.GONE);
        } else {
            mmsSettingsLayout.setVisibility(View.VISIBLE);
        }
        updateRingtoneTitle();

        // Reapplying the stored values through the setters syncs the checkboxes and also calls
        // MmsLibWrapper on every resume.
        boolean autoRetrieve = prefs.getBoolean(ConfigKeys.autoRetrieveKey, true);

        if (autoRetrieve) {
            setAutoRetrieveSettings(true);
        } else {
            setAutoRetrieveSettings(false);
        }

        boolean autoRetrieveRoaming = prefs.getBoolean(ConfigKeys.roamingAutoRetrieveKey, false);

        if (autoRetrieveRoaming) {
            setRoamingAutoRetrieveSettings(true);
        } else {
            setRoamingAutoRetrieveSettings(false);
        }

        DebugLog.logInfo(LOGTAG, "MMSCSURL is " + mmscURL);
        CheckBox group_messaging_toggle_button = (CheckBox) findViewById(R.id.mms_group_messaging_toggle_button);
        // Unlike isMmsEnabled, this check trims both URLs. With mmsc " " and mms "", the MMS row
        // is shown but group MMS is forced off and its toggle disabled, and no click listener is
        // attached in that branch.
        if ((mmscURL == null || mmscURL.trim().equals("")) && (mmsUrl == null || mmsUrl.trim().equals(""))) {
            DebugLog.logDebug(LOGTAG, "setting group messaging false at URL check");
            setGroupMMSSettings(false);
            group_messaging_toggle_button.setEnabled(false);
        } else {
            boolean groupMessagingSetting = prefs.getBoolean(ConfigKeys.groupMmsKey, true);
            if (groupMessagingSetting) {
                setGroupMMSSettings(true);
            } else {
                DebugLog.logDebug(LOGTAG, "setting group messaging false at config check");
                setGroupMMSSettings(false);
            }
            group_messaging_toggle_button.setEnabled(true);
            group_messaging_toggle_button.setOnClickListener(this);
        }

    }

    /**
     * Initialised when the activity object is built, before onCreate runs, so the rows and dialogs
     * that onCreate and the dialog builders bind to it always get a non-null listener.
     */
    final View.OnTouchListener m_row_touch_listener = new SettingsTouchListener(this);

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * isChecked false shows the overlay and disables the Wi-Fi, display options, MMS and header
     * rows, and it also makes the Wi-Fi toggle unclickable. isChecked true hides the overlay and
     * re-enables them. The title colour switches to match. The overlay's click listener is
     * attached on every call, whether the overlay ends up visible or not.
     */
    private void updateWifiMessagingState(boolean isChecked) {
        overlayLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        titleText.setTextColor(isChecked ? getResources().getColor(R.color.stas_main_txt_color)
                : getResources().getColor(2131296486));
        wifiMessagingLayout.setEnabled(isChecked);
        wifiMessagingToggle.setClickable(isChecked);
        displayOptionsRow.setEnabled(isChecked);
        mmsRow.setEnabled(isChecked);
        mmsSettingsLayout.setEnabled(isChecked);
        headerLayout.setEnabled(isChecked);

        overlayLayout.setOnClickListener(new SettingsActionClickListener(this));

    }

    /**
     * Built with the activity, registered in onCreate for the two actions named there, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver settingsReceiver = new WifiCallingReceiver(this);
}
