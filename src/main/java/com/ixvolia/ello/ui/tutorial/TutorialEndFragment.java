/*
 * Builds the last tutorial page. Its only wired control is a continue button, which calls the
 * tutorial listener's onNext through TutorialEndClickListener.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class TutorialEndFragment extends TutorialFragment {
    private View rootView;

    public static TutorialEndFragment newInstance() {
        return new TutorialEndFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false, because the fragment framework attaches
        // the returned view to the container itself.
        View view = inflater.inflate(R.layout.tutorial_end_fragment, container, false);
        rootView = view;
        TextView continueButton = (TextView) view.findViewById(R.id.tutorial_continue);
        continueButton.setOnClickListener(new TutorialEndClickListener(this));

        AppLibRegistry.getAppHost().getCarrierName();
        getActivity();
        TutorialActivity.isFeatureDisabled();

        return view;
    }
}
