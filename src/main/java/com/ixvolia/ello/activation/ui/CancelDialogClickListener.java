package com.ixvolia.ello.activation.ui;

import android.content.DialogInterface;

/**
 * Cancel path: it skips the taskRunning reset and startPhase2Engine but still clears the showing flag after
 * dismissing.
 */
final class CancelDialogClickListener implements DialogInterface.OnClickListener
{
  final ServiceActivationAltNo activity;
  
  CancelDialogClickListener(ServiceActivationAltNo activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.details.dismiss();
    this.activity.verificationDialogShowing = false;
  }
}
