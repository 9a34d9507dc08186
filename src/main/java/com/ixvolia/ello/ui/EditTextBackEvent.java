/*
 * EditText that reports the Back key release it sees before the input method to a SimpleCallback,
 * and every selection change to a DimensionListener. Either listener may be unset, in which case
 * that event is only logged.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.selnevan.ello.debug.DebugLog;

public class EditTextBackEvent extends EditText {

    private SimpleCallback imeBackListener;
    private DimensionListener selectionChangeListener;


    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        DebugLog.logInfo("SmartChat:EditTextBackEvent", "onKeyPreIme");
        // Only the release of Back triggers the callback; every key event is still passed to
        // dispatchKeyEvent and its result returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            DebugLog.logInfo("SmartChat:EditTextBackEvent", "onKeyPreIme KEYCODE_BACK");
            if (this.imeBackListener != null) {
                getText().toString();
                this.imeBackListener.onComplete();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        DebugLog.logDebug("SmartChat:EditTextBackEvent", "onSelectionChanged selStart: " + selStart + " selEnd: " + selEnd);

        if (selectionChangeListener != null) {
            // The selection start and end travel as the listener's two size arguments; a caret
            // with no selection sends equal values, for example (4, 4).
            selectionChangeListener.onSizeChanged(selStart, selEnd);
        }
    }

    public void setOnEditTextImeBackListener(SimpleCallback listener) {
        imeBackListener = listener;
    }

    public void setOnTextSelectionChangeListener(DimensionListener listener){
        selectionChangeListener = listener;
    }
}
