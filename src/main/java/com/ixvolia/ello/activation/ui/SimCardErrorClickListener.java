/*
 * Button for the SIM-card-not-present dialog. It dismisses the dialog and finishes the
 * verification activity without restarting activation, unlike the HTTP error listeners.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class SimCardErrorClickListener
  implements View.OnClickListener
{
  final VerificationHandler handler;
  
  SimCardErrorClickListener(VerificationHandler handler)
  {
    this.handler = handler;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.handler.verification.unavailableDialog.dismiss();
    this.handler.verification.finish();
  }
}
