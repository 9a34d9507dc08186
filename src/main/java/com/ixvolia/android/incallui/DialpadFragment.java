package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvolia.android.services.telephony.common.CallCommands;

/**
 * The in-call dialpad: each key sends its DTMF digit to the call and is added to the digits
 * shown above the keys.
 */
public abstract class DialpadFragment extends Fragment implements View.OnTouchListener,
        View.OnKeyListener, View.OnHoverListener, View.OnClickListener {
    private static final SparseArray<Character> KEYS = new SparseArray<Character>();

    static {
        KEYS.put(R.id.dialpad_key_one, '1');
        KEYS.put(R.id.dialpad_key_two, '2');
        KEYS.put(R.id.dialpad_key_three, '3');
        KEYS.put(R.id.dialpad_key_four, '4');
        KEYS.put(R.id.dialpad_key_five, '5');
        KEYS.put(R.id.dialpad_key_six, '6');
        KEYS.put(R.id.dialpad_key_seven, '7');
        KEYS.put(R.id.dialpad_key_eight, '8');
        KEYS.put(R.id.dialpad_key_nine, '9');
        KEYS.put(R.id.dialpad_key_zero, '0');
        KEYS.put(R.id.dialpad_key_star, '*');
        KEYS.put(R.id.dialpad_key_pound, '#');
    }

    private TextView digits;

    protected abstract int getLayoutId();

    protected abstract void setupDialpadButtons(View root);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        digits = (TextView) root.findViewById(R.id.digits);
        setupDialpadButtons(root);
        return root;
    }

    @Override
    public void onClick(View view) {
        Character key = KEYS.get(view.getId());
        if (key == null) {
            return;
        }
        CallCommands commands = CallActionHelper.commands();
        if (commands != null) {
            commands.playDtmfTone2(key, false);
        }
        if (digits != null) {
            digits.append(String.valueOf(key));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
            onClick(view);
            return true;
        }
        return false;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        return false;
    }
}
