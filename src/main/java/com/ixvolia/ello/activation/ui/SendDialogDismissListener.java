/*
 * Button on the dialog that ActivationSendClickListener shows for a rejected number. It only
 * dismisses pendingDialog, so the user stays on the screen to edit the number.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class SendDialogDismissListener implements View.OnClickListener
{
  final ActivationSendClickListener sendClickListener;
  
  SendDialogDismissListener(ActivationSendClickListener sendClickListener)
  {
    this.sendClickListener = sendClickListener;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.sendClickListener.activity.pendingDialog.dismiss();
  }
}
