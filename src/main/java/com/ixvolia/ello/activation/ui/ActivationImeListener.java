/*
 * Callback run when the input method reports completion on the activation screen: it sets the
 * provider's activity flag for this activity to true, but only when the provider does not already
 * report it as enabled.
 */
package com.ixvolia.ello.activation.ui;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.SimpleCallback;
import com.selnevan.ello.debug.DebugLog;

final class ActivationImeListener implements SimpleCallback
{
  final ServiceActivationAltNo activity;
  final ConversationUiProvider listener;
  
  ActivationImeListener(ServiceActivationAltNo activity, ConversationUiProvider provider)
  {
    this.activity = activity;
    this.listener = provider;
  }
  
  @Override
  public final void onComplete()
  {
    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onImeBack");
    if (!this.listener.isActivityEnabled(this.activity)) {
      this.listener.setActivityFlag(this.activity, true);
    }
  }
}
