/*
 * Touch handler that passes each touch event to a color-changing helper twice, once for the
 * touched view and once for the item layout held in the row's ViewHolder tag, so both are
 * recolored together.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnevan.ello.debug.DebugLog;

final class ConversationItemTouchListener implements View.OnTouchListener {
  final Context context;
  final View view;
  AppUtils gestureHelper;

  ConversationItemTouchListener(Context context, View view) {
    this.context = context;
    this.view = view;
    gestureHelper = new AppUtils();
  }

  @Override public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
    DebugLog.logDebug("SmartChat:ConversationListUtil", "onTouch  event action = " + paramMotionEvent.getAction());
    gestureHelper.changeItemColor(paramView, paramMotionEvent, context);
    // The row view's tag must be a ConversationListUtil.ViewHolder, or this cast fails.
    RelativeLayout itemLayout = ((ConversationListUtil.ViewHolder) view.getTag()).itemLayout;
    gestureHelper.changeItemColor(itemLayout, paramMotionEvent, context);
    // Returning false lets the event continue to the click handlers.
    return false;
  }
}
