/*
 * Receives the headset profile proxy from Android and hands it to the manager. On connection it
 * stores the proxy and triggers the manager's first state read; on disconnection it clears the
 * proxy, so the manager's live queries return false.
 */
package com.ixvolia.ello.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.selnevan.ello.debug.DebugLog;

final class HeadsetServiceListener
  implements BluetoothProfile.ServiceListener
{
  final BluetoothHeadsetProfileManager manager;

  HeadsetServiceListener(BluetoothHeadsetProfileManager paramBluetoothHeadsetProfileManager)
  {
    this.manager = paramBluetoothHeadsetProfileManager;
  }
  
  @Override
  public final void onServiceConnected(int paramInt, BluetoothProfile paramBluetoothProfile)
  {
    // The cast holds because the manager requested only the HEADSET profile.
    this.manager.headset = ((BluetoothHeadset)paramBluetoothProfile);
    DebugLog.logDebug("SmartChat:BluetoothHeadsetProfileManager", "onServiceConnected - Got BluetoothHeadset: " + String.valueOf(this.manager.headset));
    this.manager.setBluetoothStates();
  }
  
  @Override
  public final void onServiceDisconnected(int paramInt)
  {
    DebugLog.logDebug("SmartChat:BluetoothHeadsetProfileManager", "onServiceDisconnected");
    this.manager.headset = null;
  }
}
