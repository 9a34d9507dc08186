/*
 * Guards switching off service activation from the engineering menu. Unchecking the box opens a
 * confirmation dialog. Its OK button goes to ActivationConfirmListener, which deactivates and
 * exits. Its Cancel button goes to ActivationCancelListener, which restores the check.
 * BackKeyListener keeps keys from closing the dialog. Either way the new state is put into
 * SERVICE_ACTIVATION, and an unchecked box stays disabled until a button is pressed.
 */
package com.ixvolia.ello.Screens;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.ixvolia.ello.R;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.debug.DebugLog;

final class ActivationClickListener implements Preference.OnPreferenceClickListener
{
    final ScreenEngMenu menu;
    
    final CheckBoxPreference activationPref;
    
    ActivationClickListener(final ScreenEngMenu menu, final CheckBoxPreference activationPref)
    {
        this.menu = menu;
        this.activationPref = activationPref;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference)
    {
        // Only an uncheck needs confirmation; checking the box skips the dialog and just stores
        // true below.
        if (!this.activationPref.isChecked())
        {
            DebugLog.logInfo("SmartChat:ScreenEngMenu",
                    "!activationPref.isChecked()");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.menu);
            builder.setTitle(this.menu
                    .getString(R.string.dialog_activation_deactivation));
            builder.setMessage(this.menu
                    .getString(R.string.dialog_app_close_warning));
            builder.setPositiveButton(R.string.ok_button_text, new ActivationConfirmListener(this));
            builder.setNegativeButton(R.string.cancel_button_text, new ActivationCancelListener(this));
            builder.setOnKeyListener(new BackKeyListener(this));
            this.menu.alertDialog = builder.create();
            this.menu.alertDialog.show();
        }
        // This runs right after show() returns, before the user answers, so false is put (without
        // a commit here) and Cancel later puts true back.
        this.menu.settings.putBoolean(ConfigKeys.SERVICE_ACTIVATION,
                this.activationPref.isChecked());
        // Disabling while unchecked stops a second toggle while the dialog is pending; Confirm
        // keeps it disabled and Cancel re-enables it.
        if (this.activationPref.isChecked())
        {
            this.activationPref.setEnabled(true);
        } else
        {
            this.activationPref.setEnabled(false);
        }
        return true;
    }
}
