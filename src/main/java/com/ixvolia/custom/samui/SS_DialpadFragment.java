/*
 * Dialpad screen with its own layout and a sliding container subclass. When the buttons are set
 * up, each of the twelve keys is wired to the fragment's listeners and given its digit and letter
 * labels from string resources.
 */
package com.ixvolia.custom.samui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.android.incallui.DialpadFragment;
import com.ixvolia.android.incallui.R;

public class SS_DialpadFragment extends DialpadFragment {

    /**
     * Adds nothing to the base sliding layout; the three constructors pass through so it can be
     * inflated from XML under its own name.
     */
    public static class SS_DialpadSlidingLinearLayout extends DialpadSlidingLinearLayout {

        public SS_DialpadSlidingLinearLayout(Context context) {
            super(context);
        }

        public SS_DialpadSlidingLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SS_DialpadSlidingLinearLayout(Context context, AttributeSet attrs,
                int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.ss_dialpad_fragment;
    }

    @Override
    protected final void setupDialpadButtons(View root) {
        // The three arrays are parallel, and entry i of each describes the same key, so their
        // orders must match: index 9 is zero, 10 is star and 11 is pound.
        int buttons[] = {
                R.id.dialpad_key_one, R.id.dialpad_key_two, R.id.dialpad_key_three,
                R.id.dialpad_key_four, R.id.dialpad_key_five,
                R.id.dialpad_key_six, R.id.dialpad_key_seven,
                R.id.dialpad_key_eight, R.id.dialpad_key_nine, R.id.dialpad_key_zero,
                R.id.dialpad_key_star, R.id.dialpad_key_pound
        };

        int numbers[] = {
                R.string.dialpad_one_number, R.string.dialpad_two_number, R.string.dialpad_three_number,
                R.string.dialpad_four_number, R.string.dialpad_five_number, R.string.dialpad_six_number,
                R.string.dialpad_seven_number, R.string.dialpad_eight_number, R.string.dialpad_nine_number,
                R.string.dialpad_zero_number, R.string.dialpad_star_number, R.string.dialpad_pound_number
        };

        int letters[] = {
                R.string.dialpad_one_letters, R.string.dialpad_two_letters,
                R.string.dialpad_three_letters, R.string.dialpad_four_letters,
                R.string.dialpad_five_letters, R.string.dialpad_six_letters,
                R.string.dialpad_seven_letters, R.string.dialpad_eight_letters,
                R.string.dialpad_nine_letters, R.string.dialpad_zero_letters,
                R.string.dialpad_star_letters, R.string.dialpad_pound_letters
        };

        Resources r = getResources();
        // The fragment itself serves as the touch, key, hover and click listener for every key.
        for (int i = 0; i < buttons.length; i++) {
            View button = root.findViewById(buttons[i]);
            button.setOnTouchListener(this);
            button.setClickable(true);
            button.setOnKeyListener(this);
            button.setOnHoverListener(this);
            button.setOnClickListener(this);
            TextView numeralTextView = (TextView) button.findViewById(R.id.dialpad_key_number);
            TextView lettersTextView = (TextView) button.findViewById(R.id.dialpad_key_letters);
            String numberText = r.getString(numbers[i]);
            numeralTextView.setText(numberText);
            // The digit text also serves as the content description read by accessibility
            // services.
            button.setContentDescription(numberText);
            // A key whose layout lacks a letters view just skips that label; the number view has
            // no such check and must exist.
            if (lettersTextView != null) lettersTextView.setText(r.getString(letters[i]));
        }
    }
}
