/*
 * Settings screen with two check boxes, one for calling over cellular data and one for doing so
 * while roaming, both backed by the shared NgnSettings store. onCreate reads the two stored flags
 * and replays them through setVoiceOverDCSettings and setVoiceOverDCRoamingSettings so the boxes
 * and the roaming row match storage. Later clicks arrive in onClick, which flips whatever is
 * stored, not whatever the box shows. Turning either option on from a stored false opens a
 * confirmation popup whose button listeners carry the choice onward, while turning the main option
 * off also clears and greys out the roaming option.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class CallingOverCellularDataActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout voiceOverDCLayout;
    private LinearLayout roamingLayout;

    private TextView statusText;
    TextView roamingStatusText;

    CheckBox voiceOverDCCheckBox;
    CheckBox roamingCheckBox;

    /**
     * Fetched once when the activity object is built, then read and written by every handler
     * below; all toggle decisions compare against this store rather than against the check boxes.
     */
    NgnSettings settings = Engine.initMediaStack().getSettings();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo("SmartChat:CallingOverCellularDataActivity", "onCreate");

        super.onCreate(savedInstanceState);

        setTheme(R.style.CreditsActivityTheme);

        this.setContentView(R.layout.about_settings_screen);
        getSupportActionBar().setTitle(getResources().getString(R.string.Calling_Over_Cellular_Data));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_blue)));
        AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.theme_blue));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        voiceOverDCLayout = (LinearLayout) this.findViewById(R.id.callOverDCLayout);

        statusText = (TextView) this.findViewById(R.id.status_msg);
        voiceOverDCCheckBox = (CheckBox) this.findViewById(R.id.callingOverData);
        voiceOverDCCheckBox.setOnClickListener(this);

        roamingLayout = (LinearLayout) this.findViewById(R.id.voiceOverDCRoamLayout);

        roamingStatusText = (TextView) this.findViewById(R.id.statusMessage);
        roamingCheckBox = (CheckBox) this.findViewById(R.id.VoiceOverDCRoamingCheckBox);
        roamingCheckBox.setOnClickListener(this);


        // The roaming option is only enabled once calling over cellular data is enabled
        if (settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false)) {

            // The stored flag is already true here, so setVoiceOverDCSettings takes its no-popup
            // branch, and restoring the screen never shows the confirmation popup.
            setVoiceOverDCSettings(true);

            if (settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, false)) {
                // Roaming is also stored as true, so the roaming method only re-checks the box and
                // rewrites the flag.
                setVoiceOverDCRoamingSettings(true);
            } else {
                DebugLog.logDebug("SmartChat:CallingOverCellularDataActivity", "setting voice over DC while roaming as false at config check");
                // The false path unchecks the roaming box and, if the device is roaming right now,
                // also calls the registration hook before storing false.
                setVoiceOverDCRoamingSettings(false);
            }
        } else {
            DebugLog.logDebug("SmartChat:CallingOverCellularDataActivity", "setting voice over DC as false at config check");

            // The disable path greys out the roaming row and forces both stored flags to false, so
            // a roaming flag can't stay true with the main option off.
            setVoiceOverDCSettings(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                DebugLog.logInfo("SmartChat:CallingOverCellularDataActivity", "home");
                finish();
                break;

            default:
                break;
        }
        // Returns true for every item, including ones not handled, so each selection is reported
        // as consumed.
        return true;
    }

    /**
     * Enabling from a stored false while "vodc_ask_enable" is also false builds the popup and
     * stores nothing itself; the listeners given this activity and the dialog take it from there.
     * Enabling when the flag is already true, or when the ask flag is set, lights the roaming row,
     * checks the main box and stores true. Disabling runs the registration hook, unchecks both
     * boxes and stores false under both keys.
     */
    private void setVoiceOverDCSettings(final boolean isEnabled) {
        DebugLog.logDebug("SmartChat:CallingOverCellularDataActivity", "Entered setVoiceOverDCSettings : isVoiceOverDCEnabled : " + isEnabled);

        if (isEnabled) {
            if (!settings.getBoolean("vodc_ask_enable", false) && !settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false)) {
                final Dialog dialog;
                dialog = new Dialog(this);
                DebugLog.logInfo("SmartChat:CallingOverCellularDataActivity", "show_confirm_popup");
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.confirm_settings_changes_popup);
                dialog.findViewById(R.id.code_text);
                // Touches outside the popup don't dismiss it, so one of its two buttons has to be
                // pressed.
                dialog.setCanceledOnTouchOutside(false);
                // The popup_stay button is wired to the cancel listener and popup_leave to the
                // enable listener, which is why the variable names look swapped.
                Button leave = (Button) dialog.findViewById(R.id.popup_stay);
                Button save = (Button) dialog.findViewById(R.id.popup_leave);
                CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox);

                // The popup's check box gets its own listener; this method only reads the ask flag
                // and never writes it.
                checkBox.setOnCheckedChangeListener(new VodcAskCheckListener(this));
                leave.setOnClickListener(new VodcCancelListener(this, dialog));

                save.setOnClickListener(new VodcEnableListener(this, dialog));

                boolean askToEnable = Engine.initMediaStack().getSettings().getBoolean("vodc_ask_enable", false);
                if(!askToEnable){
                    dialog.show();
                }
            } else {

                // Enabled state: the roaming text takes the light colour and the roaming box
                // becomes clickable before the main flag is stored as true.
                roamingStatusText.setTextColor(getApplicationContext().getResources().getColor(R.color.vr_light));
                roamingStatusText.setEnabled(true);
                roamingCheckBox.setEnabled(true);

                voiceOverDCCheckBox.setChecked(true);
                settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, isEnabled);
            }

        } else {
            roamingStatusText.setTextColor(getApplicationContext().getResources().getColor(R.color.divider_color));

            roamingStatusText.setEnabled(false);
            roamingCheckBox.setEnabled(false);

            RegistrationRulesUtil.onCallingOverCellularDataDeselected2();
            voiceOverDCCheckBox.setChecked(false);
            settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, isEnabled);

            roamingCheckBox.setChecked(false);
            settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, false);
        }

        // This check runs after every branch, including the popup branch in which nothing was put.
        if (!settings.isSaved()) {
            DebugLog.logWarn("SmartChat:CallingOverCellularDataActivity", "Failed to Commit() configuration disabled setVoiceOverDCSettings");

        }
    }

    /**
     * Enabling from a stored false shows the same popup layout with the roaming message and its
     * check box hidden, leaving the result to the two listeners; enabling when already true only
     * re-checks and re-stores. Disabling unchecks the box, runs the registration hook only while
     * CellularStateMonitor reports roaming, then stores false.
     */
    private void setVoiceOverDCRoamingSettings(boolean isEnabled) {
        DebugLog.logDebug("SmartChat:CallingOverCellularDataActivity", "Entered setVoiceOverDCRoamingSettings : isVoiceOverDCRoamingEnabled : " + isEnabled);

        if (isEnabled) {
            if (!settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, false)) {
                final Dialog dialog;
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.confirm_settings_changes_popup);
                TextView codetext = (TextView) dialog.findViewById(R.id.code_text);
                dialog.setCanceledOnTouchOutside(false);
                codetext.setText(getApplicationContext().getResources().getString(R.string.vodc_dc_roaming_));
                Button leave = (Button) dialog.findViewById(R.id.popup_stay);
                Button save = (Button) dialog.findViewById(R.id.popup_leave);
                CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox);
                // GONE removes the check box from the layout, so this popup offers just its two
                // buttons.
                checkBox.setVisibility(View.GONE);

                leave.setOnClickListener(new ConfirmPopupOffListener(this, dialog));

                save.setOnClickListener(new ConfirmPopupOnListener(this, dialog));

                dialog.show();
            } else {

                roamingCheckBox.setChecked(true);
                settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, isEnabled);

                if (!settings.isSaved()) {
                    DebugLog.logWarn("SmartChat:CallingOverCellularDataActivity", "Failed to Commit() configuration disabled onCheckedChanged of VODC Roaming");
                }
            }

        } else {
            roamingCheckBox.setChecked(false);
            // The hook runs only if the device is roaming at this moment; when it isn't, the flag
            // is simply cleared.
            if (CellularStateMonitor.getRoamingState()) {
                RegistrationRulesUtil.onCallingOverCellularDataDeselected2();
            }
            settings.putBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, isEnabled);

            if (!settings.isSaved()) {
                DebugLog.logWarn("SmartChat:CallingOverCellularDataActivity", "Failed to Commit() configuration disabled onCheckedChanged of VODC Roaming");
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callingOverData:
                DebugLog.logInfo("SmartChat:CallingOverCellularDataActivity", "Calling over data SettingsScreen: onClick");
                // The stored flag picks the direction: stored true means turn off, stored false
                // means turn on. A check box toggles itself before its click listener runs, so on
                // the popup path the box already shows checked while the popup is open.
                if (settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ENABLED, false)) {
                    setVoiceOverDCSettings(false);
                } else {
                    setVoiceOverDCSettings(true);
                }
                break;

            case R.id.VoiceOverDCRoamingCheckBox:
                DebugLog.logInfo("SmartChat:CallingOverCellularDataActivity", "Calling over data while roaming SettingsScreen onClick");
                // Same rule for roaming; after onCreate this box is clickable only while the main
                // option is on, as set in setVoiceOverDCSettings.
                if (settings.getBoolean(ConfigKeys.VOICE_OVER_DC_ROAMING_ENABLED, false)) {
                    setVoiceOverDCRoamingSettings(false);
                } else {
                    setVoiceOverDCRoamingSettings(true);
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Required by the implemented interface; the boxes here use onClick instead, and none
     * registers this activity as its checked-change listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }
}
