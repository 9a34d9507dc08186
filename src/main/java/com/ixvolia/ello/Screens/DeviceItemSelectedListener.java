/*
 * Feeds the device configuration screen's shared changed flag from its spinner, alongside
 * DeviceCheckedListener for the checkbox. This listener only ever sets the flag to true and never
 * resets it.
 */
package com.ixvolia.ello.Screens;

import android.view.View;
import android.widget.AdapterView;

import com.selnevan.ello.debug.DebugLog;

/**
 * Every spinner selection marks the screen changed, whichever position was picked.
 */
final class DeviceItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    final ScreenDeviceConfiguration configuration;
    
    DeviceItemSelectedListener(final ScreenDeviceConfiguration configuration)
    {
        this.configuration = configuration;
    }
    
    @Override
    public final void onItemSelected(
            final AdapterView<?> parent, final View view, final int position,
            final long id)
    {
        // Android may also fire this when the spinner applies its first selection, which sets the
        // flag too.
        this.configuration.changed = true;
    }
    
    @Override
    public final void onNothingSelected(final AdapterView<?> parent)
    {
        // An empty selection leaves changed as it is and is only logged at debug level.
        DebugLog.logDebug("SmartChat:ScreenDeviceConfiguration",
                "Nothing Selected");
    }
}
