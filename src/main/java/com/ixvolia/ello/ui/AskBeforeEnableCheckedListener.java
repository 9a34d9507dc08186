/*
 * Saves the "ask before enabling" Wi-Fi calling switch under the ask_to_enable setting each time
 * the switch changes.
 */
package com.ixvolia.ello.ui;

import android.widget.CompoundButton;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;

final class AskBeforeEnableCheckedListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    final WiFiCallingSettingsScreen screen;

    AskBeforeEnableCheckedListener(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {

        if(flag)
        {
            DebugLog.logInfo("SmartChat:WiFiCallingSettingsScreen", "Ask before Enabling : checked");
            // Both branches write the same key with the new checked state; only the log text
            // differs.
            Engine.initMediaStack().getSettings().putBoolean("ask_to_enable", true);
        } else
        {
            DebugLog.logInfo("SmartChat:WiFiCallingSettingsScreen", "Ask before Enabling : UNchecked");
            Engine.initMediaStack().getSettings().putBoolean("ask_to_enable", false);
        }
        // reset is called after either write, the same put-then-reset order the other Wi-Fi
        // calling settings listeners use.
        Engine.initMediaStack().getSettings().reset();
    }
}
