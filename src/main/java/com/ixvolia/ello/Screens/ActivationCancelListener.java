package com.ixvolia.ello.Screens;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class ActivationCancelListener implements
        android.content.DialogInterface.OnClickListener
{
    final ActivationClickListener owner;

    ActivationCancelListener(final ActivationClickListener owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // Negative button
        DebugLog.logInfo("SmartChat:ScreenEngMenu",
                "Negative Button clicked");
        DebugLog.logInfo("SmartChat:ScreenEngMenu",
                "onClick cancel");
        // Cancel checks the box again, stores it and re-enables it, undoing the uncheck, its
        // stored value and the disabling done by the click handler.
        this.owner.activationPref.setChecked(true);
        this.owner.menu.settings.putBoolean(ConfigKeys.SERVICE_ACTIVATION, true);
        this.owner.activationPref.setEnabled(true);
        dialog.dismiss();
    }
}
