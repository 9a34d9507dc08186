package com.ixvolia.ello.activation.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

/**
 * Dialog approve button. taskRunning is cleared before access$4100 runs, and the dialog is
 * dismissed before access$4300.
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
    ServiceActivationAltNo.access$4100(this.activity);
    this.activity.confirmDialog.dismiss();
    ServiceActivationAltNo.access$4300(this.activity);
  }
}
