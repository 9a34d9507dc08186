/*
 * Waits for a connectivity-change broadcast that reports a connected network other than Wi-Fi,
 * then hands control back to CellularActivationHelper to start activation. Events with a different
 * action, no network info, the Wi-Fi type or a disconnected state are ignored, and the receiver
 * stays registered for the next event. On the first event that qualifies, it unregisters itself,
 * takes the wake lock, clears receiverRegistered, cancels connectivityTimer and calls
 * startActivation. Because it unregisters first, later broadcasts no longer reach it.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

final class CellularConnectivityReceiver
  extends BroadcastReceiver
{
  final CellularActivationHelper cellularActivation;
  
  CellularConnectivityReceiver(CellularActivationHelper helper)
  {
    this.cellularActivation = helper;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    DebugLog.logDebug("SmartChat:CellularActivation", "onReceive " + action);
    if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
    {
      DebugLog.logDebug("SmartChat:CellularActivation", "Ignore non-CONNECTIVITY_ACTION");
      return;
    }
    NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
    if (networkInfo == null)
    {
      DebugLog.logDebug("SmartChat:CellularActivation", "mNetworkInfo is null");
      return;
    }
    // Type 1 is the platform's TYPE_WIFI constant, as the log line states.
    if (networkInfo.getType() == 1)
    {
      DebugLog.logDebug("SmartChat:CellularActivation", "Ignore TYPE_WIFI event");
      return;
    }
    if (!networkInfo.isConnected())
    {
      DebugLog.logDebug("SmartChat:CellularActivation", "Ignore not connected event");
      return;
    }
    DebugLog.logDebug("SmartChat:CellularActivation", "Connected to Cellular Data, Ready to send Message Now");
    NgnAppInfo.getContext().unregisterReceiver(this);
    cellularActivation.acquireWakeLock();
    cellularActivation.receiverRegistered = false;
    cellularActivation.connectivityTimer.cancel();
    cellularActivation.startActivation();
  }
}
