/*
 * Approve button inside the verification dialog fragment. It reaches the hosting
 * ServiceActivationAltNo through the fragment's activity field for both the flags and the engine
 * start.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

/**
 * Fragment version of ApproveDialogClickListener, in the same order: reset taskRunning,
 * startPhase2Engine, dismiss, clear the showing flag.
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
    // startPhase2Engine is static on ServiceActivationAltNo and takes the activity as its
    // argument, so the fragment's activity field is the only reference needed.
    ServiceActivationAltNo.startPhase2Engine(this.fragment.activity);
    this.fragment.dismiss();
    this.fragment.activity.verificationDialogShowing = false;
  }
}
