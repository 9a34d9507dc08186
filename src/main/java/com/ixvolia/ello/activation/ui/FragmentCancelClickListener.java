package com.ixvolia.ello.activation.ui;

import android.view.View;

/**
 * Fragment version of CancelDialogClickListener: dismiss, then access$4300.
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
    ServiceActivationAltNo.access$4300(this.fragment.activity);
  }
}
