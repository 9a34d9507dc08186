/*
 * Runnable for the ad hoc message fragment: when recipientValid is set, it places the caret at the
 * end of recipientField and sets the tags of searchTagView and recipientTagView to false;
 * otherwise it only logs.
 */
package com.ixvolia.ello.ui;

import android.os.SystemClock;
import android.text.Selection;
import android.view.MotionEvent;

import com.selnevan.ello.debug.DebugLog;

/**
 * Focuses the recipient field and moves the cursor to the end of its text.
 */
final class FocusSelectionRunnable implements Runnable {
  final AdHocMessageFragment adHocMessageFragment;

  FocusSelectionRunnable(final AdHocMessageFragment AdHocMessageFragment) {
    adHocMessageFragment = AdHocMessageFragment;
  }

  @Override
  public final void run() {
    if (adHocMessageFragment.recipientValid) {
      // Only while a search is running and no searchFocusOwner is recorded does the field get
      // focus plus a synthetic down and up touch at (0, 0), which acts like a tap on its corner.
      if (adHocMessageFragment.searchInProgress &&
          (adHocMessageFragment.searchFocusOwner == null)) {
        adHocMessageFragment.recipientField.requestFocus();
        adHocMessageFragment.recipientField
            .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        adHocMessageFragment.recipientField
            .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
      }
      final int len = adHocMessageFragment.recipientField.length();
      // Using the text length as the index puts the caret after the last character; empty text
      // gives index 0.
      Selection.setSelection(adHocMessageFragment.recipientField.getText(), len);
      adHocMessageFragment.searchTagView.setTag(false);
      adHocMessageFragment.recipientTagView.setTag(false);
    } else {
      DebugLog
          .logDebug(
              "SmartChat:AdHocMessageFragment",
              "not processing onwindowfocuschange as recipient is not valid.");
    }
  }
}
