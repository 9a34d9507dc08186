/*
 * Button for the dialog shown on HTTP statuses 400, 500 and 503 and on code 1012. It dismisses the
 * dialog, restarts activation through ConfigPullOnVersion, then finishes the verification
 * activity.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

final class HttpErrorDismissClickListener
  implements View.OnClickListener
{
  final VerificationHandler handler;
  
  HttpErrorDismissClickListener(VerificationHandler handler)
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
