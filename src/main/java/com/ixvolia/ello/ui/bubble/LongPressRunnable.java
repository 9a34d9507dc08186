/*
 * Fires the long-press action of the first pressed span when the editor runs it; pressedSpans must
 * hold at least one entry by then.
 */
package com.ixvolia.ello.ui.bubble;

import com.selnevan.ello.debug.DebugLog;

final class LongPressRunnable
    implements Runnable
{

    final BubbleEditText editor;

    LongPressRunnable(BubbleEditText editor)
    {
        this.editor = editor;
    }

    @Override
    public final void run()
    {
        DebugLog.logDebug((new StringBuilder("SmartChat:")).append("BubbleEditText").toString(), "Long press!");
        editor.pressedSpans[0].onLongPress();
    }
}
