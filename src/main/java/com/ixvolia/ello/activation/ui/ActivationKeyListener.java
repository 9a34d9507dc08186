/*
 * Key listener for the activation screen's input field. On a key event whose code is Enter, it
 * sets the provider's activity flag to true if the flag is not already enabled. The event's action
 * is not checked, so the check runs for both the press and the release of Enter.
 */
package com.ixvolia.ello.activation.ui;

import android.view.KeyEvent;
import android.view.View;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.selnevan.ello.debug.DebugLog;

final class ActivationKeyListener implements View.OnKeyListener
{
  final ServiceActivationAltNo activity;
  final ConversationUiProvider listener;
  
  ActivationKeyListener(ServiceActivationAltNo activity, ConversationUiProvider provider)
  {
    this.activity = activity;
    this.listener = provider;
  }
  
  @Override
  public final boolean onKey(View view, int keyCode, KeyEvent event)
  {
    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "typeMessage OnKey");
    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
    {
      DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "KeyEvent.KEYCODE_ENTER");
      if (!this.listener.isActivityEnabled(this.activity)) {
        this.listener.setActivityFlag(this.activity, true);
      }
    }
    // Returning false never consumes the key, so the view still handles Enter and every other key
    // in its normal way.
    return false;
  }
}
