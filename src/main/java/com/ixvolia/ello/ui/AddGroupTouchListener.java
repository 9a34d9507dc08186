package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class AddGroupTouchListener implements View.OnTouchListener {
    final AddGroupAdapter adapter;
    final View view;
    
    AddGroupTouchListener(AddGroupAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    /**
     * Each listener holds its own AppUtils instance, so rows do not share helper state.
     */
    AppUtils helper = new AppUtils();
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DebugLog.logDebug("SmartChat:AddGroupAdapter", "onTouch  event action = " + event.getAction());
        helper.changeItemColor(view, event, adapter.getContext());
        // Returns false after changeItemColor, so the container's click listener still receives the
        // tap.
        return false;
    }

}
