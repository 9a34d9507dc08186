package com.ixvolia.ello.activation.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

/**
 * Dialog approve button. taskRunning is cleared before startPhase2Engine runs, and the dialog is
 * dismissed before the showing flag is cleared.
 */
final class ApproveDialogClickListener implements DialogInterface.OnClickListener
{
  final ServiceActivationAltNo activity;
  
  ApproveDialogClickListener(ServiceActivationAltNo activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Approve Button:: onClicked()");
    this.activity.taskRunning = false;
    ServiceActivationAltNo.startPhase2Engine(this.activity);
    this.activity.details.dismiss();
    this.activity.verificationDialogShowing = false;
  }
}
