/*
 * Marks typeMessage as touched when a touch lifts and updates its layout with true.
 * ImeBackListener later reads and clears that flag.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

final class MessageTouchListener implements View.OnTouchListener {
    final AdHocMessageFragment fragment;
    
    MessageTouchListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final boolean onTouch(View v, MotionEvent motionevent) {
        if (motionevent.getAction() == MotionEvent.ACTION_UP) {
            fragment.typeMessageTouched = true;
            fragment.updateTypeMessage(fragment.typeMessage, true);
        }
        // Returns false so the text field still gets the touch itself for cursor placement and the
        // keyboard.
        return false;
    }

}
