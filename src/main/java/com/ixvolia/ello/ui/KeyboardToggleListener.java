/*
 * Click handler for typeMessage that decides whether typing is allowed in place.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selnevan.ello.ui.util.AppUtils;

final class KeyboardToggleListener implements View.OnClickListener {
    final AdHocMessageFragment fragment;
    
    KeyboardToggleListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(View v) {
        // When isKitKatOrLater is true and isDefaultSmsApp2 is false, the keyboard is hidden,
        // requestDefaultSmsApp is called and long press on the field is turned off. In every other
        // case long press is turned back on, so the two branches keep that setting in step with
        // the check.
        if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
            InputMethodManager imm = (InputMethodManager)
                    fragment.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fragment.typeMessage.getWindowToken(), 0);
            fragment.requestDefaultSmsApp();
            fragment.typeMessage.setLongClickable(false);
        } else {
            fragment.typeMessage.setLongClickable(true);
        }
    }
}
