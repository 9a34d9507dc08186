/*
 * Logs the action code of each touch on a result row and returns false, so the touch is not
 * consumed and the row's click handling still runs.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class TouchLogListener implements View.OnTouchListener {

    TouchLogListener(SearchResultAdapter object) {
        super();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        DebugLog.logDebug("SmartChat:AddHocMessageListAdapter",
                             "onTouch  event action = " + event.getAction());
        return false;
    }
}
