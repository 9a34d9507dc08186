/*
 * Key listener for the deactivation dialog built by ActivationClickListener. Back presses are
 * logged and other keys pass through the switch untouched. Because true is returned for all of
 * them, the user can leave the dialog only through its OK or Cancel button.
 */
package com.ixvolia.ello.Screens;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selnevan.ello.debug.DebugLog;

final class BackKeyListener implements DialogInterface.OnKeyListener
{
    final ActivationClickListener owner;
    
    BackKeyListener(final ActivationClickListener owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final boolean onKey(final DialogInterface dialog,
            final int keyCode,
            final KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                DebugLog.logInfo("SmartChat:ScreenEngMenu",
                        "Back Button clicked");
                break;
            }
            default:
                break;
        }
        // every key is consumed so the dialog cannot be dismissed by keys
        return true;
    }
}
