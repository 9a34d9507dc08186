/*
 * Cancel button inside the verification dialog fragment. Unlike the approve path, it leaves
 * taskRunning untouched and never calls startPhase2Engine, so pressing it only closes the dialog.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Fragment version of CancelDialogClickListener: dismiss, then clear the showing flag.
 */
final class FragmentCancelClickListener
  implements View.OnClickListener
{
  final ServiceActivationAltNo.VerificationDialogFragment fragment;
  
  FragmentCancelClickListener(ServiceActivationAltNo.VerificationDialogFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.fragment.dismiss();
    this.fragment.activity.verificationDialogShowing = false;
  }
}
