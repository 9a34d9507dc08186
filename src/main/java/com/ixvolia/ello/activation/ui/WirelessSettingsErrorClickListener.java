/*
 * Button for the airplane-mode dialog. It opens the system wireless settings for a result with
 * request code 101 and dismisses the dialog only if that launch returns normally.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class WirelessSettingsErrorClickListener
  implements View.OnClickListener
{
  final VerificationHandler handler;
  
  WirelessSettingsErrorClickListener(VerificationHandler handler)
  {
    this.handler = handler;
  }
  
  @Override
  public final void onClick(View view)
  {
    // Any exception is logged and leaves the dialog open. That includes activationContext not
    // being an Activity and no screen being able to handle the intent.
    try
    {
      Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ((Activity)this.handler.verification.activationContext).startActivityForResult(intent, 101);
      this.handler.verification.unavailableDialog.dismiss();
      return;
    }
    catch (Exception e)
    {
      DebugLog.logInfo("SmartChat:ServiceActivationNumberVerification", "Exception while calling startActivityForResult " + e);
    }
  }
}
