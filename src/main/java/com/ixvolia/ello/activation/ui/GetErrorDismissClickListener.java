/*
 * Button for the dialog shown after result codes 1102 or 1103. It dismisses the dialog, restarts
 * activation through ConfigPullOnVersion and finishes the verification activity; unlike the
 * exhausted-retry listener, it leaves dialogsShowing as it is.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class GetErrorDismissClickListener
  implements View.OnClickListener
{
  final VerificationHandler handler;
  
  GetErrorDismissClickListener(VerificationHandler handler)
  {
    this.handler = handler;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.handler.verification.unavailableDialog.dismiss();
    ConfigPullOnVersion.getInstance();
    ConfigPullOnVersion.restartActivation();
    this.handler.verification.finish();
  }
}
