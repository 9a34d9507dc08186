/*
 * Carries out a confirmed deactivation and then ends the process. It disables the checkbox,
 * deactivates the service, stops registration when one exists and stops the media stack. It then
 * deletes the local database and its journal file and clears four setup flags in the engine
 * settings. Finally it asks ConversationLists to finish the menu and calls System.exit(0), so
 * every step must come before that call.
 */
package com.ixvolia.ello.Screens;

import android.content.DialogInterface;

import com.ixvolia.ello.ui.ConversationLists;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;

import java.io.File;

final class ActivationConfirmListener implements
        android.content.DialogInterface.OnClickListener
{
    final ActivationClickListener owner;
    
    ActivationConfirmListener(final ActivationClickListener owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // close the application
        DebugLog.logInfo("SmartChat:ScreenEngMenu",
                "Positive Button clicked");
        this.owner.activationPref.setEnabled(false);
        DebugLog.logInfo("SmartChat:ScreenEngMenu",
                "onSharedPreferenceChanged eSerAct not checked");
        ServiceActivationUtil.deactivateService();
        // The registration field can be null here, and then this step is skipped.
        if (this.owner.menu.registration != null)
        {
            // isStarted() deregisters at once (see NgnRegistrationControl).
            this.owner.menu.registration.isStarted();
        }
        Engine.initMediaStack().stop();
        // Any exception from the file deletions is only logged, so the flag reset and the exit
        // below still run.
        try
        {
            this.owner.menu.deleteDatabase("smartchat.db");
            new File("//data//data//" + this.owner.menu.getPackageName()
                    + "//databases//smartchat.db-journal").delete();
        }
        catch (final Exception e)
        {
            DebugLog.logError("SmartChat:ScreenEngMenu",
                    "Exception while closing application : "
                            + e.toString());
        }
        // Each flag is committed right after it is put, clearing activation, setup, registration
        // and provisioning one by one in the engine's own settings.
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.SERVICE_ACTIVATION, false);
        Engine.initMediaStack().getSettings().commit();
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.SETUP_DONE, false);
        Engine.initMediaStack().getSettings().commit();
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.REGISTRATION_DONE, false);
        Engine.initMediaStack().getSettings().commit();
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.PROVISIONING_DONE, false);
        Engine.initMediaStack().getSettings().commit();
        
        ConversationLists.requestFinish(this.owner.menu);
        dialog.dismiss();
        // Ends the whole process after dismissing the dialog, so nothing queued after this click
        // runs.
        System.exit(0);
    }
}
