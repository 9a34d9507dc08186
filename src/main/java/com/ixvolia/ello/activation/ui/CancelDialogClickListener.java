package com.ixvolia.ello.activation.ui;

import android.content.DialogInterface;

/**
 * Cancel path: it skips the taskRunning reset and access$4100 but still runs access$4300 after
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
    this.activity.confirmDialog.dismiss();
    ServiceActivationAltNo.access$4300(this.activity);
  }
}
