package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

/**
 * Fragment version of ApproveDialogClickListener, in the same order: reset taskRunning,
 * access$4100, dismiss, access$4300.
 */
final class FragmentApproveClickListener
  implements View.OnClickListener
{
  final ServiceActivationAltNo.VerificationDialogFragment fragment;
  
  FragmentApproveClickListener(ServiceActivationAltNo.VerificationDialogFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final void onClick(View view)
  {
    DebugLog.logDebug("SmartChat:PhoneNumberVerificationDialogFragment", "Approve Button:: onClicked()");
    this.fragment.activity.taskRunning = false;
    ServiceActivationAltNo.access$4100(this.fragment.activity);
    this.fragment.dismiss();
    ServiceActivationAltNo.access$4300(this.fragment.activity);
  }
}
