/*
 * Builds the second intro page, whose instructions depend on the Android version and on whether
 * the app is already the default SMS app. onCreateView hides the views that do not apply.
 * IntroClickListener2 either advances at once or sets pendingNext, which onResume consumes.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.widget.SpacerView;
import com.ixvolia.ello.widget.StringResourceEvaluatingTextView;

public class IntroFragment2 extends TutorialFragment {
    private View rootView;
    /**
     * Set by IntroClickListener2 when advancing must wait for the default-SMS request; cleared in
     * onResume.
     */
    boolean pendingNext = false;

    public static IntroFragment2 newInstance() {
        return new IntroFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_step_2_fragment, container, false);
        rootView = view;

        // Before KitKat the title is replaced by another string resource, and the open-app
        // instructions and their spacer are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            StringResourceEvaluatingTextView s2s = (StringResourceEvaluatingTextView) rootView.findViewById(R.id.switch_to_default_sms_app_title);
            s2s.setTextAndEvaluate(R.string.intro_step_2_need_default_sms_app_title_l);
            ((SpacerView) rootView.findViewById(R.id.switch_open_spacer)).setVisibility(View.GONE);
            ((StringResourceEvaluatingTextView) rootView.findViewById(R.id.open_default_sms_app_instructions)).setVisibility(View.GONE);
        }

        // The make-default instructions show only from KitKat on, and only while the app is not
        // yet the default.
        if (TutorialActivity.isDefaultSmsApp(getActivity()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ((SpacerView) rootView.findViewById(R.id.make_default_sms_app_spacer)).setVisibility(View.GONE);
            ((StringResourceEvaluatingTextView) rootView.findViewById(R.id.make_default_sms_app_instructions)).setVisibility(View.GONE);
        }

        getActivity();
        // When shouldShowSetup returns true, the open-app instructions are hidden on every
        // version.
        if (TutorialActivity.shouldShowSetup()) {
            ((SpacerView) rootView.findViewById(R.id.switch_open_spacer)).setVisibility(View.GONE);
            ((StringResourceEvaluatingTextView) rootView.findViewById(R.id.open_default_sms_app_instructions)).setVisibility(View.GONE);
        }

        TextView continueButton = (TextView) view.findViewById(R.id.tutorial_continue);
        continueButton.setOnClickListener(new IntroClickListener2(this));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingNext) {
            // Clearing the flag before onNext keeps a later resume from advancing a second time.
            pendingNext = false;
            if (listener != null) {
                listener.onNext();
            }
        }
    }
}
