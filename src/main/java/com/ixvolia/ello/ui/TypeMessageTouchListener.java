/*
 * Touch handler for the message field. When the finger lifts, it marks the soft keyboard visible,
 * sets the text color, focuses the field and refreshes the send button.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class TypeMessageTouchListener implements View.OnTouchListener {
  final ConversationDetailFragment fragment;

  TypeMessageTouchListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
    DebugLog.logDebug("SmartChat:ConversationDetailFragment", "typeMessage onTouch event.getAction(): " + paramMotionEvent.getAction());
    // Only ACTION_UP acts, so a single tap applies these steps once and not on every move event.
    if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
      fragment.isSoftKbVisible = true;
      fragment.typeMessage.setTextColor(fragment.getResources().getColor(2131296470));
      fragment.updateViewFocus(fragment.typeMessage, true);
      fragment.updateSendButton2();
    }
    // Returning false lets the field handle the touch itself, such as placing the cursor.
    return false;
  }
}
