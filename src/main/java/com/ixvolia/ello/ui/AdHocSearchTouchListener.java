/*
 * Watches touches on the contact search field. When a finger lifts, it records that the search was
 * touched and asks the fragment to focus the search view.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class AdHocSearchTouchListener implements android.view.View.OnTouchListener {
    final AdHocMessageFragment fragment;

    AdHocSearchTouchListener(AdHocMessageFragment adhocmessagefragment)
    {
        this.fragment = adhocmessagefragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        if(motionevent.getAction() == MotionEvent.ACTION_UP)
        {
            DebugLog.logInfo("SmartChat:AdHocMessageFragment", "onSearchContactTouchListener: onTouchListener() onTouch");
            this.fragment.searchContactTouched = true;
            this.fragment.focusView(this.fragment.searchContactView, true);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still runs
        // after this.
        return false;
    }

}
