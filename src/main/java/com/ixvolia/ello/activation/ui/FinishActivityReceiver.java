/*
 * Finishes the number verification activity on every intent it receives. It never inspects the
 * action, so which broadcasts close the screen depends only on the filter it was registered with.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

final class FinishActivityReceiver
  extends BroadcastReceiver
{
  final ServiceActivationNumberVerification verification;
  
  FinishActivityReceiver(ServiceActivationNumberVerification verification)
  {
    this.verification = verification;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    DebugLog.logInfo("SmartChat:ServiceActivationNumberVerification", "Enter finishActivityReceiver");
    this.verification.finish();
  }
}
