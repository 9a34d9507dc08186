/*
 * Key handler that closes the answer fragment's sliding drawer, if one exists, when Back is
 * pressed.
 */
package com.ixvolia.custom.samui;

import android.view.KeyEvent;
import android.view.View;

final class AnswerKeyListener implements View.OnKeyListener {

    final SS_AnswerFragment fragment;

    AnswerKeyListener(SS_AnswerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragment.mSlidingDrawerView != null) {
                fragment.mSlidingDrawerView.close();
            }
        }
        // Returning false leaves the key event unconsumed, so normal Back handling still runs.
        return false;
    }
}
