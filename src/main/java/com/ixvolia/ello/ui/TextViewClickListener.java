/*
 * Click handler for the message input. On a KitKat device where the app is not the default SMS
 * app, it hides the soft keyboard, shows the fragment's snackbar and turns off long-press on
 * typeMessage. Otherwise it only re-enables long-press.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

final class TextViewClickListener implements View.OnClickListener {

    final ConversationDetailFragment fragment;

    TextViewClickListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onClick(View v) {
        if(AppUtils.isKitKatDevice() && !AppUtils.isDefaultSmsApp()) {
            InputMethodManager imm = (InputMethodManager) fragment.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token of typeMessage tells the input method service which window's
            // keyboard to hide.
            imm.hideSoftInputFromWindow(fragment.typeMessage.getWindowToken(), 0);
            DebugLog.logInfo("SmartChat:ConversationDetailFragment", "ShowSnack TextView  " + v.getId());
            fragment.showSnackbarWithAction();
            fragment.typeMessage.setLongClickable(false);
        } else {
            fragment.typeMessage.setLongClickable(true);
        }
    }
}
