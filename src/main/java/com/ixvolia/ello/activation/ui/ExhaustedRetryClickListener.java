/*
 * Button of the dialog shown when a timed-out or unauthorized request has nothing left to retry
 * with. It dismisses the dialog, clears dialogsShowing, restarts activation through
 * ConfigPullOnVersion and finishes the verification activity.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class ExhaustedRetryClickListener
  implements View.OnClickListener
{
  final VerificationHandler handler;
  
  ExhaustedRetryClickListener(VerificationHandler handler)
  {
    this.handler = handler;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.handler.verification.unavailableDialog.dismiss();
    this.handler.verification.dialogsShowing = false;
    ConfigPullOnVersion.getInstance();
    ConfigPullOnVersion.restartActivation();
    this.handler.verification.finish();
  }
}
