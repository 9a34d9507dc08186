/*
 * Shows the default-SMS step. The button's listener either advances or asks the system to make
 * this app default, and onResume advances once the user returns with that change made.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvolia.ello.R;

public class DefaultSmsFragment extends TutorialFragment {

    private View rootView;
    boolean awaitingDefaultSms = false;

    public static DefaultSmsFragment newInstance() {
        return new DefaultSmsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sc_default_sms_fragment,
                container, false);

        rootView.findViewById(R.id.next_button)
                .setOnClickListener(new DefaultSmsClickListener(this));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the check, so declining the prompt leaves the user on this
        // step and later resumes do not check again.
        if (awaitingDefaultSms) {
            awaitingDefaultSms = false;
            if (TutorialActivity.isDefaultSmsApp(getActivity())) {
                if (listener != null) {
                    listener.onNext();
                }
            }
        }
    }

}
