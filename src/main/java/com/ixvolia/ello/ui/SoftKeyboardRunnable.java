package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard for the focused field of a conversation screen once its window has
 * focus.
 */
final class SoftKeyboardRunnable implements Runnable {
    final ConversationActivity activity;

    SoftKeyboardRunnable(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.focusedEditText != null) {
            activity.focusedEditText.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(activity.focusedEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
