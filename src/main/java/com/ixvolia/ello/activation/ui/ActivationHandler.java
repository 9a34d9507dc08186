package com.ixvolia.ello.activation.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class ActivationHandler
  extends Handler
{
  final ServiceActivationAltNo activity;
  
  ActivationHandler(ServiceActivationAltNo activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void handleMessage(Message message)
  {
    // What 1 shows the progress dialog and what 2 dismisses it. Any other code goes to the default
    // Handler.
    switch (message.what)
    {
    default: 
      super.handleMessage(message);
      return;
    case 1: 
      DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "handleMessage : SHOW_PROGRESS_DIALOG");
      this.activity.showProgressDialog();
      return;
    case 2: 
      DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "handleMessage : DISMISS_PROGRESS_DIALOG");
      // A dismiss can arrive when no dialog was ever shown, so check first. The field is cleared only
      // after a real dismiss.
      if (this.activity.progressDialog != null)
      {
        this.activity.progressDialog.dismiss();
        this.activity.progressDialog = null;
      }
      return;
    }
  }
}
