package com.ixvolia.ello.activation.ui;

import android.view.MotionEvent;
import android.view.View;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.selnevan.ello.debug.DebugLog;

final class ActivationTouchListener implements View.OnTouchListener
{
  final ServiceActivationAltNo activity;
  final ConversationUiProvider listener;
  
  ActivationTouchListener(ServiceActivationAltNo activity, ConversationUiProvider provider)
  {
    this.activity = activity;
    this.listener = provider;
  }
  
  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    // Fires on every touch, but only ACTION_UP clears the flag, so a press followed by a
    // drag off the field still clears it once.
    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "mEditTextPhoneNumber OnTouch");
    if (event.getAction() == MotionEvent.ACTION_UP) {
      DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "KeyEvent.ACTION_UP");
      this.listener.setActivityFlag(this.activity, false);
    }
    // Returning false leaves the touch to the text field, so focus and cursor placement still
    // work.
    return false;
  }
}
