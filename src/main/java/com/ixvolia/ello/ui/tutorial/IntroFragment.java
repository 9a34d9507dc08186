/*
 * Shows the intro step. It inflates its layout, routes the next button to the tutorial listener
 * through IntroClickListener, and swaps the dialer image for the icon of the activity that
 * IntentHelper resolves as the dialer.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvolia.ello.R;

public class IntroFragment extends TutorialFragment {

    private View rootView;

    public static IntroFragment newInstance() {
        return new IntroFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sc_intro_fragment,
                container,
                false);

        rootView.findViewById(R.id.next_button)
                .setOnClickListener(new IntroClickListener(this));

        final Context context = getActivity();
        final boolean isFeatureDisabled = TutorialActivity.isFeatureDisabled();
        // getActivity must be non-null here, which holds while the fragment is attached and
        // creating its view.
        final PackageManager pm = getActivity().getPackageManager();
        ImageView dialerIcon = ((ImageView) rootView.findViewById(R.id.dialer));
        // The lookup runs on each view creation, so the icon follows the current dialer
        // resolution.
        ActivityInfo info = IntentHelper.getDialerActivityInfo();
        // Keeps the layout's icon when getDialerActivityInfo resolves no dialer activity.
        if (info != null) {
            dialerIcon.setImageDrawable(info.loadIcon(pm));
        }
        return rootView;
    }

}
