package com.ixvolia.ello.Screens;

import android.widget.CompoundButton;

/**
 * Any change to the checkbox marks the screen changed like the spinner and ignores isChecked.
 */
final class DeviceCheckedListener implements CompoundButton.OnCheckedChangeListener
{
    final ScreenDeviceConfiguration configuration;
    
    DeviceCheckedListener(final ScreenDeviceConfiguration configuration)
    {
        this.configuration = configuration;
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked)
    {
        this.configuration.changed = true;
    }
}
