/*
 * Button for the ICT-failed dialog. It opens the system wireless settings for a result with
 * request code 101, then dismisses the dialog.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class WirelessSettingsIctClickListener
  implements View.OnClickListener
{
  final VerificationHandler handler;
  
  WirelessSettingsIctClickListener(VerificationHandler handler)
  {
    this.handler = handler;
  }
  
  @Override
  public final void onClick(View view)
  {
    Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ((Activity)this.handler.verification.activationContext).startActivityForResult(intent, 101);
    // There is no try block, so the dismiss runs only when the launch above returns normally.
    this.handler.verification.unavailableDialog.dismiss();
  }
}
