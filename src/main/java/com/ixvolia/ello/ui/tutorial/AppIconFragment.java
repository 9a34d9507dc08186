/*
 * Builds the tutorial page that shows the icons of the dialer and default SMS activities above a
 * continue button. onCreateView inflates the layout, wires the button to AppIconClickListener so a
 * click reaches the tutorial listener, and loads each icon through the activity's PackageManager.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvolia.ello.R;

public class AppIconFragment extends TutorialFragment {
    private View rootView;

    public static AppIconFragment newInstance() {
        return new AppIconFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_icon_fragment, container, false);
        rootView = view;
        AppCompatButton continueButton = (AppCompatButton) view.findViewById(R.id.tutorial_continue);
        continueButton.setOnClickListener(new AppIconClickListener(this));
        // The label is read from the activity, so this relies on the fragment being attached while
        // its view is created.
        continueButton.setText(getActivity().getString(R.string.continue_button));

        PackageManager packageManager = getActivity().getPackageManager();

        ActivityInfo dialerActivityInfo = IntentHelper.getDialerActivityInfo();
        ImageView dialerIcon = (ImageView) view.findViewById(R.id.tutorial_dialer_icon);
        // When no dialer activity info is returned, the image view keeps whatever the layout gave
        // it; the SMS icon below follows the same rule.
        if (dialerActivityInfo != null) {
            dialerIcon.setImageDrawable(dialerActivityInfo.loadIcon(packageManager));
        }

        ActivityInfo smsInfo = IntentHelper.getDefaultSmsActivityInfo();
        ImageView smsIcon = (ImageView) view.findViewById(R.id.tutorial_sms_icon);
        if (smsInfo != null) {
            smsIcon.setImageDrawable(smsInfo.loadIcon(packageManager));
        }

        return view;
    }
}
