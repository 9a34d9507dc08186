/*
 * List view that jumps to its end whenever its size changes, for example when its height shrinks
 * or grows.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.selnevan.ello.debug.DebugLog;

public class ConversationDetailListView extends ListView {

    public ConversationDetailListView(Context context) {
        super(context);
    }

    public ConversationDetailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        DebugLog.logDebug("SmartChat:ConversationDetailListView", "onSizeChanged");

        // The item count, one past the last index, is passed as the selection before the base size
        // handling; with no adapter nothing moves.
        if (getAdapter() != null) {
            setSelection(getAdapter().getCount());
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
